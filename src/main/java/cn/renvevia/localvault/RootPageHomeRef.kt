/*
 * Function value that forwards to the activity's home method.
 */
package cn.renvevia.localvault

internal class RootPageHomeRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.home()
}

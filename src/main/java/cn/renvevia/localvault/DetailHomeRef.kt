/*
 * Function object that calls home on the held activity when invoked.
 */
package cn.renvevia.localvault

internal class DetailHomeRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.home()
}

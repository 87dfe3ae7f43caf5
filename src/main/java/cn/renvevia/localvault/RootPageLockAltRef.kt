/*
 * Function value that forwards to the activity's lock method.
 */
package cn.renvevia.localvault

internal class RootPageLockAltRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.lock()
}

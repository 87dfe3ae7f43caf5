/*
 * Calls lock on the held activity each time it is invoked.
 */
package cn.renvevia.localvault

internal class RootPageLockRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.lock()
}

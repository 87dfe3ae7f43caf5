/*
 * Calls securityPage on the captured activity whenever it is invoked.
 */
package cn.renvevia.localvault

internal class SecurityPageRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.securityPage()
}

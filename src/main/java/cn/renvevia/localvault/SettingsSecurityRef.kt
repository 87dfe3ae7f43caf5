/*
 * Calls securityPage on the captured activity each time it is invoked.
 */
package cn.renvevia.localvault

internal class SettingsSecurityRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.securityPage()
}

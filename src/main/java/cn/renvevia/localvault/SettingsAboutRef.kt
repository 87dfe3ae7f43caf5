/*
 * Calls aboutPage on the captured activity whenever it is invoked.
 */
package cn.renvevia.localvault

internal class SettingsAboutRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.aboutPage()
}

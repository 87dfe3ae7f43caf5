/*
 * Calls backupPage on the captured activity whenever it is invoked.
 */
package cn.renvevia.localvault

internal class SettingsBackupRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.backupPage()
}

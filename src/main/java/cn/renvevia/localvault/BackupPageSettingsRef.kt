/*
 * Function object whose invocation simply calls settings on the held activity.
 */
package cn.renvevia.localvault

internal class BackupPageSettingsRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.settings()
}

/*
 * Function value that forwards to the activity's settings method.
 */
package cn.renvevia.localvault

internal class SecurityPageSettingsRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.settings()
}

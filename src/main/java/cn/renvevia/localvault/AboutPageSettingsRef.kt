/*
 * Exposes the activity's settings call as a no-argument function value.
 */
package cn.renvevia.localvault

internal class AboutPageSettingsRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.settings()
}

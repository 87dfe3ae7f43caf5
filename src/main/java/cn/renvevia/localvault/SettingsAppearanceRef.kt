/*
 * Function value that forwards to the activity's appearancePage method.
 */
package cn.renvevia.localvault

internal class SettingsAppearanceRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.appearancePage()
}

/*
 * Function value that forwards to the activity's fillSettings method.
 */
package cn.renvevia.localvault

internal class SettingsFillRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.fillSettings()
}

/*
 * Function value that forwards to the activity's subscriptionPage method.
 */
package cn.renvevia.localvault

internal class SettingsSubscriptionRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.subscriptionPage()
}

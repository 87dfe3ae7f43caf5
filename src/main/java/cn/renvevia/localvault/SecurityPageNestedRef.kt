/*
 * Function value that forwards to the activity's securityPage method.
 */
package cn.renvevia.localvault

internal class SecurityPageNestedRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.securityPage()
}

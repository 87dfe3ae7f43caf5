/*
 * Exposes the activity's settings method as a bound no-argument callback.
 */
package cn.renvevia.localvault

internal fun subscriptionPageSettings(activity: VaultActivity): () -> Unit = activity::settings

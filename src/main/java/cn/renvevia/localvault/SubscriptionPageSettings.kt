package cn.renvevia.localvault

/**
 * Bound reference: the returned function calls settings on this same activity instance.
 */
private fun subscriptionPageSettings(activity: VaultActivity): () -> Unit = activity::settings

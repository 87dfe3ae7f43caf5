package cn.renvevia.localvault

import android.app.PendingIntent
import android.content.Intent
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.widget.RemoteViews

import java.util.UUID

class VaultFillService : AutofillService() {
    /**
     * Any exception or missing piece ends in a null response, so this app offers nothing.
     */
    override fun onFillRequest(request: FillRequest, signal: CancellationSignal, callback: FillCallback) {
        val response = runCatching {
            val context = request.fillContexts.lastOrNull() ?: return@runCatching null
            val structure = context.structure ?: return@runCatching null
            val component = structure.activityComponent ?: return@runCatching null
            val pkg = component.packageName ?: return@runCatching null
            val caller = loginApp(this, pkg) ?: return@runCatching null
            val fields = structure.nativeLoginFields() ?: return@runCatching null
            if (!VaultFiles(noBackupFilesDir).current.isFile || signal.isCanceled) return@runCatching null
            val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1)
                .apply { setTextViewText(android.R.id.text1, "本地隐私柜 · 选择登录账号") }
            // A random action keeps each intent distinct; extras alone do not, and request code 0
            // would otherwise match an earlier PendingIntent.
            val launcher = Intent(this, FillLoginActivity::class.java)
                .setAction(UUID.randomUUID().toString())
                .putExtra("package", caller.pkg)
                .putExtra("signature", caller.signature)
                .putExtra("user", fields.user)
                .putExtra("password", fields.password)
            val authentication = PendingIntent.getActivity(
                this,
                0,
                launcher,
                PendingIntent.FLAG_IMMUTABLE,
            )
            // Fields are listed with null values, so nothing fills until the authentication
            // activity returns a result.
            val dataset = Dataset.Builder(presentation).setAuthentication(authentication.intentSender)
                .apply { fields.user?.let { setValue(it, null) } }
                .apply { fields.password?.let { setValue(it, null) } }
                .build()
            FillResponse.Builder().addDataset(dataset).build()
        }.getOrNull()
        // Once cancelled, the callback is not answered at all.
        if (!signal.isCanceled) callback.onSuccess(response)
    }

    /**
     * Save requests are acknowledged and nothing is stored.
     */
    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) = callback.onSuccess()
}

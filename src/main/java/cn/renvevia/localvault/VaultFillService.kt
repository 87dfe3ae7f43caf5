/*
 * Offers autofill on native login screens of apps that loginApp accepts, without putting any
 * secret into the fill response. nativeLoginFields walks the latest view structure and classifies
 * each text field with loginRole. A single dataset, locked behind a PendingIntent to
 * FillLoginActivity, is offered only when a vault file exists. Save requests are acknowledged
 * without storing anything.
 */
package cn.renvevia.localvault

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Intent
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.widget.RemoteViews

import java.util.UUID

class VaultFillService : AutofillService() {
    override fun onFillRequest(request: FillRequest, signal: CancellationSignal, callback: FillCallback) {
        // Any exception or failed check becomes a null response, which tells the framework there
        // is nothing to offer.
        val response = runCatching {
            val context = request.fillContexts.lastOrNull() ?: return@runCatching null
            val structure = context.structure ?: return@runCatching null
            val component = structure.activityComponent ?: return@runCatching null
            val pkg = component.packageName ?: return@runCatching null
            // Unknown apps end here; the returned caller supplies the package and signature passed
            // on below.
            val caller = loginApp(pkg) ?: return@runCatching null
            val fields = nativeLoginFields(structure) ?: return@runCatching null
            // No suggestion is shown until vault.kdbx exists, and a cancelled request stops before
            // any intent is built.
            if (!VaultFiles(noBackupFilesDir).current.isFile || signal.isCanceled) return@runCatching null
            val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1)
                .apply { setTextViewText(android.R.id.text1, "本地隐私柜 · 选择登录账号") }
            // A random action makes each intent distinct, so PendingIntent does not hand back one
            // made for an earlier request with other extras.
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
            // The fields are listed without values; the values arrive only after the
            // authentication activity runs.
            val dataset = Dataset.Builder(presentation).setAuthentication(authentication.intentSender)
                .apply { fields.user?.let { setValue(it, null) } }
                .apply { fields.password?.let { setValue(it, null) } }
                .build()
            FillResponse.Builder().addDataset(dataset).build()
        }.getOrNull()
        // A cancelled request gets no callback.
        if (!signal.isCanceled) callback.onSuccess(response)
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) = callback.onSuccess()
}

/**
 * Exclusion terms are checked before password and user terms, so a hint of "Confirm Password"
 * normalizes to "confirmpassword" and gives EXCLUDE rather than PASSWORD.
 */
fun loginRole(hints: List<String>, id: String, hintText: String, input: Int): LoginRole {
    val tokens = (hints + id + hintText).joinToString(" ").lowercase()
    // Underscores, spaces and hyphens are removed, so new_password and new-password both match
    // newpassword.
    val normalized = tokens.replace(Regex("[_ -]"), "")
    if (listOf(
            "newpassword", "newusername", "confirmpassword", "repeatpassword", "oldpassword",
            "payment", "paypwd", "paypassword", "creditcard", "transactionpassword",
            "repeatpwd", "confirmpwd", "newpwd", "旧口令", "新口令", "动态口令", "一次性密码",
            "securitycode", "verificationcode", "onetime", "otp", "cvv", "验证码", "支付", "交易密码",
            "确认密码", "新密码", "旧密码"
        ).any(normalized::contains)) return LoginRole.EXCLUDE
    val cls = input and InputType.TYPE_MASK_CLASS
    val variation = input and InputType.TYPE_MASK_VARIATION
    // Numeric password inputs are excluded even when no hint matches.
    if (cls == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) return LoginRole.EXCLUDE
    val passwordInput = normalized.contains("password") || normalized.contains("登录密码") ||
            (cls == InputType.TYPE_CLASS_TEXT && variation in listOf(
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            ))
    if (passwordInput) return LoginRole.PASSWORD
    // An email-address text field with no hints is USER, while a field matching no term and no
    // input type is OTHER.
    val userInput = listOf(
        "username", "userid", "email", "phone", "account", "loginname", "手机号", "邮箱", "账号", "帐号", "用户名"
    ).any(normalized::contains) || (cls == InputType.TYPE_CLASS_TEXT &&
            variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    return if (userInput) LoginRole.USER else LoginRole.OTHER
}

/**
 * Breadth-first walk over every window's root. It returns null after 2,500 nodes or on any node
 * with a web domain, HTML info or a WebView class name.
 */
fun nativeLoginFields(structure: AssistStructure): LoginFields? {
    val user = linkedSetOf<AutofillId>()
    val password = linkedSetOf<AutofillId>()
    val open = ArrayDeque((0 until structure.windowNodeCount).map { structure.getWindowNodeAt(it).rootViewNode })
    var visited = 0

    while (open.isNotEmpty()) {
        if (++visited > 2_500) return null
        val node = open.removeFirst()
        // Hidden nodes and their subtrees are skipped
        if (node.visibility != View.VISIBLE) continue
        if (node.webDomain != null || node.htmlInfo != null ||
            node.className?.contains("WebView", true) == true
        ) return null
        // Only enabled text-type nodes with an autofill id are classified, but their children are
        // queued either way.
        if (node.autofillType == View.AUTOFILL_TYPE_TEXT && node.isEnabled) {
            val id = node.autofillId
            if (id != null) {
                when (
                    loginRole(
                        node.autofillHints?.toList().orEmpty(), node.idEntry.orEmpty(),
                        node.hint.orEmpty(), node.inputType
                    )
                ) {
                    LoginRole.USER -> user += id
                    LoginRole.PASSWORD -> password += id
                    LoginRole.EXCLUDE -> return null
                    LoginRole.OTHER -> Unit
                }
            }
        }
        repeat(node.childCount) { open += node.getChildAt(it) }
    }
    // Two password fields, or no field of either kind, give null, and a lone password field gives
    // a null user.
    if (user.size > 1 || password.size > 1 || (user.isEmpty() && password.isEmpty())) return null
    return LoginFields(user.singleOrNull(), password.singleOrNull())
}

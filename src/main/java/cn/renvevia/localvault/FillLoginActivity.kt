/*
 * Serves as an autofill authentication screen: it unlocks the vault and hands one chosen account
 * back to the requesting app as a Dataset. onCreate checks the licence, the approved app and its
 * signature, and the requested field ids, then shows the master-password page and arms a
 * two-minute timer. A fingerprint prompt is offered once, on first window focus. Both the
 * fingerprint and the typed password lead to unlock, which reads on a single background thread
 * before choose builds the result. Leaving the screen or the timer firing finishes it, and
 * onDestroy cancels the timer, the prompt and the reader.
 */
package cn.renvevia.localvault

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import app.keemobile.kotpass.models.Entry
import java.util.concurrent.Executors

class FillLoginActivity : Layout() {
    private val biometric by lazy { BiometricKey(this) }
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { finish() }
    private val reader = Executors.newSingleThreadExecutor()
    private lateinit var target: LoginApp
    private lateinit var fields: LoginFields
    private lateinit var appLabel: String
    private var askFingerprint = false
    private var reading = false

    override fun onCreate(state: Bundle?) {
        // Passing null instead of state means a recreated activity starts over at the password
        // page rather than restoring any view state.
        super.onCreate(null)
        // Every early finish below reports cancellation, since only a chosen account replaces this
        // result.
        setResult(Activity.RESULT_CANCELED)
        if (!AnnualLicense(this).state().allowed) { toast("请打开本地隐私柜激活年订阅。"); finish(); return }
        val pkg = intent.getStringExtra("package")
        val approved = pkg?.let { loginApp(it) }
        // The caller must name an approved app and present the same signature as the approved
        // record; otherwise nothing is shown.
        if (approved == null || approved.signature != intent.getStringExtra("signature")) { finish(); return }
        target = approved
        fields = LoginFields(
            intent.getParcelableExtra("user"),
            intent.getParcelableExtra("password")
        )
        // At least one field id is needed, because without one there is nothing to fill.
        if (fields.user == null && fields.password == null) { finish(); return }
        appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        askFingerprint = biometric.enabled
        unlockPage()
        // After 120,000 ms (two minutes) the screen closes on its own.
        handler.postDelayed(timeout, 120_000)
    }

    override fun onWindowFocusChanged(focused: Boolean) {
        super.onWindowFocusChanged(focused)
        if (!focused || !askFingerprint || isFinishing) return
        // The flag is cleared first so that later focus changes do not raise the prompt again.
        askFingerprint = false
        authenticate()
    }

    override fun onStop() {
        super.onStop()
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeout)
        biometric.cancel()
        reader.shutdownNow()
        super.onDestroy()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Keep no state of this screen across recreation
        out.clear()
    }

    private fun authenticate() {
        // unlock is passed as the success callback, and the second lambda redraws the password
        // page unless the activity is finishing.
        biometric.unlock(::unlock) { if (!isFinishing) unlockPage() }
    }

    private fun unlockPage() {
        page("验证后填入", "本地隐私柜", ::finish)
        recipient()
        val code = field(body, "主密码", secret = true)
        body.add(button("解锁并选账号", true) {
            // Any pending fingerprint prompt is cancelled and the typed text is cleared before the
            // read starts.
            biometric.cancel()
            val value = code.text.toString()
            code.text.clear()
            unlock(value)
        }, 12)
        if (biometric.enabled) body.add(button("使用指纹") { authenticate() }, 8)
    }

    private fun recipient() {
        body.add(label("接收应用　$appLabel", 16, ink, true))
        body.add(label(target.pkg, 12, muted), 4)
    }

    internal fun unlock(password: String) {
        // The reading flag stops a second read, for example from a fingerprint result arriving
        // while a typed unlock is already running.
        if (reading || isFinishing) return
        reading = true
        page("正在解锁", "手机自动填充")
        reader.execute {
            val result = runCatching {
                val files = VaultFiles(noBackupFilesDir)
                // A wrong password or a read error throws inside runCatching and becomes a failed
                // result instead of crashing the thread.
                files.read(files.current, password).items().filter { it.canFill(target, fields) }
            }
            runOnUiThread {
                // The activity may have finished while the read ran, so its UI is left untouched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                reading = false
                if (result.isSuccess) choose(result.getOrThrow()) else {
                    unlockPage(); toast("未能解锁，请核对主密码。")
                }
            }
        }
    }

    private fun choose(accounts: List<Entry>) {
        page("选择登录账号", "手机自动填充", ::finish)
        recipient()
        if (accounts.isEmpty()) body.add(label("请先在隐私柜打开一条账号记录，补全当前登录页所需资料，并点「关联手机 App」选择此应用。", 14, muted), 16)
        accounts.forEach { item ->
            val text = listOf(item.value("Title"), item.value("用途别名"), masked(item.value("UserName"))).filter(String::isNotBlank).joinToString(" · ")
            body.add(button(text.ifBlank { "登录账号" }) {
                // Re-check the licence and that the target app is still the approved one before handing out data
                if (AnnualLicense(this).state().allowed &&
                    loginApp(target.pkg) == target) {
                    val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
                        setTextViewText(android.R.id.text1, text)
                    }
                    val dataset = Dataset.Builder(presentation)
                    fun fill(id: AutofillId?, name: String) {
                        // A value is set only when the field was requested and the entry holds
                        // text for it; an entry with a password but no username fills only the
                        // password.
                        if (id != null && item.value(name).isNotEmpty()) dataset.setValue(id, AutofillValue.forText(item.value(name)))
                    }
                    fill(fields.user, "UserName")
                    fill(fields.password, "Password")
                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_AUTHENTICATION_RESULT, dataset.build()))
                }
                // The activity finishes either way, so a failed re-check leaves the result as
                // RESULT_CANCELED.
                finish()
            }, 12)
        }
    }
}

// An entry fits when it is an account linked to the target app and has a value for a requested field
fun Entry.canFill(target: LoginApp, fields: LoginFields) =
    isAccount &&
        target.tag in tags &&
        (fields.user != null && value("UserName").isNotEmpty() ||
            fields.password != null && value("Password").isNotEmpty())

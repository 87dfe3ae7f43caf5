/*
 * Runs the autofill service end to end under Robolectric. A fake login screen is captured as an
 * AssistStructure attributed to com.example.shop and passed to VaultFillService.onFillRequest, and
 * the response is caught by a hand-built callback. A returned dataset's authentication
 * IntentSender is then launched as FillLoginActivity, which is driven through the master password
 * and account choice. The Dataset it sets as its result is then checked. The other tests check
 * which screens get no response, and they call the field-classification helpers directly.
 */
package cn.renvevia.localvault

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
import android.os.CancellationSignal
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FillTest {
    private val text = InputType.TYPE_CLASS_TEXT
    /**
     * The class bits of a password EditText; `text` is the same class with no variation, so only
     * `secret` reads as a password by input type.
     */
    private val secret = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

    /** The login screen of com.example.shop, read as the autofill framework reads it. */
    private fun structure(vararg views: (Activity) -> View): AssistStructure {
        // setup() takes the activity through create, start and resume, so the views added below
        // sit in a live window.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each factory gets the activity as its context, and the views are added in argument
        // order, which is the order the structure lists them.
        screen.setContentView(LinearLayout(screen).apply { views.forEach { addView(it(screen)) } })
        // Flushes pending main-thread work so the views are laid out before the structure is
        // captured from them.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return AssistStructure(screen, true, 0).also {
            // The captured component is really the test's Activity class. Overwriting this private
            // field makes the service see a request from com.example.shop's Login, the package
            // that installApp registers in the tests.
            ReflectionHelpers.setField(it, "mActivityComponent", ComponentName("com.example.shop", "com.example.shop.Login"))
        }
    }

    /**
     * Returns a factory rather than a view because a view needs the activity that structure()
     * creates first.
     */
    private fun field(hint: String, type: Int) = { screen: Activity -> EditText(screen).apply { this.hint = hint; inputType = type } }

    private fun request(structure: AssistStructure): FillResponse? {
        // Stays null if the service reports failure, never answers, or answers with a null
        // response; the refusal test relies on the null.
        var answer: FillResponse? = null
        val callback = FillCallback(object : IFillCallback {
            override fun onCancellable(signal: android.os.ICancellationSignal?) = Unit
            override fun onSuccess(response: FillResponse?) { answer = response }
            override fun onFailure(requestId: Int, message: CharSequence?) = Unit
            override fun asBinder() = null
        }, 1)
        // Request id 1 matches the callback's id, and the single FillContext holds the structure.
        val request = FillRequest(1, listOf(FillContext(1, structure, android.view.autofill.AutofillId(1))), emptyList(), null, 0, null, null)
        // The answer is read straight after this call, so this helper only sees a response
        // delivered before onFillRequest returns.
        Robolectric.buildService(VaultFillService::class.java).create().get().onFillRequest(request, CancellationSignal(), callback)
        return answer
    }

    /** Starts what the dataset's authentication names, as the autofill framework does. */
    private fun unlockScreen(dataset: Dataset): Screen<FillLoginActivity> {
        // Under Robolectric the IntentSender is a RoboIntentSender, and its PendingIntent still
        // holds the exact Intent the service built.
        val pending = (dataset.authentication as RoboIntentSender).pendingIntent
        return Screen(Robolectric.buildActivity(FillLoginActivity::class.java, shadowOf(pending).savedIntent).setup())
    }

    /**
     * A username (用户名) text field and a password (密码) field: the plain two-field login the service
     * is expected to answer.
     */
    private fun login() = structure(field("用户名", text), field("密码", secret))

    @Test
    fun fillsABoundAccountIntoAnotherAppsLoginAfterTheMasterPassword() {
        installApp("com.example.shop", "Shop")
        val vault = created("pw")
        // loginApp only resolves a package the package manager knows, so installApp must run
        // first.
        val shop = vault.activity.loginApp("com.example.shop")!!
        VaultFiles(vault.activity.noBackupFilesDir).let { files ->
            files.save(files.read(files.current, "pw").store(account("Shop", USER to "alice", PASS to "s3cret").bindLogin(shop), false))
        }
        // Exactly one dataset comes back, and it is locked behind authentication.
        val dataset = request(login())!!.datasets!!.single()
        val screen = unlockScreen(dataset)
        // "Shop" is the label installApp gave the package.
        assertShows(screen, "接收应用　Shop")
        // A wrong password must only show the refusal toast and leave the screen open.
        screen.type("主密码", "wrong").tap("解锁并选账号").until("refusal") { screen.toast() == "未能解锁，请核对主密码。" }
        // The username "alice" is shown masked as "••• lice".
        screen.type("主密码", "pw").tap("解锁并选账号").untilShows("Shop · ••• lice").tap("Shop · ••• lice")
        val result = shadowOf(screen.activity).resultIntent.getParcelableExtra<Dataset>(AutofillManager.EXTRA_AUTHENTICATION_RESULT)!!
        assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).resultCode)
        // The unlocked dataset must target the same fields as the locked one so the framework
        // fills the same views.
        assertEquals(dataset.fieldIds, result.fieldIds)
        // The values are in field order: the username, then the password.
        assertEquals(listOf("alice", "s3cret"), result.fieldValues!!.map { it.textValue.toString() })
    }

    @Test
    fun refusesUnboundAppsWebContentAndExcludedFields() {
        installApp("com.example.shop", "Shop")
        created("pw")
        // A WebView anywhere on the screen means no response, even with native login fields
        // present.
        assertNull(request(structure(field("用户名", text), field("密码", secret), { WebView(it) })))
        // An extra text field (验证码) beside the username and password is enough to refuse the whole
        // screen.
        assertNull(request(structure(field("用户名", text), field("验证码", text), field("密码", secret))))
        // A matching screen still gets a locked dataset when no account is bound; the chooser then
        // asks the user to bind one first.
        val screen = unlockScreen(request(login())!!.datasets!!.single())
        screen.type("主密码", "pw").tap("解锁并选账号").untilShows("选择登录账号")
        assertShows(screen, "请先在隐私柜打开一条账号记录")
    }

    @Test
    fun loginRolesExcludeBeforePasswordsAndRejectAmbiguousScreens() {
        // An exclusion such as confirm_password outranks an autofill hint that says password.
        assertEquals(LoginRole.EXCLUDE, loginRole(listOf("password"), "confirm_password", "", secret))
        assertEquals(LoginRole.EXCLUDE, loginRole(emptyList(), "pin", "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD))
        assertEquals(LoginRole.PASSWORD, loginRole(emptyList(), "", "", secret))
        assertEquals(LoginRole.USER, loginRole(listOf("User Name"), "", "", text))
        assertEquals(LoginRole.OTHER, loginRole(emptyList(), "", "昵称", text))
        // Two password fields make the screen ambiguous, and a screen with no password field gives
        // null too.
        assertNull(nativeLoginFields(structure(field("密码", secret), field("password", secret))))
        assertNull(nativeLoginFields(structure(field("昵称", text))))
        val fields = nativeLoginFields(login())!!
        assertEquals(listOf(true, true), listOf(fields.user != null, fields.password != null))
    }
}

package cn.renvevia.localvault

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import app.keemobile.kotpass.models.Entry
import app.keemobile.kotpass.models.EntryFields
import app.keemobile.kotpass.models.EntryValue
import java.util.UUID
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Drives a screen as a person would: type into the field a hint names, tap the button a text names. */
class Screen<T : Activity>(val controller: ActivityController<T>) {
    val activity: T get() = controller.get()

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    fun shows(text: String) = texts().any { text in it }
    fun field(hint: String) = views().filterIsInstance<EditText>().first { it.isShown && it.hint == hint }
    fun box(text: String) = views().filterIsInstance<CheckBox>().first { it.isShown && it.text == text }

    fun type(hint: String, text: String) = apply { field(hint).setText(text) }

    /** Taps the view showing exactly this text, or the nearest tappable view around it. */
    fun tap(text: String) = apply {
        val found = views().filterIsInstance<TextView>().filter { it.isShown && it.text.toString() == text }
        var view: View? = found.firstOrNull { it.hasOnClickListeners() } ?: found.firstOrNull()
        checkNotNull(view) { "no \"$text\" among ${texts()}" }
        while (!view!!.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }

    fun choose(position: Int, spinner: Int = 0) = apply {
        views().filterIsInstance<Spinner>().filter { it.isShown }[spinner].setSelection(position)
        idle()
    }

    /** Runs the main looper until the condition holds, waiting for background work. */
    fun until(what: String = "condition", condition: () -> Boolean) = apply {
        val end = System.currentTimeMillis() + 120_000
        while (true) {
            idle()
            if (condition()) return@apply
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            Thread.sleep(20)
        }
    }

    fun untilShows(text: String) = until(text) { shows(text) }

    /** Waits for the password library, shown after every unlock and every saved account. */
    fun library() = untilShows("个账号 · 只保存在本机")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}

/** Starts the activity the manifest's launcher intent names, as Android's launcher does. */
fun launch(): Screen<VaultActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
    val info = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
    intent.setClassName(info.packageName, info.name)
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(info.targetActivity ?: info.name) as Class<VaultActivity>
    return Screen(Robolectric.buildActivity(type, intent).setup())
}

/** A new vault with this master password, open on the password library. */
fun created(password: String = "correct horse"): Screen<VaultActivity> =
    launch().type("主密码", password).type("再次输入主密码", password).tap("创建隐私柜").library()

fun assertShows(screen: Screen<*>, text: String) = assertTrue("\"$text\" not in ${screen.texts()}", screen.shows(text))

/** Writes a vault holding these entries, then opens it on the password library. */
fun seeded(vararg entries: Entry, password: String = "pw"): Screen<VaultActivity> {
    val files = VaultFiles(RuntimeEnvironment.getApplication().noBackupFilesDir)
    files.save(entries.fold(newVault(password)) { db, entry -> db.store(entry, false) })
    return launch().type("主密码", password).tap("解锁隐私柜").library()
}

fun account(title: String, vararg fields: Pair<String, String>) = Entry(
    UUID.randomUUID(),
    fields = EntryFields((listOf(TITLE to title) + fields).associate { (key, value) -> key to EntryValue.Plain(value) }),
)

/** Another app on the phone: a launcher activity and a signing certificate. */
fun installApp(pkg: String, label: String) {
    val application = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    val info = PackageInfo().apply {
        packageName = pkg
        applicationInfo = application
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(pkg.toByteArray()))) }
    }
    val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packages.installPackage(info)
    val component = ComponentName(pkg, "$pkg.Login")
    packages.addActivityIfNotPresent(component)
    packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

package cn.renvevia.localvault

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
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

    private fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    fun shows(text: String) = texts().any { text in it }
    fun field(hint: String) = views().filterIsInstance<EditText>().first { it.isShown && it.hint == hint }
    fun box(text: String) = views().filterIsInstance<CheckBox>().first { it.isShown && it.text == text }

    fun type(hint: String, text: String) = apply { field(hint).setText(text) }

    fun tap(text: String) = apply {
        val view = views().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }
        checkNotNull(view) { "no \"$text\" among ${texts()}" }.performClick()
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
    launch().type("主密码", password).type("再次输入主密码", password).tap("创建隐私柜").untilShows("添加账号")

fun assertShows(screen: Screen<*>, text: String) = assertTrue("\"$text\" not in ${screen.texts()}", screen.shows(text))

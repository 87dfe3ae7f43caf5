/*
 * Tests the settings pages of VaultActivity. Fingerprint unlock runs on the in-memory
 * AndroidKeyStoreStandIn and the ShadowFingerprintPrompt declared in @Config. Backup export and
 * import are answered through the shadow activity's pending results, and each saved file is then
 * compared with the vault file. The last test checks accessAt's trial, grace and paid boundaries
 * without any screen.
 */
package cn.renvevia.localvault

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import cn.renvevia.localvault.host.AndroidKeyStoreStandIn
import cn.renvevia.localvault.host.ShadowFingerprintPrompt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.io.File
import java.security.Security

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFingerprintPrompt::class])
class SettingsTest {
    /**
     * Infix `and` binds tighter than `!=`, so this tests the FLAG_SECURE bit of the window flags.
     */
    private fun secure(screen: Screen<*>) = screen.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun screenshotsAreForbiddenUntilAllowed() {
        val screen = created().tap("设置").tap("安全")
        assertTrue(secure(screen))
        screen.box("允许截图和录屏").performClick()
        screen.idle()
        assertFalse(secure(screen))
        screen.box("允许截图和录屏").performClick()
        screen.idle()
        assertTrue(secure(screen))
    }

    @Test
    fun fingerprintUnlockIsTurnedOnUsedAndTurnedOff() {
        Security.addProvider(AndroidKeyStoreStandIn())
        val screen = created("pw")
        // The shadow reports a strong biometric sensor as ready.
        Shadow.extract<ShadowBiometricManager>(screen.activity.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        // Turning fingerprint unlock on needs the master password first, and the test waits until
        // the prompt is up.
        screen.tap("设置").tap("安全").type("主密码", "pw").tap("开启指纹解锁").until("prompt") { ShadowFingerprintPrompt.showing }
        ShadowFingerprintPrompt.succeed()
        screen.untilShows("指纹解锁已开启。")
        screen.tap("返回").tap("锁定隐私柜").tap("使用指纹")
        // A cancelled prompt leaves the lock screen in place.
        ShadowFingerprintPrompt.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "取消")
        screen.idle()
        assertShows(screen, "解锁隐私柜")
        screen.tap("使用指纹")
        ShadowFingerprintPrompt.succeed()
        screen.library().tap("设置").tap("安全").tap("关闭指纹解锁")
        assertShows(screen, "开启指纹解锁")
    }

    @Test
    fun backupIsExportedImportedWithItsPasswordAndRestored() {
        val screen = created("pw").tap("设置").tap("备份")
        val activity = shadowOf(screen.activity)
        // Takes the next started-for-result request, checks its action, and answers it with a file
        // URI, as the document picker would.
        fun answer(action: String, file: File) {
            val request = activity.nextStartedActivityForResult
            assertEquals(action, request.intent.action)
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            screen.idle()
        }
        val files = VaultFiles(screen.activity.noBackupFilesDir)
        val exported = File(screen.activity.cacheDir, "export.kdbx")
        screen.tap("导出备份")
        answer(Intent.ACTION_CREATE_DOCUMENT, exported)
        assertEquals("备份已导出。", screen.toast())
        // The export is an exact copy of the current vault file.
        assertArrayEquals(files.current.readBytes(), exported.readBytes())

        // A second vault in another folder, with its own password, "other".
        val other = VaultFiles(File(screen.activity.cacheDir, "other").apply { mkdirs() })
        other.save(newVault("other").store(account("Imported"), false))
        screen.tap("导入备份")
        answer(Intent.ACTION_OPEN_DOCUMENT, other.current)
        screen.type("备份的主密码", "wrong").tap("导入备份").until("refusal") { screen.toast() == "未能打开备份，请核对主密码或文件。" }
        // A failed import leaves the current vault untouched.
        assertArrayEquals(exported.readBytes(), files.current.readBytes())
        screen.type("备份的主密码", "other").tap("导入备份").library()
        assertShows(screen, "Imported")

        screen.tap("设置").tap("备份").tap("恢复上一版本")
        assertFalse(screen.shows("替换前的版本可在「恢复上一版本」找回"))
        // The previous version is the vault from before the import, so it opens with "pw".
        screen.type("备份的主密码", "pw").tap("恢复上一版本").library()
        assertFalse(screen.shows("Imported"))
        // After restore, the file is again byte-identical to the export taken before the import.
        assertArrayEquals(exported.readBytes(), files.current.readBytes())
    }

    @Test
    fun aPresetBecomesTheLauncherEntry() {
        // Spinner positions follow AppearanceOption's declaration order.
        val screen = created().tap("设置").tap("桌面图标").choose(AppearanceOption.Journal.ordinal)
        assertShows(screen, "手账")
        screen.tap("应用")
        val context = screen.activity
        assertEquals(LauncherAppearance(AppearanceOption.Journal, AppearanceOption.Journal), LauncherAppearance.current(context))
        val vault = ComponentName(context, VaultActivity::class.java)
        // Applying a preset disables VaultActivity's own component; launch() therefore follows
        // info.targetActivity to find the class to start.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.packageManager.getComponentEnabledSetting(vault))
    }

    @Test
    fun autofillSettingsOpenTheSystemChoice() {
        val screen = created().tap("设置").tap("自动填充")
        assertShows(screen, "本地隐私柜还不是自动填充服务。")
        screen.tap("设为自动填充服务")
        val intent = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, intent.action)
        // The request names this app by its package.
        assertEquals("package:cn.renvevia.localvault", intent.dataString)
    }

    @Test
    fun aboutNamesTheAppAndItsVersion() {
        val screen = created().tap("设置").tap("关于")
        assertShows(screen, "本地隐私柜")
        assertShows(screen, "版本 1.0")
    }

    @Test
    fun theTrialIsShownAndABadCodeIsRefused() {
        val screen = created().tap("设置")
        assertShows(screen, "免费试用 · 剩余")
        screen.tap("订阅").tap("激活")
        assertEquals("请输入激活码。", screen.toast())
        assertShows(screen, AnnualLicense(screen.activity).requestCode)
        // The code has the LV1 dot-separated shape, but its body is filler, so it must be refused
        // as invalid rather than as missing.
        screen.type("激活码", "LV1.20991231." + "A".repeat(90)).tap("激活")
        assertEquals("激活码无效。", screen.toast())
    }

    @Test
    fun anExpiredTrialShowsOnlyTheSubscriptionPage() {
        // Thirty-one days in milliseconds; a start two of these ago lies past the trial and the
        // three-day grace.
        val month = 31L * 24 * 3600 * 1000
        // The test writes the trial start straight into the preferences it expects the license to
        // read, with commit so it is written before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("offline_annual_v1", Context.MODE_PRIVATE)
            .edit().putLong("start", System.currentTimeMillis() - 2 * month).commit()
        val screen = launch()
        assertShows(screen, "使用期限已结束")
        assertFalse(screen.shows("创建隐私柜"))
        // With no "返回" (back), the subscription page cannot be left.
        assertFalse(screen.shows("返回"))
    }

    @Test
    fun accessRunsFromTrialThroughGraceToExpiryUnlessPaid() {
        val start = 1_700_000_000_000L
        // The trial ends one calendar month after the start in billingZone, not after a fixed
        // number of days.
        val trialEnd = java.time.Instant.ofEpochMilli(start).atOffset(billingZone).plusMonths(1).toInstant().toEpochMilli()
        val graceEnd = trialEnd + 3 * 86_400_000L
        // The third value of Access is the moment asked about; each period ends exclusively, so
        // trialEnd itself is already grace, and graceEnd is already expired.
        assertEquals(Access(Term.TRIAL, trialEnd, trialEnd - 1), accessAt(start, trialEnd - 1, null))
        assertEquals(Access(Term.GRACE, graceEnd, trialEnd), accessAt(start, trialEnd, null))
        assertEquals(Access(Term.EXPIRED, graceEnd, graceEnd), accessAt(start, graceEnd, null))
        // A third argument after now means paid, even past the grace.
        assertEquals(Term.PAID, accessAt(start, graceEnd + 5, graceEnd + 6).term)
        // A third argument that is not after now gives EXPIRED, even at the very start of the
        // trial.
        assertEquals(Term.EXPIRED, accessAt(start, start, start).term)
        assertFalse(accessAt(start, graceEnd, null).allowed)
        // 86,400,001 − 2 leaves 86,399,999 ms, which rounds up to 1 day.
        assertEquals(1L, Access(Term.TRIAL, 86_400_001L, 2).days)
    }
}

/*
 * Covers the first run and later unlocks of VaultActivity through launch(). Creation must refuse
 * empty or mismatched passwords without writing a file, then write a vault named 本地隐私柜. Unlocking
 * must refuse a wrong password, and locking must drop the open vault.
 */
package cn.renvevia.localvault

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun createRefusesEmptyAndUnequalPasswordsThenOpensTheLibrary() {
        val screen = launch()
        assertShows(screen, "设置一个主密码")
        screen.tap("创建隐私柜")
        assertEquals("请设置主密码。", screen.toast())
        screen.type("主密码", "one").type("再次输入主密码", "two").tap("创建隐私柜")
        assertEquals("两次输入的主密码不一致。", screen.toast())
        val files = VaultFiles(screen.activity.noBackupFilesDir)
        // No vault file is written while creation is refused.
        assertFalse(files.current.exists())
        screen.type("再次输入主密码", "one").tap("创建隐私柜").untilShows("添加账号")
        assertTrue(files.current.isFile)
        assertEquals("本地隐私柜", files.read(files.current, "one").content.meta.databaseName)
    }

    @Test
    fun unlockRefusesAWrongPasswordAndLockDropsTheVault() {
        // The first activity is finished, so the next launch finds the saved file and shows the
        // unlock screen.
        created("secret").activity.finish()
        val screen = launch()
        assertShows(screen, "解锁隐私柜")
        // Unlocking runs in the background, so the test waits for the toast.
        screen.type("主密码", "wrong").tap("解锁隐私柜").until("toast") { screen.toast() != null }
        assertEquals("未能解锁，请核对主密码。", screen.toast())
        assertFalse(screen.shows("添加账号"))
        screen.type("主密码", "secret").tap("解锁隐私柜").untilShows("添加账号")
        screen.tap("锁定隐私柜")
        // Locking clears the activity's open vault, not only the screen.
        assertEquals(null, screen.activity.vault)
        assertShows(screen, "解锁隐私柜")
    }
}

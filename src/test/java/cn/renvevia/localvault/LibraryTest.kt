/*
 * Tests the password library in VaultActivity and the pure helpers behind it. Each UI test opens a
 * vault with created or seeded and drives the list, search, filter spinner, add/edit form and app
 * binding. It then reads the saved file back through VaultFiles to check what was stored. The last
 * test calls password, duplicateIds and masked directly.
 */
package cn.renvevia.localvault

import app.keemobile.kotpass.models.EntryValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Keeps only rows whose text starts with a seeded title, dropping every other text on the
     * screen.
     */
    private fun Screen<*>.titles() = texts().filter { it.startsWith("Alpha") || it.startsWith("Bank") }

    @Test
    fun listsAccountsSortedAndMaskedThenSearchesAndFilters() {
        val screen = seeded(
            account("Bank", ALIAS to "b", USER to "me@example.com", CATEGORY to "银行卡"),
            account("Alpha", ALIAS to "2", PASS to "same", FAV to "true", CATEGORY to "网站"),
            account("Alpha", ALIAS to "1", USER to "alice123", PAY to "same", CATEGORY to "网站"),
            Note("Alpha note").entry(null),
        )
        // The note's title also starts with "Alpha", so this exact list also shows that notes are
        // not listed with the accounts. Rows are ordered by title, then alias.
        assertEquals(listOf("Alpha · 1", "Alpha · 2", "Bank · b"), screen.titles())
        assertShows(screen, "••• e123 · 网站")
        // An email keeps its first character and its domain; a plain username keeps its last four
        // characters ("alice123" becomes "••• e123").
        assertShows(screen, "m•••@example.com · 银行卡")
        // Alpha 2's login password equals Alpha 1's payment password, so both rows are flagged.
        assertEquals(2, screen.texts().count { it == "密码重复使用" })
        // Search ignores case and matches inside the username's domain.
        screen.type("搜索名称、别名、账号或网址", "EXAMPLE")
        assertEquals(listOf("Bank · b"), screen.titles())
        screen.type("搜索名称、别名、账号或网址", "")
        // Position 0 of the filter comes before the categories, so a category sits one further
        // along than its index in categories.
        screen.choose(1 + categories.indexOf("银行卡"))
        assertEquals(listOf("Bank · b"), screen.titles())
        // The first entry after the categories keeps only Alpha 2, the favourite; the next keeps
        // only the two rows that share a password.
        screen.choose(categories.size + 1)
        assertEquals(listOf("Alpha · 2"), screen.titles())
        screen.choose(categories.size + 2)
        assertEquals(listOf("Alpha · 1", "Alpha · 2"), screen.titles())
    }

    @Test
    fun addsAnAccountFromItsCategoryTemplateThenEditsIt() {
        val screen = created("pw").tap("添加账号")
        screen.tap("保存")
        assertEquals("请填写名称。", screen.toast())
        // In the form's spinner the positions are the plain category indexes, with no leading
        // entry.
        screen.type("名称", "Mail").choose(categories.indexOf("邮箱"))
        // The 邮箱 template has no payment-password field until "更多" is opened.
        assertFalse(screen.shows("支付密码"))
        screen.tap("生成登录密码").tap("更多").tap("生成支付密码")
        screen.box("收藏").performClick()
        screen.tap("保存").library()
        val files = VaultFiles(screen.activity.noBackupFilesDir)
        val saved = files.read(files.current, "pw").items().single()
        // A generated login password is stored as a protected value.
        assertTrue(saved.fields[PASS] is EntryValue.Encrypted)
        assertEquals(22, saved.value(PASS).length)
        assertTrue(saved.value(PAY).matches(Regex("[0-9]{6}")))
        assertEquals(listOf("邮箱", "true"), listOf(saved.value(CATEGORY), saved.value(FAV)))

        screen.tap("Mail").type("名称", "Mail 2").tap("保存").library()
        val edited = files.read(files.current, "pw").items().single()
        // Editing rewrites the same entry: the uuid is kept, and so is the password the form did
        // not touch.
        assertEquals(saved.uuid, edited.uuid)
        assertEquals(saved.value(PASS), edited.value(PASS))
    }

    @Test
    fun keepsFieldsTheFormHasNoInputFor() {
        // 备用邮箱 is not part of any template, yet the form shows an input hinted by its key, and the
        // edit is saved.
        val screen = seeded(account("Bank", "备用邮箱" to "old@example.com"))
        screen.tap("Bank").type("备用邮箱", "new@example.com").tap("保存").library()
        val files = VaultFiles(screen.activity.noBackupFilesDir)
        assertEquals("new@example.com", files.read(files.current, "pw").items().single().value("备用邮箱"))
    }

    @Test
    fun bindsAnAccountToAnAppThenUnbindsIt() {
        installApp("com.example.shop", "Shop")
        installApp("com.example.bank", "Bank App")
        val screen = seeded(account("Bank", USER to "me"))
        screen.tap("Bank").tap("关联手机 App")
        // The app search matches the package name, so the Bank App row is hidden.
        screen.type("搜索应用名称或包名", "shop")
        assertFalse(screen.shows("Bank App"))
        // An app row reads as the label and package, separated by a newline.
        screen.tap("Shop\ncom.example.shop").untilShows("已关联　com.example.shop")
        val files = VaultFiles(screen.activity.noBackupFilesDir)
        val bound = files.read(files.current, "pw").items().single()
        // A binding is stored as a single tag, and it equals the tag loginApp gives the package.
        assertEquals(screen.activity.loginApp("com.example.shop")!!.tag, bound.tags.single())
        screen.tap("解除关联").untilShows("未关联手机 App")
        assertNull(files.read(files.current, "pw").items().single().loginPackage())
    }

    @Test
    fun passwordsDuplicatesAndMaskingFollowTheirRules() {
        // Fifty samples make a missing character class or a look-alike character likely to show
        // up.
        repeat(50) {
            val generated = password()
            assertEquals(22, generated.length)
            assertTrue(generated.any(Char::isUpperCase) && generated.any(Char::isLowerCase) && generated.any(Char::isDigit))
            assertFalse(generated.any { it in "IOilo01" })
        }
        assertTrue(password(6, digitsOnly = true).matches(Regex("[0-9]{6}")))
        val own = account("Own", PASS to "x", PAY to "x")
        val login = account("Login", PASS to "shared")
        val payment = account("Payment", PAY to "shared")
        // A login and a payment password that are equal within one entry do not count; the same
        // value shared across two entries marks both entries, and an entry with no passwords is
        // never marked.
        assertEquals(setOf(login.uuid, payment.uuid), duplicateIds(listOf(own, login, payment, account("Empty"))))
        // A blank value masks to empty. Eight characters keep the last four and three characters
        // keep the last one.
        assertEquals(listOf("", "a•••@b.cn", "••• 5678", "••• c"), listOf(" ", "ab@b.cn", "12345678", "abc").map(::masked))
    }
}

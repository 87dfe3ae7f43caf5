/*
 * Drives the notebook (记事本) and picture (图片) sections of VaultActivity and checks how a Note maps
 * to entry fields. The UI tests write through the screen, then poll with Screen.until, because
 * saves finish in the background. Each then reads the vault file back to see what actually landed.
 * The middle test works on Note.entry and note() alone.
 */
package cn.renvevia.localvault

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import app.keemobile.kotpass.database.modifiers.binaries
import app.keemobile.kotpass.models.EntryValue
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotesPhotosTest {
    @Test
    fun writesANoteWithTasksFindsItAndKeepsTwoTicksInARow() {
        // Saving a note with no title, body or tasks is refused.
        val screen = created("pw").tap("记事本").tap("写记事").tap("保存")
        assertEquals("记事是空的。", screen.toast())
        screen.type("标题", "Trip")
        for (task in listOf("tickets", "hotel")) screen.type("新事项", task).tap("添加事项")
        // A second tap before the first save lands must not store the new note twice.
        screen.views().filterIsInstance<Button>().single { it.text == "保存" }.apply { performClick(); performClick() }
        val files = VaultFiles(screen.activity.noBackupFilesDir)
        // The second save keeps the first one's file as the previous version; both must land before going on.
        screen.until("both saves") { files.previous.isFile && files.read(files.previous, "pw").items().any { it.isNote } }
        // The list row counts the tasks as done out of all.
        screen.untilShows("事项 0/2 完成")
        // Search ignores case and also matches task text.
        screen.type("搜索标题、内容或事项", "HOTEL")
        assertShows(screen, "Trip")
        screen.type("搜索标题、内容或事项", "museum")
        assertFalse(screen.shows("Trip"))
        screen.type("搜索标题、内容或事项", "").tap("Trip")
        screen.box("tickets").performClick()
        screen.box("hotel").performClick()
        // Each tick is saved on its own, with no save button, so the test polls the file until
        // both ticks are stored.
        screen.until("both ticks saved") {
            files.read(files.current, "pw").items().single().note().tasks.map { it.done } == listOf(true, true)
        }
    }

    @Test
    fun notesNumberTheirTasksFromOneAndReadThemInNumericOrder() {
        // Ten tasks give a two-digit number, so reading back in text order would place task 10
        // before task 2.
        val tasks = (1..10).map { NoteTask("task $it", it == 10) }
        val entry = Note("t", "b", tasks).entry(null)
        assertTrue(entry.isNote && !entry.isAccount)
        // A task's key carries its number without padding and its state (完成 when done), and it is
        // stored as a protected value.
        assertTrue(entry.fields["事项 10 · 完成"] is EntryValue.Encrypted)
        assertEquals(tasks, entry.note().tasks)
        // A zero-padded key does not fit the numbering, so reading skips it.
        val stray = entry.copy(fields = app.keemobile.kotpass.models.EntryFields(entry.fields + ("事项 01 · 待办" to EntryValue.Plain("x"))))
        assertEquals(tasks, stray.note().tasks)
        val shorter = Note("t", "b", tasks.take(1)).entry(stray)
        // Rewriting with one task drops the keys for tasks 2 to 10 but keeps the stray key it does
        // not own.
        assertEquals(listOf("Title", "Notes", "事项 01 · 待办", "事项 1 · 待办").sorted(), shorter.fields.keys.sorted())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun importsAPictureIntoTheVaultAndRefusesOtherFiles() {
        val screen = created("pw").tap("图片")
        // Taps import, takes the GET_CONTENT request the activity started, and answers it with a
        // file URI, as a picker would.
        fun pick(name: String, bytes: ByteArray) {
            screen.tap("导入图片")
            val request = shadowOf(screen.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            val file = File(screen.activity.cacheDir, name).apply { writeBytes(bytes) }
            shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            screen.idle()
        }
        pick("notes.txt", "not a picture".toByteArray())
        assertEquals("这不是可识别的图片。", screen.toast())
        val png = ByteArrayOutputStream().also {
            // A 40×30 solid red PNG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        pick("red.png", png)
        screen.untilShows("1 张 · 只保存在隐私柜内")
        assertShows(screen, "red.png")
        val files = VaultFiles(screen.activity.noBackupFilesDir)
        val vault = files.read(files.current, "pw")
        val photo = vault.items().single()
        assertTrue(photo.isPhoto && !photo.isAccount)
        // The stored attachment is byte-for-byte the picked file and is found by its hash, not
        // re-encoded.
        assertArrayEquals(png, vault.binaries.getValue(photo.binaries.single().hash).getContent())
        // The vault folder holds only the two vault files, so no copy of the picture is kept
        // beside them.
        assertEquals(setOf("vault.kdbx", "previous.kdbx"), files.folder.list()!!.toSet())
        screen.tap("red.png")
        assertShows(screen, "图片")
    }
}

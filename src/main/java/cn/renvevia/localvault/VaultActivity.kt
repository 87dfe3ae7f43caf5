/*
 * Runs the whole vault app in one activity: each page method clears and refills the shared body,
 * and moving between pages is just a call to another page method. Slow file work (create, read,
 * save, install) goes through work() onto one worker thread, so tasks run in submission order and
 * results return on the main thread only while the activity lives. The open database is held in
 * vault; page methods that need it fall back to lock() when it is null, and each tab page first
 * passes the licence gate. Camera scanning and file picking park a callback in a field and resume
 * it from the permission or activity result.
 */
package cn.renvevia.localvault

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.database.modifiers.binaries
import app.keemobile.kotpass.models.Entry
import app.keemobile.kotpass.models.EntryFields
import app.keemobile.kotpass.models.EntryValue
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * The program's start: creates or unlocks the vault, then shows its four tabs (accounts, notes,
 * photos, settings). The open database lives only in this screen and is dropped by lock().
 */
open class VaultActivity : Layout() {
    /**
     * Lazy, so noBackupFilesDir, a Context call, is read only after the activity is attached.
     */
    private val files by lazy { VaultFiles(noBackupFilesDir) }
    private val biometric by lazy { BiometricKey(this) }
    private val license by lazy { AnnualLicense(this) }
    /**
     * A single thread, so tasks from work() run strictly one after another and saves cannot
     * overtake each other.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Null while locked; the companion's helpers read it through the activity they are handed.
     */
    internal var vault: KeePassDatabase? = null
    private var camera: CameraPage? = null
    /**
     * Holds the scan that asked for the camera, to resume once the user answers; it is cleared on
     * every permission result.
     */
    private var afterCameraPermission: (() -> Unit)? = null
    /**
     * Receives the Uri of the next pick() result; only one pick can be pending, and a new one
     * replaces it.
     */
    private var picked: ((Uri) -> Unit)? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        start()
    }

    override fun onDestroy() {
        camera?.close()
        biometric.cancel()
        // shutdown lets queued tasks finish, but their results are dropped because work() checks
        // isDestroyed before calling back.
        worker.shutdown()
        super.onDestroy()
    }

    /** The licence gate: when it refuses, only the subscription page shows. */
    private fun allowed(): Boolean = license.state().allowed.also { if (!it) subscriptionPage() }

    private fun start() {
        if (!allowed()) return
        // An existing vault file means unlock; otherwise the first run asks for a new master
        // password.
        if (files.current.isFile) unlockPage() else createPage()
    }

    /** Runs slow vault work off the main thread, then hands its result back there. */
    private fun <T> work(task: () -> T, failed: String, done: (T) -> Unit) = worker.execute {
        // runCatching turns any exception from task into a failure, so one bad task never kills
        // the worker thread.
        val result = runCatching(task)
        // On failure the exception is dropped and only the fixed failed text is shown; a destroyed
        // activity gets neither callback.
        runOnUiThread { if (!isDestroyed) result.fold(done) { toast(failed) } }
    }

    /** The edited database is in force at once; writes run in order on the worker. */
    private fun persist(db: KeePassDatabase, then: () -> Unit) {
        // Set before the save finishes, so pages built meanwhile already show the edit even if the
        // write later fails.
        vault = db
        work({ files.save(db) }, "保存失败，请重试。") { then() }
    }

    private fun opened(db: KeePassDatabase) {
        vault = db
        // The licence is checked again after opening; if refused, the subscription page shows
        // while the vault stays held.
        if (allowed()) RootPageHomeRef(this)()
    }

    private fun createPage() {
        page("创建隐私柜", "本地隐私柜")
        body.add(label("设置一个主密码。它是打开隐私柜的唯一钥匙，忘记后无法找回。", 14, muted))
        val first = field(body, "主密码", secret = true, required = true)
        val second = field(body, "再次输入主密码", secret = true, required = true)
        body.add(button("创建隐私柜", true) {
            val password = first.text.toString()
            // An empty password or a mismatch stops before any file work; only a matching
            // non-empty pair creates a vault, saves it and opens it.
            when {
                password.isEmpty() -> toast("请设置主密码。")
                password != second.text.toString() -> toast("两次输入的主密码不一致。")
                else -> work({ files.save(newVault(password)) }, "创建失败，请重试。", ::opened)
            }
        }, 16)
    }

    private fun unlockPage() {
        page("解锁隐私柜", "本地隐私柜")
        val code = field(body, "主密码", secret = true)
        body.add(button("解锁隐私柜", true) {
            val password = code.text.toString()
            // Cleared before the slow read, so the typed password does not stay in the view.
            code.text.clear()
            unlock(password)
        }, 16)
        // Shown only when biometric.enabled; the success path is the same unlock() as typing, and
        // the second callback does nothing.
        if (biometric.enabled) body.add(button("使用指纹") { biometric.unlock(::unlock) {} }, 8)
    }

    /**
     * A wrong password, like any read failure, surfaces only as the fixed toast.
     */
    private fun unlock(password: String) =
        work({ files.read(files.current, password) }, "未能解锁，请核对主密码。", ::opened)

    /**
     * Dropping the reference is the whole lock: each page method checks vault and comes back here
     * when it is null.
     */
    fun lock() {
        vault = null
        biometric.cancel()
        unlockPage()
    }

    /**
     * Any tab name other than the first three opens settings.
     */
    private fun tabs(selected: String) = navigation(selected, RootPageLockRef(this)) { tab ->
        when (tab) {
            "密码库" -> home()
            "记事本" -> notebook()
            "图片" -> images()
            else -> settings()
        }
    }

    fun home() {
        // lock() returns Unit, so return lock() both redirects to the unlock page and ends this
        // method.
        val db = vault ?: return lock()
        if (!allowed()) return
        page("我的密码库", "密码库")
        val all = db.items().filter { it.isAccount }
            .sortedWith(HomeThenByComparator(HomeCompareByComparator()))
        hero("我的密码库", "${all.size} 个账号 · 只保存在本机", R.drawable.tab_vault, actionName = "添加账号") { form(null) }
        val controls = column()
        val search = searchBox("搜索名称、别名、账号或网址")
        // homeDisplay picks the filter by spinner position, so this order is the index map: 0 is
        // 全部, then each category, then 收藏 and 重复密码.
        val filters = listOf("全部") + categories + listOf("收藏", "重复密码")
        val filter = Spinner(this).apply {
            adapter = ArrayAdapter(this@VaultActivity, android.R.layout.simple_spinner_dropdown_item, filters)
        }
        controls.add(search)
        controls.add(filter, 8)
        body.add(controls, 12)
        val list = column()
        body.add(list, 4)
        // Shared by the watcher, the listener and the first render, so a repeated (filter, text)
        // pair skips redrawing.
        val previous = Ref.ObjectRef<Pair<String, String>?>()
        // Computed once per page build, so duplicate marks stay as they were until the page is
        // rebuilt.
        val dup = duplicateIds(all)
        val searchFields = listOf(TITLE, ALIAS, USER, SITE, NOTES)
        search.addTextChangedListener(HomeSearchWatcher(search, filter, filters, previous, list, all, controls, this, dup, searchFields))
        filter.onItemSelectedListener = HomeFilterListener(search, filter, filters, previous, list, all, controls, this, dup, searchFields)
        // Draws the list once now; after that the text and spinner callbacks redraw it.
        homeDisplay(search, filter, filters, previous, list, all, controls, this, dup, searchFields)
        tabs("密码库")
    }

    private fun form(existing: Entry?) {
        if (vault == null) return lock()
        page(existing?.value(TITLE) ?: "添加账号", "密码库", DetailHomeRef(this))
        // A new account gets a fresh random UUID; saveEntryFields later chooses insert or replace
        // by whether that UUID is already stored.
        val entry = existing ?: Entry(UUID.randomUUID())
        val type = Spinner(this).apply {
            adapter = ArrayAdapter(this@VaultActivity, android.R.layout.simple_spinner_dropdown_item, categories)
            // indexOf gives -1 for a missing or unknown category, which coerces to the first
            // category.
            setSelection(categories.indexOf(entry.value(CATEGORY)).coerceAtLeast(0))
        }
        body.add(label("类别", 13, muted, true))
        body.add(type, 4)
        val fields = LinkedHashMap<String, EditText>()
        val containers = LinkedHashMap<String, LinearLayout>()
        // Each standard field gets its own holder column, so formTemplate can move the field and
        // its buttons between the form and the 更多 section.
        standard.forEach { (key, name) ->
            val holder = column()
            fields[key] = field(holder, name, entry.value(key), secret = key in secrets, required = key == TITLE)
            // The generate buttons overwrite the field; the payment one asks for 6 digits only.
            if (key == PASS) holder.add(button("生成登录密码") { fields.getValue(PASS).setText(password()) }, 6)
            if (key == PAY) holder.add(button("生成支付密码") { fields.getValue(PAY).setText(password(6, digitsOnly = true)) }, 6)
            containers[key] = holder
            body.add(holder)
        }
        // Boxed so that the 更多 button, the category listener and the scan callback all share one
        // expanded flag.
        val expanded = Ref.BooleanRef()
        val extras = column()
        // lateinit lets the button's own click handler pass the button to formTemplate.
        lateinit var more: Button
        more = button("更多") {
            expanded.element = !expanded.element
            formTemplate(type, containers, extras, expanded, more, fields)
        }
        body.add(more, 12)
        body.add(extras)
        type.onItemSelectedListener = FormTypeListener(type, containers, extras, expanded, more, fields)
        // Lays the fields out once for the starting category, before any selection event arrives.
        formTemplate(type, containers, extras, expanded, more, fields)
        // Keys outside the standard set, other than category and favourite, get an input below the
        // form, masked when stored encrypted, and keep their key for saving.
        val others = entry.fields.keys.filter { it !in standard && it != CATEGORY && it != FAV }.map {
            Association(it, field(body, it, entry.value(it), secret = entry.fields[it] is EntryValue.Encrypted))
        }
        // Favourite is stored as the text true or false, so any other value reads as unticked.
        val favourite = CheckBox(this).apply { text = "收藏"; isChecked = entry.value(FAV) == "true" }
        body.add(favourite, 12)
        body.add(button("拍照识别") {
            // A candidate whose key has no input here goes to notes; notes text is appended on a
            // new line, while other fields are overwritten.
            scan { found ->
                found.forEach { candidate ->
                    val key = candidate.key?.takeIf(fields::containsKey) ?: NOTES
                    val input = fields.getValue(key)
                    input.setText(if (key == NOTES && input.text.isNotEmpty()) "${input.text}\n${candidate.text}" else candidate.text)
                }
                // Runs the layout again, so filled fields hidden by the category's template move
                // up out of 更多.
                formTemplate(type, containers, extras, expanded, more, fields)
            }
        }, 12)
        // Only an existing account shows the app binding controls.
        if (existing != null) {
            val bound = existing.loginPackage()
            body.add(label(if (bound == null) "未关联手机 App" else "已关联　$bound", 13, muted), 12)
            body.add(button("关联手机 App") { bindAppPage(existing) }, 6)
            if (bound != null) body.add(button("解除关联") { bind(existing, null) }, 6)
        }
        // The same back target as the page header runs after the write finishes.
        body.add(button("保存", true, VaultActivitySaveEntryLambda(this, DetailHomeRef(this), fields, type, favourite, entry, others)), 16)
    }

    /** Shows CameraPage in place of the current page; either way out, the page comes back as it was. */
    private fun scan(filled: (List<Candidate>) -> Unit) {
        // Without permission, the request goes out and this same scan, with the same callback, is
        // retried from onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            afterCameraPermission = { scan(filled) }
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
            return
        }
        // Keeps the current root view, so leaving the camera restores the page with its typed text
        // instead of rebuilding it.
        val current = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        fun back() {
            camera?.close()
            camera = null
            setContentView(current)
        }
        // On a result the page is restored before filled runs, so filled edits inputs that are on
        // screen again; the second callback only restores.
        camera = CameraPage(this, { back(); filled(it) }, ::back).also { it.show() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // Taken and cleared before use, so a later result cannot replay it; a denial also drops
        // the pending scan.
        val next = afterCameraPermission
        afterCameraPermission = null
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) next?.invoke()
        else toast("需要相机权限才能拍照识别。")
    }

    /** Binds the account to the app (null removes the binding), saves, and shows the account again. */
    private fun bind(entry: Entry, app: LoginApp?) {
        val db = vault ?: return lock()
        val item = entry.bindLogin(app)
        // The true flag is the one saveEntryFields passes for an already stored UUID; the account
        // page is then redrawn from the new entry.
        persist(db.store(item, true)) { form(item) }
    }

    private fun bindAppPage(entry: Entry) {
        page("关联手机 App", entry.value(TITLE)) { form(entry) }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Collects launcher activities as (label, package) pairs, drops this app and removes
        // identical pairs, so one package with two differently labelled launcher activities
        // appears twice.
        val apps = packageManager.queryIntentActivities(launcher, 0)
            .map { it.loadLabel(packageManager).toString() to it.activityInfo.packageName }
            .filter { it.second != packageName }.distinct()
            .sortedWith(BindAppPageSortedByComparator())
        val search = searchBox("搜索应用名称或包名")
        body.add(search)
        val list = column()
        body.add(list, 4)
        search.addTextChangedListener(BindAppPageSearchWatcher(list, search, apps, this, entry))
        // Draws the list once now; the search watcher redraws it on each change.
        bindAppPageRender(list, search, apps, this, entry)
    }

    fun notebook() {
        val db = vault ?: return lock()
        if (!allowed()) return
        page("我的记事本", "记事本")
        val notes = db.items().filter { it.isNote }
        hero("我的记事本", "${notes.size} 篇记事 · 加密保存", R.drawable.tab_notes, actionName = "写记事") { noteDetail(null) }
        val search = searchBox("搜索标题、内容或事项")
        body.add(search, 12)
        val list = column()
        body.add(list, 4)
        search.addTextChangedListener(NotebookSearchWatcher(search, list, notes, this))
        notebookRender(search, list, notes, this)
        tabs("记事本")
    }

    private fun noteDetail(entry: Entry?) {
        // Without an entry the page starts from an empty Note, and original supplies the UUID used
        // to choose insert or replace at save time.
        val note = entry?.note() ?: Note()
        val original = entry ?: note.entry(null)
        page(note.title.ifBlank { "新记事" }, "记事本", NoteDetailNotebookRef(this))
        val title = field(body, "标题", note.title)
        val text = field(body, "内容", note.body).apply {
            isSingleLine = false
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 4
        }
        body.add(label("事项", 13, muted, true), 12)
        val boxes = ArrayList<CheckBox>()
        val tasks = column()
        body.add(tasks)
        fun box(task: NoteTask) = CheckBox(this).apply { this.text = task.text; isChecked = task.done }
            .also { boxes += it; tasks.add(it, 4) }
        note.tasks.forEachIndexed { position, task ->
            val box = box(task)
            // On a stored note a tick saves at once; on a new note ticks are kept only until 保存.
            if (entry != null) box.setOnClickListener(VaultActivityNoteClickListener(note, position, task, box, entry, this))
        }
        val next = input("新事项")
        body.add(next, 8)
        body.add(button("添加事项") {
            // Blank text adds nothing; the input is cleared either way.
            if (next.text.isNotBlank()) box(NoteTask(next.text.toString().trim()))
            next.text.clear()
        }, 6)
        body.add(button("保存", true) {
            // Tasks are rebuilt from the boxes on screen, so ticks made here and newly added tasks
            // are saved together.
            val edited = Note(title.text.toString().trim(), text.text.toString(), boxes.map { NoteTask(it.text.toString(), it.isChecked) })
            // Refuses a note with no title, a blank body and no tasks; a title of only spaces
            // trims to empty and counts as none.
            if (edited.title.isEmpty() && edited.body.isBlank() && edited.tasks.isEmpty()) return@button toast("记事是空的。")
            val db = vault ?: return@button lock()
            // Looked up again at save time because task ticks may already have saved a newer
            // version, and that stored version is the one written over.
            val stored = db.items().firstOrNull { it.uuid == original.uuid }
            persist(db.store(edited.entry(stored ?: original), stored != null), NoteDetailNestedNotebookRef(this))
        }, 16)
    }

    fun images() {
        val db = vault ?: return lock()
        if (!allowed()) return
        page("我的图片", "图片")
        val photos = db.items().filter { it.isPhoto }
        hero("我的图片", "${photos.size} 张 · 只保存在隐私柜内", R.drawable.tab_images, actionName = "导入图片") {
            pick(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), ::importImage)
        }
        photos.forEach { item ->
            val bytes = photoBytes(db, item)
            val thumb = ImageView(this).apply {
                // inSampleSize 4 decodes at a quarter of the width and height to keep thumbnails
                // small; an entry without bytes shows an empty frame.
                bytes?.let { setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size, BitmapFactory.Options().apply { inSampleSize = 4 })) }
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            body.add(row().apply {
                addView(thumb, LinearLayout.LayoutParams(dp(64), dp(64)))
                flex(label(item.value(TITLE), 15, ink, true).apply { setPadding(dp(12), 0, 0, 0) })
                setOnClickListener { photoPage(item) }
            }, 10)
        }
        tabs("图片")
    }

    /**
     * Only the entry's first attachment is treated as the photo; a missing attachment or binary
     * gives null.
     */
    private fun photoBytes(db: KeePassDatabase, item: Entry) =
        item.binaries.firstOrNull()?.let { db.binaries[it.hash] }?.getContent()

    private fun photoPage(item: Entry) {
        // A locked vault or missing bytes falls back to the image list.
        val bytes = vault?.let { photoBytes(it, item) } ?: return images()
        page(item.value(TITLE), "图片", ::images)
        body.add(ImageView(this).apply {
            adjustViewBounds = true
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        })
    }

    private fun importImage(uri: Uri) {
        val db = vault ?: return lock()
        // The name comes from the provider's display name, then the Uri's last path segment, then
        // the fixed 图片.
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "图片"
        val bytes = try {
            // Limits the read to the space left under MAX_VAULT_BYTES after the current file, e.g.
            // a cap of 100 and a 60-byte file leave 40. An IllegalArgumentException shows its own
            // message; other failures show a generic one.
            val room = VaultFiles.MAX_VAULT_BYTES - files.current.length().toInt()
            contentResolver.openInputStream(uri)!!.use { VaultFiles.readLimited(it, room) }
        } catch (e: Exception) {
            return toast(if (e is IllegalArgumentException) e.message.orEmpty() else "无法读取该文件。")
        }
        // inJustDecodeBounds reads only the header; a width of zero or less means BitmapFactory
        // did not recognise the bytes as an image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0) return toast("这不是可识别的图片。")
        persist(db.importPhoto(name, bytes).vault, ::images)
    }

    private fun pick(intent: Intent, then: (Uri) -> Unit) {
        // Only one callback is kept; a second pick before the result replaces the first.
        picked = then
        startActivityForResult(intent, PICK_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared on any result, so a cancelled pick or another request code drops the callback.
        val then = picked
        picked = null
        val uri = data?.data
        if (requestCode == PICK_REQUEST && resultCode == RESULT_OK && uri != null) then?.invoke(uri)
    }

    fun settings() {
        if (vault == null) return lock()
        if (!allowed()) return
        page("设置", "设置")
        val state = license.state()
        // The banner is drawn warm for every term except PAID.
        hero("设置", state.summary, R.drawable.tab_settings, warm = state.term != Term.PAID)
        // Each button opens its settings page through a callable Ref object.
        listOf(
            "安全" to SettingsSecurityRef(this), "备份" to SettingsBackupRef(this),
            "桌面图标" to SettingsAppearanceRef(this), "自动填充" to SettingsFillRef(this),
            "订阅" to SettingsSubscriptionRef(this), "关于" to SettingsAboutRef(this),
        ).forEach { (name, open) -> body.add(button(name, false, open), 10) }
        tabs("设置")
    }

    fun securityPage() {
        page("安全", "设置", SecurityPageSettingsRef(this))
        body.add(CheckBox(this).apply {
            text = "允许截图和录屏"
            isChecked = screenshotsAllowed
            setOnCheckedChangeListener { _, on -> screenshotsAllowed = on }
        })
        body.add(label("关闭时，本应用的页面不能被截图、录屏或显示在最近任务的预览中。", 13, muted), 4)
        // Without usable biometrics only this note shows; the early return skips the enable and
        // disable controls.
        if (!biometric.available()) return body.add(label("本机没有可用的指纹，无法开启指纹解锁。", 14, muted), 16)
        if (biometric.enabled) {
            body.add(label("指纹解锁已开启。", 14), 16)
            body.add(button("关闭指纹解锁") { biometric.clear(); SecurityPageNestedRef(this)() }, 8)
            return
        }
        val code = field(body, "主密码", secret = true)
        body.add(button("开启指纹解锁", true) {
            val password = code.text.toString()
            code.text.clear()
            // Opening the vault file with the password checks it before enrollment, so a wrong
            // password is never enrolled.
            work({ files.read(files.current, password) }, "主密码不正确。") {
                biometric.enroll(password, SecurityPageRef(this)) { toast("未能开启指纹解锁。") }
            }
        }, 12)
    }

    fun backupPage() {
        page("备份", "设置", BackupPageSettingsRef(this))
        body.add(label("备份是标准的 KeePass (KDBX 4) 文件，用主密码加密，可在兼容 KeePass 的应用中打开。", 14, muted))
        body.add(button("导出备份", true) {
            val create = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, "本地隐私柜.kdbx")
            pick(create) { uri ->
                runCatching {
                    // Copies the stored file byte for byte, so the export is exactly the encrypted
                    // vault file.
                    contentResolver.openOutputStream(uri)!!.use { out -> files.current.inputStream().use { it.copyTo(out) } }
                }.fold({ toast("备份已导出。") }) { toast("导出失败。") }
            }
        }, 12)
        body.add(button("导入备份") {
            // The backup is only read here; its password is asked for and checked on the install
            // page.
            pick(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")) { uri ->
                runCatching { contentResolver.openInputStream(uri)!!.use(VaultFiles::readBackup) }
                    .fold({ installPage("导入备份", it, false) }) { toast("无法读取该备份文件。") }
            }
        }, 8)
        // Offered only when a previous vault file exists.
        if (files.previous.isFile) body.add(button("恢复上一版本") {
            installPage("恢复上一版本", files.previous.readBytes(), true)
        }, 8)
    }

    /** Asks the backup's master password; only a backup that opens with it replaces the vault. */
    private fun installPage(title: String, bytes: ByteArray, preservePrevious: Boolean) {
        page(title, "备份", ::backupPage)
        body.add(label(if (preservePrevious) "当前隐私柜会被上一版本替换，替换后无法找回。" else "当前隐私柜会被替换，替换前的版本可在「恢复上一版本」找回。", 14, muted))
        val code = field(body, "备份的主密码", secret = true)
        body.add(button(title, true) {
            val password = code.text.toString()
            code.text.clear()
            // On success opened() takes the returned database and runs the licence check again.
            work({ files.install(bytes, credentials(password), preservePrevious) }, "未能打开备份，请核对主密码或文件。", ::opened)
        }, 12)
    }

    fun appearancePage() {
        page("桌面图标", "设置", AppearancePageSettingsRef(this))
        val current = LauncherAppearance.current(this).name
        val caption = label(current.label, 16, ink, true)
        val presets = Spinner(this).apply {
            adapter = ArrayAdapter(this@VaultActivity, android.R.layout.simple_spinner_dropdown_item, AppearanceOption.names.map { it.iconName })
            // The spinner index is used as the option index, so its items must stay in
            // AppearanceOption.names order.
            setSelection(current.ordinal)
            onItemSelectedListener = AppearancePresetListener(caption, AppearanceOption.names)
        }
        body.add(label("桌面上显示的名称和图标", 13, muted, true))
        body.add(presets, 4)
        body.add(caption, 8)
        body.add(button("应用", true) {
            val option = AppearanceOption.names[presets.selectedItemPosition]
            LauncherAppearance(option, option).applyTo(this)
            toast("桌面图标已更换为「${option.label}」。")
        }, 12)
    }

    fun fillSettings() {
        page("自动填充", "设置", FillSettingsSettingsRef(this))
        // A missing AutofillManager counts as off.
        val on = getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices() == true
        body.add(label(if (on) "本地隐私柜是当前的自动填充服务。" else "本地隐私柜还不是自动填充服务。", 15, ink, true))
        body.add(button(if (on) "更改自动填充服务" else "设为自动填充服务", true) {
            // The package Uri names this app as the service the user is asked to select.
            startActivity(Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, Uri.parse("package:$packageName")))
        }, 12)
        body.add(label("在账号记录中点「关联手机 App」选择应用后，该应用的登录页会提示用本地隐私柜填入；每次填入前都要验证主密码或指纹。", 13, muted), 12)
    }

    fun subscriptionPage() {
        val state = license.state()
        // No back target while the licence refuses; with an open vault back goes to settings,
        // otherwise to start(), which checks the licence again.
        val back = when {
            !state.allowed -> null
            vault != null -> subscriptionPageSettings(this)
            else -> ::start
        }
        page("订阅", "设置", back)
        hero("年订阅", state.summary, R.drawable.vault_icon, warm = state.term != Term.PAID)
        body.add(label("申请码", 13, muted, true), 12)
        body.add(label(license.requestCode, 16, ink, true).apply { setTextIsSelectable(true) }, 4)
        val code = field(body, "激活码")
        body.add(button("激活", true) {
            val text = code.text.toString()
            when {
                text.isBlank() -> toast("请输入激活码。")
                // Success redraws the page, so the summary and back target reflect the new state.
                license.activate(text) -> { toast("年订阅已激活。"); subscriptionPage() }
                else -> toast("激活码无效。")
            }
        }, 12)
    }

    fun aboutPage() {
        page("关于", "设置", AboutPageSettingsRef(this))
        body.add(label(getString(R.string.app_name), 20, ink, true))
        body.add(label("版本 " + packageManager.getPackageInfo(packageName, 0).versionName, 13, muted), 4)
        body.add(label("账号、记事和图片都保存在本机的一个加密 KeePass (KDBX 4) 文件里，不联网，也不上传；备份由你自己导出保管。", 14), 12)
    }

    companion object {
        private const val CAMERA_REQUEST = 7
        private const val PICK_REQUEST = 8
        /**
         * Standard fields that are entered masked and saved as protected values.
         */
        private val secrets = setOf(PASS, PAY, CARD)

        /** The fields each category shows at once; the rest wait under 更多. */
        private val templates = mapOf(
            "网站" to setOf(TITLE, ALIAS, USER, SITE, PASS),
            "支付" to setOf(TITLE, ALIAS, USER, PASS, PAY),
            "银行卡" to setOf(TITLE, ALIAS, CARD, PAY),
            "邮箱" to setOf(TITLE, ALIAS, USER, SITE, PASS),
            "其他" to setOf(TITLE, ALIAS, USER, PASS, NOTES),
        )

        fun formTemplate(
            type: Spinner, containers: Map<String, LinearLayout>, extras: LinearLayout,
            expanded: Ref.BooleanRef, more: Button, fields: LinkedHashMap<String, EditText>,
        ) {
            // Shown fields are inserted into the column that holds 更多, each just above the button,
            // so they keep standard order: TITLE then ALIAS gives TITLE, ALIAS, 更多.
            val form = more.parent as LinearLayout
            // An unknown category gives an empty set, so every field without text goes under 更多.
            val used = templates[type.selectedItem as String].orEmpty()
            // Each holder is detached first, so it can move between the form and extras on every
            // call.
            containers.forEach { (key, holder) ->
                (holder.parent as? ViewGroup)?.removeView(holder)
                // A filled field stays on the form even when its category hides it, e.g. switching
                // a 网站 entry with a password to 银行卡 keeps the password field visible.
                if (key in used || fields[key]?.text?.isNotEmpty() == true) form.addView(holder, form.indexOfChild(more))
                else extras.addView(holder)
            }
            extras.visibility = if (expanded.element) View.VISIBLE else View.GONE
            // The 更多 button hides itself when nothing is left to expand.
            more.visibility = if (extras.childCount == 0) View.GONE else View.VISIBLE
            more.text = if (expanded.element) "收起" else "更多"
        }

        fun homeDisplay(
            search: EditText, filter: Spinner, filters: List<String>, previousFilter: Ref.ObjectRef<Pair<String, String>?>,
            list: LinearLayout, all: List<Entry>, controls: LinearLayout, activity: VaultActivity,
            dup: Set<UUID>, searchFields: List<String>,
        ) {
            val text = search.text.toString().trim()
            // coerceAtLeast guards the -1 position a spinner reports when nothing is selected.
            val chosen = filters[filter.selectedItemPosition.coerceAtLeast(0)]
            // Skips the redraw when neither the filter nor the trimmed text changed, e.g. after
            // typing a trailing space.
            if (previousFilter.element == chosen to text) return
            previousFilter.element = chosen to text
            // With no accounts at all, the search and filter controls are hidden.
            controls.visibility = if (all.isEmpty()) View.GONE else View.VISIBLE
            // An entry must pass both the filter test and the text test; the text matches
            // case-insensitively in any of the search fields.
            val shown = all.filter { item ->
                when (chosen) {
                    "收藏" -> item.value(FAV) == "true"
                    "重复密码" -> item.uuid in dup
                    in categories -> item.value(CATEGORY) == chosen
                    else -> true
                } && (text.isEmpty() || searchFields.any { item.value(it).contains(text, ignoreCase = true) })
            }
            list.removeAllViews()
            with(activity) {
                if (shown.isEmpty()) list.add(label(if (all.isEmpty()) "还没有账号，点「添加账号」开始。" else "没有符合条件的账号。", 14, muted), 12)
                shown.forEach { item ->
                    list.add(card().apply {
                        add(label(listOf(item.value(TITLE), item.value(ALIAS)).filter(String::isNotBlank).joinToString(" · "), 16, ink, true))
                        add(label(listOf(masked(item.value(USER)), item.value(CATEGORY)).filter(String::isNotBlank).joinToString(" · "), 13, muted), 2)
                        if (item.uuid in dup) add(label("密码重复使用", 12, 0xff9a4b1c.toInt(), true), 4)
                        setOnClickListener { form(item) }
                    }, 10)
                }
            }
        }

        fun bindAppPageRender(list: LinearLayout, search: EditText, apps: List<Pair<String, String>>, activity: VaultActivity, entry: Entry) {
            val text = search.text.toString().trim()
            list.removeAllViews()
            with(activity) {
                // Matches the label or the package, ignoring case; empty text matches every app.
                apps.filter { (name, pkg) -> name.contains(text, true) || pkg.contains(text, true) }.forEach { (name, pkg) ->
                    list.add(button("$name\n$pkg") {
                        // When loginApp returns null, the bind stops with a toast.
                        bind(entry, loginApp(pkg) ?: return@button toast("无法读取该应用的签名，不能关联。"))
                    }, 8)
                }
            }
        }

        fun notebookRender(search: EditText, list: LinearLayout, entries: List<Entry>, activity: VaultActivity) {
            val text = search.text.toString().trim()
            list.removeAllViews()
            with(activity) {
                // A note matches when its title, body or any task text contains the search text,
                // ignoring case.
                entries.map { it to it.note() }.filter { (_, note) ->
                    text.isEmpty() || (listOf(note.title, note.body) + note.tasks.map(NoteTask::text)).any { it.contains(text, true) }
                }.forEach { (item, note) ->
                    list.add(card().apply {
                        add(label(note.title.ifBlank { "无标题" }, 16, ink, true))
                        // Only the first line of the body is previewed.
                        if (note.body.isNotBlank()) add(label(note.body.lineSequence().first(), 13, muted).apply { maxLines = 1 }, 2)
                        if (note.tasks.isNotEmpty()) add(label("事项 ${note.tasks.count(NoteTask::done)}/${note.tasks.size} 完成", 12, green), 4)
                        setOnClickListener { noteDetail(item) }
                    }, 10)
                }
            }
        }

        /** Ticks one task and saves at once, on the note as it is stored now. */
        fun handleNoteClick(note: Note, position: Int, task: NoteTask, box: CheckBox, entry: Entry, activity: VaultActivity, view: View?) {
            val db = activity.vault ?: return activity.lock()
            // If the entry is no longer stored, the tick is dropped.
            val stored = db.items().firstOrNull { it.uuid == entry.uuid } ?: return
            val current = stored.note()
            // If the stored task at this position has different text, the list changed since the
            // page was drawn, and nothing is saved.
            if (current.tasks.getOrNull(position)?.text != task.text) return
            // Only this task's done flag changes; everything else comes from the stored note, so
            // unsaved edits on the page are not written.
            val tasks = current.tasks.toMutableList().also { it[position] = task.copy(done = box.isChecked) }
            activity.persist(db.store(current.copy(tasks = tasks).entry(stored), true)) {}
        }

        fun saveEntryFields(
            activity: VaultActivity, saved: () -> Unit, fields: LinkedHashMap<String, EditText>, type: Spinner,
            favourite: CheckBox, entry: Entry, others: List<Association>,
        ) {
            if (fields.getValue(TITLE).text.isBlank()) return activity.toast("请填写名称。")
            val db = activity.vault ?: return activity.lock()
            // Starts from the existing fields, so keys that are not on the form survive the save.
            val values = entry.fields.toMutableMap()
            fun put(key: String, secret: Boolean, text: String) {
                values[key] = if (secret) protectedValue(text) else EntryValue.Plain(text)
            }
            fields.forEach { (key, input) -> put(key, key in secrets, input.text.toString()) }
            // Extra fields keep their stored protection: a field that was encrypted is saved
            // protected again.
            others.forEach { put(it.key, entry.fields[it.key] is EntryValue.Encrypted, it.input.text.toString()) }
            put(CATEGORY, false, type.selectedItem as String)
            put(FAV, false, favourite.isChecked.toString())
            val item = entry.copy(fields = EntryFields(values))
            // Replaces when the UUID already exists and inserts otherwise.
            activity.persist(db.store(item, db.items().any { it.uuid == entry.uuid }), saved)
        }
    }
}

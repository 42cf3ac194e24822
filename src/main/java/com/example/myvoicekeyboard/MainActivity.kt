/*
 * Sender-side screen that turns the text field, key and shortcut buttons, touchpad, speech
 * recognition, dictionary and menu into PcLink commands for a receiver. connectDialog logs in on
 * the worker thread and stores the address and session; send() reads that pair on the UI thread
 * and queues the command on the single worker, so commands reach the receiver in the order the
 * user made them. Results come back through runOnUiThread to the status line. A LinkAuthException
 * clears the session, so later commands ask the user to connect again. Voice input mutes the
 * receiver's speaker while listening, and the dictionary lives as JSON in shared preferences and
 * is replaced by whatever the receiver returns on sync.
 */
package com.example.myvoicekeyboard

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * 보내는 쪽(스마트폰)의 시작 화면. 수신기(PC 또는 태블릿)를 찾아 로그인하고, 글자·키·단축키·
 * 터치패드·음성·사전·웹 주소를 PcLink 로 보낸다. 네트워크 작업은 모두 worker 스레드에서 한다.
 */
class MainActivity : AppCompatActivity() {
    /**
     * One thread runs the tasks one at a time in submission order, so a click cannot overtake an
     * earlier move. A slow login or update check delays every command queued after it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var address: String? = null
    /**
     * Cleared by send() on a LinkAuthException, which stops later sends at the "connect first"
     * check and makes speaker() do nothing.
     */
    @Volatile private var session: PcLink.Session? = null
    private lateinit var status: TextView
    private var recognizer: SpeechRecognizer? = null
    /**
     * Scroll movement in px not yet turned into whole wheel steps, carried between scroll() calls.
     */
    private var scrollX = 0f
    private var scrollY = 0f

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_main)
        // Set before any discover or login task can run on the worker.
        PcLink.deviceName = Build.MODEL ?: ""
        status = requireViewById(R.id.textStatus)

        requireViewById<Button>(R.id.buttonDiscover).setOnClickListener { discover() }
        requireViewById<Button>(R.id.buttonManual).setOnClickListener { connectDialog("", null) }

        val input = requireViewById<EditText>(R.id.editInput)
        // Only the IME Send action is handled. Returning false for other actions leaves them to
        // the default editor handling.
        input.setOnEditorActionListener { _, action, _ ->
            if (action != EditorInfo.IME_ACTION_SEND) return@setOnEditorActionListener false
            // Cleaned the same way as speech. In the tests, "음 그러니까 ＯＫ" arrives as "그러니까 OK".
            val text = SpeechFilter.clean(input.text.toString())
            if (text.isNotBlank()) {
                send("글자 전송: $text") { a, s -> PcLink.type(a, s, text) }
                // The lambda already captured text, so clearing the field here does not change
                // what is sent.
                input.text.clear()
            }
            true
        }
        requireViewById<Button>(R.id.keyBackspace).setOnClickListener { send("⌫") { a, s -> PcLink.backspace(a, s, 1) } }
        // Each button id maps to the key name sent to the receiver. The status shows "키: <name>"
        // once the command succeeds.
        mapOf(R.id.keyDelete to "delete", R.id.keyLeft to "left", R.id.keyRight to "right", R.id.keyUp to "up",
            R.id.keyDown to "down", R.id.keyEnter to "enter", R.id.keyPageUp to "pageup", R.id.keyPageDown to "pagedown")
            .forEach { (id, key) -> requireViewById<Button>(id).setOnClickListener { send("키: $key") { a, s -> PcLink.key(a, s, key) } } }
        requireViewById<Button>(R.id.buttonShortcut).setOnClickListener { send("Alt+←") { a, s -> PcLink.combo(a, s, listOf("alt"), "left") } }
        requireViewById<Button>(R.id.buttonShortcut2).setOnClickListener { send("Alt+→") { a, s -> PcLink.combo(a, s, listOf("alt"), "right") } }

        val pad = requireViewById<TouchpadView>(R.id.touchpad)
        // Each move event is rounded on its own, and no fraction is carried over. A move that
        // rounds to 0,0 is dropped by mouse().
        pad.onMove = { dx, dy -> mouse(dx.roundToInt(), dy.roundToInt(), 0, 0, null) }
        pad.onClick = { button -> mouse(0, 0, 0, 0, button) }
        pad.onScroll = { dx, dy -> scroll(dx, dy) }
        pad.onModeSwitch = { switchMode() }
        requireViewById<Button>(R.id.buttonMode).setOnClickListener { switchMode() }
        requireViewById<Button>(R.id.buttonLeftClick).setOnClickListener { mouse(0, 0, 0, 0, "left") }
        requireViewById<Button>(R.id.buttonDoubleClick).setOnClickListener { mouse(0, 0, 0, 0, "double") }
        requireViewById<Button>(R.id.buttonRightClick).setOnClickListener { mouse(0, 0, 0, 0, "right") }
        // Positive wheel values scroll up and negative values scroll down, three steps per press.
        requireViewById<Button>(R.id.buttonScrollUp).setOnClickListener { mouse(0, 0, 3, 0, null) }
        requireViewById<Button>(R.id.buttonScrollDown).setOnClickListener { mouse(0, 0, -3, 0, null) }

        requireViewById<Button>(R.id.buttonMic).setOnClickListener { listen() }
        requireViewById<Button>(R.id.buttonDict).setOnClickListener { dictionaryDialog() }
        requireViewById<Button>(R.id.buttonMenu).setOnClickListener { menu() }

        worker.execute { AppUpdate.check(this)?.let { runOnUiThread { AppUpdate.promptIfNeeded(this, it) } } }
    }

    override fun onDestroy() {
        recognizer?.destroy()
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Called from runOnUiThread blocks that can run after the activity is gone, so it returns
     * early once the activity is destroyed.
     */
    private fun show(message: String) {
        if (isDestroyed) return
        status.text = message
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** 연결되어 있으면 worker 에서 명령을 보내고 결과(또는 LinkException 의 메시지)를 보여 준다. */
    private fun send(what: String?, command: (String, PcLink.Session) -> Unit) {
        // Read once into locals, so the worker uses one consistent pair even if a new login
        // replaces them while the task waits.
        val a = address
        val s = session
        if (a == null || s == null) { show("먼저 수신기에 연결하세요"); return }
        worker.execute {
            // The result is the label on success, or an error message. A null label means a silent
            // success, such as a pointer move or the speaker toggle.
            val result = try {
                command(a, s); what
            } catch (e: LinkAuthException) {
                // Only the session is dropped; the address stays for the next login.
                session = null; e.message
            } catch (e: LinkException) {
                e.message
            } catch (e: Exception) {
                "연결 오류: ${e.message}"
            }
            // The status updates without a toast, so frequent results do not pile up toasts.
            if (result != null) runOnUiThread { if (!isDestroyed) status.text = result }
        }
    }

    private fun mouse(dx: Int, dy: Int, wheel: Int, hwheel: Int, click: String?) {
        // An event with no movement, wheel or click never reaches the network.
        if (dx == 0 && dy == 0 && wheel == 0 && hwheel == 0 && click == null) return
        // Clicks take precedence over scrolling for the label, and plain moves get no label. For
        // example, mouse(0,0,3,0,null) shows "스크롤", and mouse(5,0,0,0,null) shows nothing.
        send(if (click != null) "클릭: $click" else if (wheel != 0 || hwheel != 0) "스크롤" else null) { a, s ->
            PcLink.mouse(a, s, dx, dy, wheel, hwheel, click)
        }
    }

    /** 손가락 이동(px)을 모아 24dp 마다 휠 한 칸으로 보낸다. */
    private fun scroll(dx: Float, dy: Float) {
        // One wheel step per 24 dp of finger travel, so 48 px at density 2.0.
        val step = 24f * resources.displayMetrics.density
        scrollX += dx; scrollY += dy
        // toInt truncates toward zero, so both signs keep their remainder. With scrollY at 100 and
        // a step of 48, v is 2 and 4 px is kept; with -100, v is -2 and -4 px is kept.
        val h = (scrollX / step).toInt()
        val v = (scrollY / step).toInt()
        scrollX -= h * step; scrollY -= v * step
        // Vertical steps go out as wheel and horizontal steps, sign inverted, as hwheel. When both
        // are 0, mouse() returns early and the movement only accumulates.
        mouse(0, 0, v, -h, null)
    }

    /**
     * Decides the direction from the mouse panel's current visibility. The write and key panels
     * are always set opposite to it, and the button then names the mode it switches to.
     */
    private fun switchMode() {
        val mousePanel = requireViewById<View>(R.id.panelMouse)
        val toMouse = mousePanel.visibility != View.VISIBLE
        mousePanel.visibility = if (toMouse) View.VISIBLE else View.GONE
        val other = if (toMouse) View.GONE else View.VISIBLE
        requireViewById<View>(R.id.panelWrite).visibility = other
        requireViewById<View>(R.id.panelKeys).visibility = other
        requireViewById<Button>(R.id.buttonMode).text = if (toMouse) "글쓰기" else "마우스"
    }

    private fun discover() {
        show("수신기를 찾는 중…")
        // Discovery runs on the worker. Choosing a result opens the login dialog with "ip:port"
        // filled in and the receiver's name as the title.
        worker.execute {
            val found = PcLink.discover()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                if (found.isEmpty()) { show("수신기를 찾지 못했습니다. 주소를 입력하세요."); return@runOnUiThread }
                AlertDialog.Builder(this).setTitle("수신기 선택")
                    .setItems(found.map { "${it.name} (${it.ip}:${it.port})" }.toTypedArray()) { _, i ->
                        connectDialog("${found[i].ip}:${found[i].port}", found[i].name)
                    }.show()
            }
        }
    }

    private fun connectDialog(prefill: String, name: String?) {
        val view = layoutInflater.inflate(R.layout.dialog_connect, null)
        val addressField = view.requireViewById<EditText>(R.id.dialogAddress)
        val idField = view.requireViewById<EditText>(R.id.dialogId)
        val passwordField = view.requireViewById<EditText>(R.id.dialogPassword)
        addressField.setText(prefill)
        // The positive button gets a null listener here and a real one after show(). That way an
        // incomplete form does not dismiss the dialog, and getButton only returns the button once
        // the dialog is shown.
        val dialog = AlertDialog.Builder(this).setTitle(name ?: "수신기 연결").setView(view)
            .setPositiveButton("연결", null).setNegativeButton("취소", null).show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val a = addressField.text.toString().trim()
            val id = idField.text.toString().trim()
            // The password is not trimmed, unlike the address and id.
            val password = passwordField.text.toString()
            if (a.isEmpty() || id.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "주소, 아이디, 비밀번호를 모두 입력하세요.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            dialog.dismiss()
            show("연결 중…")
            worker.execute {
                val result = try {
                    // Address and session are stored only when login returns. On a LinkException,
                    // result holds the message, and null means success.
                    val s = PcLink.login(a, id, password)
                    address = a; session = s
                    null
                } catch (e: LinkException) {
                    e.message
                }
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    if (result != null) { show(result); return@runOnUiThread }
                    // Uses the discovered name if there is one, otherwise the typed address.
                    requireViewById<TextView>(R.id.textPcName).text = name ?: a
                    requireViewById<TextView>(R.id.textPcState).text =
                        if (PcLink.receiverIsTablet) "태블릿에 연결됨 ($a)" else "PC에 연결됨 ($a)"
                    show(if (PcLink.receiverIsTablet) "태블릿이 응답했습니다. 태블릿의 입력칸에 글자가 들어갑니다." else "연결되었습니다")
                }
            }
        }
    }

    // ── 음성 입력 ──
    private fun listen() {
        // Without permission it only asks for it. onRequestPermissionsResult calls listen() again
        // once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO)
            return
        }
        // One recognizer is created and reused, and it is destroyed in onDestroy. The listener is
        // replaced on every call.
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also { recognizer = it }
        r.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                // The speaker is unmuted on both results and errors, whether or not anything is
                // sent.
                speaker(false)
                // Only the first hypothesis is used. A missing bundle or list becomes empty text.
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                when {
                    text.isBlank() -> show("음성을 알아듣지 못했습니다")
                    // The chatter check runs on the raw text, before cleaning. In the tests,
                    // "여보세요, 네" is only reported, while "음 오늘 회의 자료" is typed as "오늘 회의 자료".
                    SpeechFilter.isChatter(text) -> show("잡담으로 보고 보내지 않았습니다: $text")
                    else -> SpeechFilter.clean(text).let { clean -> send("음성 전송: $clean") { a, s -> PcLink.type(a, s, clean) } }
                }
            }
            override fun onError(error: Int) { speaker(false); show("음성 인식 오류 ($error)") }
            override fun onReadyForSpeech(params: Bundle?) { status.text = "듣는 중…" }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Muting is queued before listening starts, so it reaches the receiver ahead of any typed
        // result.
        speaker(true)
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR"))
    }

    /** 듣는 동안 PC 스피커를 끈다. 연결되지 않았으면 아무것도 하지 않는다. */
    private fun speaker(mute: Boolean) {
        // Sends mute with SPEAKER_HOLD_MS and unmute with 0, with a null label so success stays
        // silent. The session check avoids the "connect first" message when no receiver is
        // connected.
        if (session != null) send(null) { a, s -> PcLink.speaker(a, s, mute, if (mute) SPEAKER_HOLD_MS else 0L) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so only the first result is checked.
        if (requestCode == REQUEST_AUDIO && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) listen()
        else if (requestCode == REQUEST_AUDIO) show("마이크 권한이 필요합니다")
    }

    // ── 사전 ──
    private fun dictionary(): JSONArray =
        runCatching { JSONArray(getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_DICT, "[]")) }.getOrDefault(JSONArray())

    /**
     * Shows the stored entries and two fields. Adding removes any entry with the same trimmed
     * "from" and appends the new one with a millisecond timestamp. For example, adding 회의→미팅
     * replaces an older 회의 entry, and the new one goes to the end.
     */
    private fun dictionaryDialog() {
        val dict = dictionary()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        val from = EditText(this).apply { hint = "들린 말"; setSingleLine() }
        val to = EditText(this).apply { hint = "바꿀 말"; setSingleLine() }
        root.addView(from); root.addView(to)
        // optString gives an empty string for a missing key, so malformed entries still list.
        val list = (0 until dict.length()).map { dict.getJSONObject(it) }
            .joinToString("\n") { "${it.optString("from")} → ${it.optString("to")}" }
        AlertDialog.Builder(this).setTitle("사전").setMessage(list.ifEmpty { "항목 없음" }).setView(root)
            .setPositiveButton("추가 후 동기화") { _, _ ->
                val f = from.text.toString().trim()
                if (f.isEmpty()) { show("들린 말을 입력하세요"); return@setPositiveButton }
                val entries = JSONArray()
                for (i in 0 until dict.length()) dict.getJSONObject(i).let { if (it.optString("from") != f) entries.put(it) }
                entries.put(JSONObject().put("from", f).put("to", to.text.toString().trim()).put("ts", System.currentTimeMillis()))
                // Saved locally before syncing, so the new entry is kept even if the sync fails.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_DICT, entries.toString()).apply()
                syncDictionary(entries)
            }
            .setNeutralButton("동기화") { _, _ -> syncDictionary(dict) }
            .setNegativeButton("닫기", null).show()
    }

    /**
     * The receiver's returned array replaces the local copy, so entries only the receiver had are
     * kept too. In the tests, sending one entry comes back as two. If the sync throws, the local
     * copy is left as it was.
     */
    private fun syncDictionary(entries: JSONArray) {
        send(null) { a, s ->
            val back = PcLink.syncDict(a, s, entries)
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_DICT, back.toString()).apply()
            runOnUiThread { if (!isDestroyed) show("사전 동기화 완료: ${back.length()}개") }
        }
    }

    // ── 메뉴 ──
    private fun menu() {
        // The item order decides the action: 0 opens tablet receiver settings, 1 opens a URL on
        // the PC, and anything else checks for updates.
        AlertDialog.Builder(this).setTitle("메뉴")
            .setItems(arrayOf("태블릿 수신 설정", "PC에서 웹 주소 열기", "업데이트 확인")) { _, i ->
                when (i) {
                    0 -> startActivity(Intent(this, TabletReceiverActivity::class.java))
                    1 -> openUrlDialog()
                    else -> checkUpdate()
                }
            }.show()
    }

    private fun openUrlDialog() {
        val field = EditText(this).apply { hint = "https://"; setSingleLine() }
        AlertDialog.Builder(this).setTitle("PC에서 웹 주소 열기").setView(field)
            .setPositiveButton("열기") { _, _ ->
                val url = field.text.toString().trim()
                // The URL is only trimmed and checked for emptiness here.
                if (url.isEmpty()) show("주소를 입력하세요") else send("웹 주소 열기: $url") { a, s -> PcLink.open(a, s, url) }
            }.setNegativeButton("취소", null).show()
    }

    /**
     * Checks on demand. ignoreSkip = true still offers a version the user skipped at start.
     * "Latest version" is shown only when the info is neither an available update nor blocked.
     */
    private fun checkUpdate() {
        show("업데이트 확인 중…")
        worker.execute {
            val info = AppUpdate.check(this)
            runOnUiThread {
                when {
                    isDestroyed -> Unit
                    info == null -> show("업데이트 정보를 가져오지 못했습니다")
                    !info.updateAvailable && !info.blocked -> show("최신 버전입니다")
                    else -> AppUpdate.promptIfNeeded(this, info, ignoreSkip = true)
                }
            }
        }
    }

    /**
     * PREFS and KEY_DICT name the shared-preferences file and key that hold the dictionary JSON.
     * REQUEST_AUDIO pairs the permission request with its result.
     */
    companion object {
        private const val PREFS = "settings"
        private const val KEY_DICT = "dictionary"
        private const val REQUEST_AUDIO = 1
        private const val SPEAKER_HOLD_MS = 15_000L
    }
}

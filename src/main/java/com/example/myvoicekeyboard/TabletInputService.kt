/*
 * Runs an input method that, once enabled and given a key in the "tablet_receiver" preferences,
 * starts a TabletServer and turns the requests it passes back into edits on whichever text field
 * has focus. restart builds a TabletProtocol whose callbacks read credentials and route requests
 * to command. command handles dictionary merges on the calling thread, but posts typing, deletion
 * and key events to the main thread and waits briefly for the result. The epoch counter and the
 * hasEditor flag let a queued edit refuse to run after the focused field changes. A heartbeat
 * passes AppUpdate.check to a single background thread every fifteen minutes.
 */
package com.example.myvoicekeyboard

import android.content.Context
import android.content.SharedPreferences
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Input method that applies commands received over the network to the tablet's focused text field. */
class TabletInputService : InputMethodService() {

    private val main = Handler(Looper.getMainLooper())
    private val inventory = Executors.newSingleThreadExecutor()
    private var server: TabletServer? = null
    /**
     * True only between an onStartInput with a non-null EditorInfo and the next onFinishInput or
     * onDestroy.
     */
    @Volatile private var hasEditor = false
    /**
     * Bumped on every input start, finish and destroy. command captures it before posting, so any
     * session change in between makes the queued edit fail.
     */
    @Volatile private var epoch = 0

    private val heartbeat = object : Runnable {
        override fun run() {
            if (!inventory.isShutdown) inventory.execute { AppUpdate.check(this@TabletInputService) }
            // Reposts itself, so the check repeats until onDestroy removes it. The isShutdown
            // guard keeps a stray run from submitting to the stopped executor.
            main.postDelayed(this, 15 * 60_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Lets restartIfActive reach the live service without keeping it from being collected.
        instance = WeakReference(this)
        restart()
        main.post(heartbeat)  // 입력기로 생성됐을 때 즉시 1회
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting); epoch++
        hasEditor = attribute != null
    }

    override fun onFinishInput() {
        hasEditor = false
        epoch++
        super.onFinishInput()
    }

    override fun onDestroy() {
        hasEditor = false
        epoch++
        main.removeCallbacks(heartbeat)
        inventory.shutdownNow()
        server?.close()
        instance.clear()
        status = "태블릿 수신 입력기를 선택해 주세요"
        super.onDestroy()
    }

    internal fun restart() {
        // Closes any earlier server first. The early returns below then leave server null, with
        // status saying why.
        server?.close(); server = null
        val prefs = getSharedPreferences("tablet_receiver", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("enabled", false)) { status = "수신 꺼짐"; return }
        if (prefs.getString("key", "").isNullOrBlank()) { status = "수신 아이디/비밀번호를 저장해 주세요"; return }
        // The credentials lambda rereads prefs on every call, so a changed id, salt or key applies
        // without a restart. It yields null once the key is emptied or receiving is disabled.
        val protocol = TabletProtocol(
            credentials = { credentials(prefs) },
            command = { path, body -> command(path, body) },
        )
        try {
            // If start throws, the assignment never happens, so server stays null.
            server = TabletServer(protocol, "📱 태블릿 · ${Build.MODEL}").also { it.start(); status = "수신 준비됨 · 포트 8765" }
        } catch (_: Exception) {
            status = "수신 포트를 열지 못했습니다. 다른 수신 앱을 종료하고 다시 시도하세요"
        }
    }

    private fun credentials(prefs: SharedPreferences): TabletProtocol.Credentials? {
        val key = prefs.getString("key", "").orEmpty()
        return if (key.isEmpty() || !prefs.getBoolean("enabled", false)) null
        else TabletProtocol.Credentials(
            prefs.getString("id", "").orEmpty(),
            prefs.getString("salt", "").orEmpty(), 60_000, PcLink.hexToBytes(key)
        )
    }

    internal fun command(path: String, body: JSONObject): TabletProtocol.Reply {
        if (path == "/speaker")
            return TabletProtocol.json(JSONObject().put("ok", true).put("supported", false))
        if (path == "/dict") {
            val sp = getSharedPreferences("tablet_receiver", Context.MODE_PRIVATE)
            // Stored JSON that does not parse falls back to an empty array, and the merge then
            // overwrites it.
            val old = runCatching { JSONArray(sp.getString("dictionary", "[]")) }.getOrDefault(JSONArray())
            // 기존 사전과 받은 항목을 병합한다: from 별로 ts 가 가장 최신인 항목만 남긴다.
            val merged = LinkedHashMap<String, JSONObject>()
            // Stored entries go in first and a later entry replaces one only with a strictly
            // greater ts. A stored {from:"a",ts:5} survives an incoming ts 5 but is replaced by ts
            // 6. A missing ts reads as 0, which still beats the -1 default.
            listOf(old, body.optJSONArray("entries") ?: JSONArray()).forEach { arr ->
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { r ->
                    val key = r.optString("from")
                    // Skips entries with a blank "from", or with a "from" or "to" longer than 200
                    // characters.
                    if (key.isBlank() || key.length > 200 || r.optString("to").length > 200) return@let
                    val ts = r.optLong("ts")
                    if (ts > (merged[key]?.optLong("ts") ?: -1L)) merged[key] = r
                }
            }
            // The limit covers stored and new entries together. When it is exceeded, nothing is
            // saved.
            if (merged.size > 1_000) return TabletProtocol.error(400, "태블릿 사전은 1000개까지 지원합니다")
            val arr = JSONArray(merged.values.toList())
            sp.edit().putString("dictionary", arr.toString()).apply()
            return TabletProtocol.json(JSONObject().put("entries", arr))
        }
        if (path !in listOf("/type", "/key", "/backspace"))
            return TabletProtocol.error(422, "태블릿에서는 글자·삭제·방향키·Enter만 지원합니다")
        val start = epoch
        // The task checks this deadline when it runs, so a main thread busy for more than 1.5 s
        // gets a refusal instead of a late edit. get waits 1.6 s, which lets that refusal arrive.
        val deadline = SystemClock.uptimeMillis() + 1_500
        val task = FutureTask {
            // Also refuses when the focused field belongs to this app's own package.
            if (!hasEditor || epoch != start || currentInputEditorInfo?.packageName == packageName ||
                SystemClock.uptimeMillis() > deadline)
                return@FutureTask TabletProtocol.error(409, "태블릿에서 입력할 칸을 먼저 누르세요")
            val ic = currentInputConnection
                ?: return@FutureTask TabletProtocol.error(409, "입력할 칸이 없습니다")
            val handled = when (path) {
                "/type" -> {
                    val text = body.optString("text")
                    if (text.length > 8_000) {
                        return@FutureTask TabletProtocol.error(400, "한 번에 8000자까지 입력할 수 있습니다")
                    }
                    val half = TypingText.halfWidth(text)
                    // newCursorPosition 1 leaves the cursor after the committed text.
                    ic.commitText(half, 1)
                }
                "/backspace" -> ic.deleteSurroundingTextInCodePoints(body.optInt("count", 1).coerceIn(1, 100), 0)
                else -> when (body.optString("key")) {
                    "enter" -> {
                        val info = currentInputEditorInfo
                        // Masks imeOptions down to its action bits.
                        val action = (info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION
                        // Perform the field's editor action only if it has one and does not ask
                        // Enter to stay a newline; otherwise insert a newline.
                        val performable = action in listOf(
                            EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH,
                            EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_NEXT,
                            EditorInfo.IME_ACTION_DONE,
                        ) && info?.imeOptions?.and(EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0
                        if (performable) ic.performEditorAction(action) else ic.commitText("\n", 1)
                    }
                    "left", "right", "up", "down" -> {
                        val code = when (body.optString("key")) {
                            "up" -> KeyEvent.KEYCODE_DPAD_UP
                            "left" -> KeyEvent.KEYCODE_DPAD_LEFT
                            "right" -> KeyEvent.KEYCODE_DPAD_RIGHT
                            else -> KeyEvent.KEYCODE_DPAD_DOWN
                        }
                        // Up is sent only if down was accepted. If either send fails, handled is
                        // false.
                        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) &&
                            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                    }
                    "delete" -> ic.deleteSurroundingTextInCodePoints(0, 1)
                    "backspace" -> ic.deleteSurroundingTextInCodePoints(1, 0)
                    else -> false
                }
            }
            if (handled) TabletProtocol.json() else TabletProtocol.error(422, "이 입력창에서 해당 입력을 처리하지 못했습니다")
        }
        main.post(task)
        try {
            return task.get(1_600, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            // On timeout or interruption, the queued task is cancelled and unposted, so it cannot
            // type after the caller has its error.
            task.cancel(false)
            main.removeCallbacks(task)
            return TabletProtocol.error(409, "입력창이 변경되었거나 응답하지 않습니다")
        }
    }

    /**
     * Never fullscreen and no input view, so no on-screen keyboard is drawn.
     */
    override fun onEvaluateFullscreenMode() = false
    override fun onEvaluateInputViewShown() = false

    companion object {
        /**
         * Written by restart and onDestroy to describe the receiver's current state.
         */
        @Volatile var status = "태블릿 수신 입력기를 선택해 주세요"
        private var instance = WeakReference<TabletInputService?>(null)
        /**
         * Runs restart on the main looper, and does nothing when no service instance is alive.
         */
        fun restartIfActive() { instance.get()?.let { Handler(Looper.getMainLooper()).post { it.restart() } } }
    }
}

/*
 * Runs MainActivity under Robolectric against a real TabletServer on localhost, whose handler
 * queues every command it accepts into got. Tests click views and fill dialogs, then poll with
 * until(), which keeps idling the main looper. They poll because commands pass through the
 * activity's worker thread and a socket, and results come back through posted UI tasks. next()
 * takes the receiver's commands in arrival order. The scenarios cover manual login, text, keys and
 * shortcuts, the touchpad and mode switch, voice with speaker muting, the menu and dictionary
 * sync, and the update flow through DeviceConsole and UpdateServerStandIn.
 */
package com.example.myvoicekeyboard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.myvoicekeyboard.stubs.DeviceConsole
import com.example.myvoicekeyboard.stubs.UpdateServerStandIn
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val salt = "0f1e2d3c4b5a69788796a5b4c3d2e1f0"
    private val key = PcLink.pbkdf2Sha256("secret123".toByteArray(), PcLink.hexToBytes(salt), 10_000)
    private val got = LinkedBlockingQueue<Pair<String, JSONObject>>()
    /**
     * The /dict reply appends 폰→휴대폰 to whatever was sent, so a sync returns one entry more than it
     * sent.
     */
    private val receiver = TabletServer(TabletProtocol({ TabletProtocol.Credentials("me", salt, 10_000, key) }) { path, body ->
        got.put(path to body)
        if (path != "/dict") TabletProtocol.json()
        else TabletProtocol.json(JSONObject().put("entries", body.getJSONArray("entries").put(JSONObject().put("from", "폰").put("to", "휴대폰").put("ts", 1))))
    }, "desk")
    private lateinit var activity: MainActivity

    @Before
    fun startReceiver() = receiver.start()

    @After
    fun stopReceiver() {
        receiver.close()
        // Resets the update URL property, so the next activity's start-up check does not reach a
        // server left over from this test.
        System.setProperty("mvk.updateUrl", "http://127.0.0.1:1")
    }

    /**
     * Runs the main-looper tasks already queued, such as runOnUiThread callbacks from the worker.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to 10 s, idling the looper and sleeping 10 ms between checks, and fails with
     * the description on timeout.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            idle(); Thread.sleep(10)
        }
    }

    private fun next(): Pair<String, JSONObject> {
        var item: Pair<String, JSONObject>? = null
        // poll() does not block. The loop keeps the looper running while the worker and server
        // deliver the command.
        until("a command at the receiver") { got.poll().also { item = it } != null }
        return item!!
    }

    private fun open() { activity = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun click(id: Int) { activity.requireViewById<View>(id).performClick(); idle() }
    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * Searches every descendant view of the dialog for a TextView with exactly this text.
     */
    private fun shows(d: android.app.Dialog, text: String) = views(d.window!!.decorView).any { it is TextView && it.text.toString() == text }
    private fun offersUpdate(d: android.app.Dialog) = shows(d, "업데이트가 있습니다")
    private fun dialogFields() = views(dialog().window!!.decorView).filterIsInstance<EditText>()
    /**
     * Clicks list position i of the latest dialog, which is how the menu and discovery choices are
     * picked.
     */
    private fun item(i: Int) { dialog().listView.performItemClick(null, i, 0); idle() }
    private fun press(which: Int) { dialog().getButton(which).performClick(); idle() }

    private fun connect(password: String = "secret123") {
        click(R.id.buttonManual)
        val fields = dialogFields()
        // Relies on the dialog's EditText order: address, id, password.
        fields[0].setText("127.0.0.1"); fields[1].setText("me"); fields[2].setText(password)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    private fun openConnected() {
        open()
        connect()
        // textPcState is only set after a successful login, so any text there means connected.
        until("the connection") { text(R.id.textPcState).isNotEmpty() }
    }

    @Test
    fun connectsByHandAndSendsTextKeysAndShortcuts() {
        open()
        click(R.id.keyEnter)
        // Before any login, send() stops at the missing address or session.
        assertEquals("먼저 수신기에 연결하세요", text(R.id.textStatus))
        click(R.id.buttonManual)
        // With empty fields, only the toast appears and the dialog stays open.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("주소, 아이디, 비밀번호를 모두 입력하세요.", ShadowToast.getTextOfLatestToast())
        connect("wrongpass")
        until("the login refusal") { text(R.id.textStatus) == "아이디 또는 비밀번호가 틀렸습니다" }
        connect()
        until("the connection") { text(R.id.textPcState) == "태블릿에 연결됨 (127.0.0.1)" }

        activity.requireViewById<EditText>(R.id.editInput).apply { setText("음 그러니까 ＯＫ") }.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // The filler 음 is dropped and the full-width letters are narrowed before sending.
        assertEquals("그러니까 OK", next().second.getString("text"))
        click(R.id.keyBackspace)
        assertEquals("/backspace" to 1, next().let { it.first to it.second.getInt("count") })
        click(R.id.keyPageDown)
        assertEquals("/key" to "pagedown", next().let { it.first to it.second.getString("key") })
        click(R.id.buttonShortcut2)
        assertEquals("/combo" to """["alt"] right""", next().let { it.first to "${it.second.getJSONArray("mods")} ${it.second.getString("key")}" })
        // The label appears only after the worker has finished the command.
        until("the shortcut shown") { text(R.id.textStatus) == "Alt+→" }
    }

    @Test
    fun touchpadMovesClicksAndSwitchesPanels() {
        openConnected()
        // Gives the pad a size, so the touches at y = 300 fall inside it.
        val pad = activity.requireViewById<TouchpadView>(R.id.touchpad).apply { layout(0, 0, 1000, 600) }
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = pad.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, 300f, 0))
        // A 40 px drag to the right becomes one move with positive dx and no click. A touch
        // without movement then becomes a left click.
        touch(MotionEvent.ACTION_DOWN, 20f); touch(MotionEvent.ACTION_MOVE, 60f); touch(MotionEvent.ACTION_UP, 60f)
        val move = next().second
        assertTrue(move.getInt("dx") > 0 && move.getInt("dy") == 0 && !move.has("click"))
        touch(MotionEvent.ACTION_DOWN, 20f); touch(MotionEvent.ACTION_UP, 20f)
        assertEquals("left", next().second.getString("click"))

        click(R.id.buttonMode)
        assertEquals(View.VISIBLE to View.GONE, activity.requireViewById<View>(R.id.panelMouse).visibility to activity.requireViewById<View>(R.id.panelWrite).visibility)
        // Holding for 900 ms of looper time triggers the pad's mode switch, which flips the panels
        // back.
        touch(MotionEvent.ACTION_DOWN, 20f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        touch(MotionEvent.ACTION_UP, 20f)
        assertEquals(View.GONE to View.VISIBLE, activity.requireViewById<View>(R.id.panelMouse).visibility to activity.requireViewById<View>(R.id.panelWrite).visibility)
    }

    @Test
    fun voiceMutesSpeakerSkipsChatterAndTypesCleanedSpeech() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openConnected()
        fun say(phrase: String) {
            click(R.id.buttonMic)
            val mute = next()
            // The mic button first sends mute with a 15,000 ms hold, before recognition starts.
            assertEquals(listOf("/speaker", true, 15_000L), listOf(mute.first, mute.second.getBoolean("mute"), mute.second.getLong("hold_ms")))
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) })
            // Unmute follows every result, even one that is not sent.
            assertEquals("/speaker" to false, next().let { it.first to it.second.getBoolean("mute") })
        }
        say("여보세요, 네")
        // The next say() expects /speaker first, which also proves the chatter produced no /type.
        assertEquals("잡담으로 보고 보내지 않았습니다: 여보세요, 네", text(R.id.textStatus))
        say("음 오늘 회의 자료")
        assertEquals("/type" to "오늘 회의 자료", next().let { it.first to it.second.getString("text") })
    }

    @Test
    fun menuOpensUrlOnPcAndDictionaryKeepsSyncedEntries() {
        openConnected()
        // Item 1 asks for a URL, and item 0 starts TabletReceiverActivity.
        click(R.id.buttonMenu); item(1)
        dialogFields()[0].setText("https://example.org")
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("/open" to "https://example.org", next().let { it.first to it.second.getString("url") })
        click(R.id.buttonMenu); item(0)
        assertEquals(TabletReceiverActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        click(R.id.buttonDict)
        dialogFields().let { it[0].setText("회의"); it[1].setText("미팅") }
        press(AlertDialog.BUTTON_POSITIVE)
        // The dictionary starts empty, so the new entry is the only one sent.
        val sent = next().second.getJSONArray("entries")
        assertEquals("회의→미팅", sent.getJSONObject(0).let { "${it.getString("from")}→${it.getString("to")}" })
        // Two entries: the one sent plus the one the receiver appended. The local copy is replaced
        // by the receiver's order.
        until("the synced dictionary") { ShadowToast.showedToast("사전 동기화 완료: 2개") }
        val kept = JSONArray(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("dictionary", "[]"))
        assertEquals(listOf("회의", "폰"), (0 until kept.length()).map { kept.getJSONObject(it).getString("from") })
    }

    @Test
    @Config(shadows = [DeviceConsole.InstallerSession::class])
    fun updateIsOfferedAtStartUntilItsVersionIsSkippedAndItsDownloadIsChecked() {
        // 2048 zero bytes do not form a valid package, so the precheck below reports a damaged
        // file.
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(2048)); deleteOnExit() }
        UpdateServerStandIn("1.1", apk, 0).start().use { updates ->
            System.setProperty("mvk.updateUrl", "http://127.0.0.1:${updates.port}")
            open()
            until("the update dialog") { ShadowDialog.getLatestDialog()?.let { offersUpdate(it) } == true }
            // The neutral button stores the offered version under updateSkipVersion.
            press(AlertDialog.BUTTON_NEUTRAL)
            assertEquals("1.1", activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("updateSkipVersion", null))

            // The reopened activity's start-up check now respects the skip. Only the menu's check,
            // which ignores it, shows an update dialog, hence a count of 1.
            ShadowDialog.reset()
            open()
            click(R.id.buttonMenu); item(2)
            until("the update dialog on request") { ShadowDialog.getLatestDialog()?.let { offersUpdate(it) } == true }
            assertEquals(1, ShadowDialog.getShownDialogs().count { offersUpdate(it) })

            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            // Accepting the offer starts the download.
            press(AlertDialog.BUTTON_POSITIVE)
            DeviceConsole.finishDownloads(0)
            until("the precheck") { shows(dialog(), "받은 파일이 손상되었습니다. 다시 받아 주세요.") }

            // This app's own package passes the precheck; the installer then finds it can't run here.
            File("target/resources.ap_").copyTo(apk, overwrite = true)
            press(AlertDialog.BUTTON_POSITIVE)
            click(R.id.buttonMenu); item(2)
            until("the update dialog again") { ShadowDialog.getLatestDialog()?.let { offersUpdate(it) } == true }
            press(AlertDialog.BUTTON_POSITIVE)
            DeviceConsole.finishDownloads(1)
            val app = RuntimeEnvironment.getApplication()
            // Waits for an activity started on the application, then delivers an INSTALL_RESULT
            // broadcast with an incompatible status. The app must show the matching message for
            // it.
            until("the installer's confirm screen") { shadowOf(app).nextStartedActivity != null }
            app.sendBroadcast(Intent("com.example.myvoicekeyboard.INSTALL_RESULT").setPackage(app.packageName)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE))
            until("the install failure") { shows(dialog(), "이 기기와 호환되지 않는 설치 파일입니다 (Android 버전 또는 CPU 종류).") }
        }
    }
}

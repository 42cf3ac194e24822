/*
 * Runs TabletInputService under Robolectric with a receiver already set up in its preferences,
 * then checks it from outside: through PcLink over loopback after a login, or through command()
 * directly. The setup stores id "tab", a salt and the key derived from "tabletpass1", so each
 * login must match that stored key. Every PcLink call goes through link(), which keeps the main
 * looper running while the call waits.
 */
package com.example.myvoicekeyboard

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.example.myvoicekeyboard.stubs.DeviceConsole
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TabletInputServiceTest {
    private lateinit var controller: ServiceController<TabletInputService>
    private val service get() = controller.get()

    @Before
    fun enableReceiver() {
        val salt = "a1b2c3d4e5f60718293a4b5c6d7e8f90"
        // The key is stored as lowercase hex, two digits per byte of the 60,000-round
        // PBKDF2-SHA256 output. The receiver screen's test checks the same form.
        val key = PcLink.pbkdf2Sha256("tabletpass1".toByteArray(), PcLink.hexToBytes(salt), 60_000).joinToString("") { "%02x".format(it) }
        // commit() writes at once, so the settings are in place before create() builds the
        // service.
        RuntimeEnvironment.getApplication().getSharedPreferences("tablet_receiver", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", true).putString("id", "tab").putString("salt", salt).putString("key", key).commit()
        controller = Robolectric.buildService(TabletInputService::class.java).create()
    }

    @After
    fun stop() { controller.destroy() }

    /** Runs a PcLink call off the main thread while the main looper carries out the service's edits. */
    private fun <T> link(call: () -> T): T {
        val task = FutureTask(call)
        Thread(task).start()
        // Blocking on task.get() instead would leave the main looper idle, and main-thread work
        // the call waits for would never run; polling every 5 ms keeps it moving.
        while (!task.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // Unwrapping lets a LinkException thrown on the worker reach message() as itself.
        try { return task.get() } catch (e: ExecutionException) { throw e.cause!! }
    }

    /**
     * Gives "" when the call succeeds and the LinkException's message when it is refused; any
     * other exception still propagates.
     */
    private fun message(call: () -> Unit) = try { link(call); "" } catch (e: LinkException) { e.message }

    private fun entry(from: String, to: String, ts: Long) = JSONObject().put("from", from).put("to", to).put("ts", ts)

    @Test
    fun phoneTypesIntoTheFocusedField() {
        val field = DeviceConsole.otherAppField()
        DeviceConsole.bindField(service, field, "com.example.notes")
        val s = link { PcLink.login("127.0.0.1", "tab", "tabletpass1") }
        link { PcLink.type("127.0.0.1", s, "태블릿 ＡＢＣ 입력"); PcLink.backspace("127.0.0.1", s, 1); PcLink.key("127.0.0.1", s, "left"); PcLink.key("127.0.0.1", s, "enter") }
        // Trace: the full-width ABC is typed as plain ABC, one backspace removes 력, left puts the
        // cursor before 입, and enter inserts the newline there.
        assertEquals("태블릿 ABC \n입", field.text.toString())
        assertEquals("이 입력창에서 해당 입력을 처리하지 못했습니다", message { PcLink.key("127.0.0.1", s, "pageup") })
        assertEquals("태블릿에서는 글자·삭제·방향키·Enter만 지원합니다", message { PcLink.combo("127.0.0.1", s, listOf("alt"), "left") })
        link { PcLink.speaker("127.0.0.1", s, true, 15_000) }

        // With the service's own package the field counts as not bound, and the same holds after
        // onFinishInput; the unchanged text shows that neither call reached it.
        DeviceConsole.bindField(service, field, service.packageName)
        assertEquals("태블릿에서 입력할 칸을 먼저 누르세요", message { PcLink.type("127.0.0.1", s, "x") })
        service.onFinishInput()
        assertEquals("태블릿에서 입력할 칸을 먼저 누르세요", message { PcLink.type("127.0.0.1", s, "x") })
        assertEquals("태블릿 ABC \n입", field.text.toString())
    }

    @Test
    fun restartBindsItsPortAgainAtOnce() {
        // Every one of fifty restarts must report port 8765 ready as soon as restart() returns.
        repeat(50) { service.restart(); assertEquals("수신 준비됨 · 포트 8765", TabletInputService.status) }
    }

    @Test
    fun dictionaryMergesByNewestTimestampPerWord() {
        val s = link { PcLink.login("127.0.0.1", "tab", "tabletpass1") }
        link { PcLink.syncDict("127.0.0.1", s, JSONArray().put(entry("회의", "미팅", 5)).put(entry("카톡", "카카오톡", 5))) }
        val back = link {
            PcLink.syncDict("127.0.0.1", s, JSONArray().put(entry("회의", "회의실", 5)).put(entry("카톡", "메신저", 6))
                .put(entry(" ", "빈칸", 9)).put(entry("긴말", "x".repeat(201), 9)))
        }
        // Trace: 회의 arrives again with the same ts 5 and keeps 미팅, 카톡 with ts 6 replaces 카카오톡, and
        // the blank word and the 201-character target are both dropped.
        val words = (0 until back.length()).associate { back.getJSONObject(it).let { e -> e.getString("from") to e.getString("to") } }
        assertEquals(mapOf("회의" to "미팅", "카톡" to "메신저"), words)
        val saved = service.getSharedPreferences("tablet_receiver", Context.MODE_PRIVATE).getString("dictionary", "")
        // The saved preference string equals the reply, so the reply is the whole stored
        // dictionary.
        assertEquals(back.toString(), saved)
    }

    @Test
    fun dictionaryOverThousandEntriesIsRefusedAndNotSaved() {
        service.command("/dict", JSONObject().put("entries", JSONArray().put(entry("회의", "미팅", 1))))
        val many = JSONArray().apply { repeat(1000) { put(entry("w$it", "v", 1)) } }
        // Together with the one saved word the total would be 1001, one over the limit the error
        // names, so the whole batch is refused.
        val reply = service.command("/dict", JSONObject().put("entries", many))
        assertEquals(400 to "태블릿 사전은 1000개까지 지원합니다", reply.code to JSONObject(reply.body).getString("error"))
        val saved = JSONArray(service.getSharedPreferences("tablet_receiver", Context.MODE_PRIVATE).getString("dictionary", "[]"))
        assertEquals(1, saved.length())
    }
}

/*
 * Stand-in for the Android device (not part of the app): runs the app under Robolectric on this
 * machine and lets a user drive its screen from the terminal. "phone" starts MainActivity;
 * "tablet" starts TabletReceiverActivity and TabletInputService bound to a text field of another
 * app, whose content is printed after each command. It also does the device's part in self-update:
 * DownloadManager fetches each enqueued request into its destination and reports it complete, and the
 * package installer answers committed sessions. Type "help" for the commands.
 */
package com.example.myvoicekeyboard.stubs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.example.myvoicekeyboard.MainActivity
import com.example.myvoicekeyboard.TabletInputService
import com.example.myvoicekeyboard.TabletReceiverActivity
import com.example.myvoicekeyboard.TouchpadView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceConsole.InstallerSession::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceConsole {
    private val screens = ArrayDeque<ActivityController<out Activity>>()
    private val activity get() = screens.last().get()
    private var downloads = 0L
    private var field: EditText? = null
    private var lastToast: CharSequence? = null
    private var lastField = ""

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The microphone permission is granted up front here; on a device the user grants it when
        // the app asks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        if (System.getProperty("mvk.side") == "tablet") {
            field = otherAppField()
            bindField(Robolectric.setupService(TabletInputService::class.java), field!!, "com.example.notes")
            open(Robolectric.buildActivity(TabletReceiverActivity::class.java))
        } else {
            open(Robolectric.buildActivity(MainActivity::class.java))
        }
        val lines = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }.apply { isDaemon = true }.start()
        settle(1500); show()
        while (true) {
            val line = lines.poll(20, TimeUnit.MILLISECONDS)
            if (line == null) { idle(); continue }
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            try {
                // On a device these reach the app through its screen and system services. Here
                // "say" calls only the recognizer's onResults with the single phrase, without the
                // readiness and end-of-speech callbacks a real recognizer sends first. "allow"
                // sets the install permission without Android's settings screen.
                when (words[0]) {
                    "" -> {}
                    "quit" -> return
                    "help" -> println(HELP)
                    "show" -> {}
                    "click" -> find(line.trim().substringAfter(' ')).performClick()
                    "set" -> (find(words[1]) as TextView).text = words.getOrElse(2) { "" }
                    "send" -> (find(words[1]) as TextView).onEditorAction(EditorInfo.IME_ACTION_SEND)
                    "item" -> (views(dialog()!!.window!!.decorView).first { it is ListView } as ListView)
                        .let { it.performItemClick(null, words[1].toInt(), 0) }
                    "say" -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(line.trim().substringAfter(' '))) })
                    "wait" -> {}
                    "back" -> activity.onBackPressed()
                    "allow" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    "install" -> confirming.apply { forEach { (id, sender) -> answer(id, sender, words.getOrElse(1) { "" }) } }.clear()
                    "move", "scroll", "strip", "tap", "twotap", "hold" -> gesture(words)
                    else -> println("? unknown command, try help")
                }
            } catch (e: Exception) {
                println("! ${e.javaClass.simpleName}: ${e.message}")
            }
            // settle() runs whatever is due on the main looper for real milliseconds but does not
            // advance Robolectric's clock. Delayed work the app posts therefore runs only when a
            // hold advances that clock, unlike on a device, where time simply passes.
            settle(if (words[0] == "wait") words.getOrElse(1) { "1000" }.toLong() else 700)
            show()
        }
    }

    /** Opens an activity on top of the current one, which Android pauses and stops. */
    private fun open(controller: ActivityController<out Activity>) {
        screens.lastOrNull()?.pause()?.stop()
        screens.addLast(controller.setup())
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).nextStartedActivity?.let { intent ->
            val screen = runCatching { Class.forName(intent.component!!.className).asSubclass(Activity::class.java) }.getOrNull()
            if (screen != null) open(Robolectric.buildActivity(screen, intent)) else println("[started] $intent")
        }
        if (activity.isFinishing && screens.size > 1) {
            screens.removeLast().pause().stop().destroy()
            screens.last().restart().resume()
        }
        downloads = finishDownloads(downloads)
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast !== lastToast) { lastToast = toast; println("[toast] $toast") }
        field?.text?.toString()?.takeIf { it != lastField }?.let { lastField = it; println("== tablet text field: [$it]") }
    }

    /** The installer's answer for a session: the user installs, cancels, or the install fails. */
    private fun answer(id: Int, sender: IntentSender, choice: String) {
        val status = when (choice) {
            "ok" -> PackageInstaller.STATUS_SUCCESS
            "cancel" -> PackageInstaller.STATUS_FAILURE_ABORTED
            else -> PackageInstaller.STATUS_FAILURE
        }
        println("[installer] session $id: ${if (status == PackageInstaller.STATUS_SUCCESS) "installed" else "not installed ($status)"}")
        sender.sendIntent(RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
    }

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun views(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList() else
        listOf(v) + if (v is ViewGroup && v !is ListView) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun name(v: View) = if (v.id == View.NO_ID) "" else
        runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("")

    /** By R.id name, by text, or "#n" for the n-th text field; the dialog's views come first. */
    private fun find(ref: String): View {
        val all = (dialog()?.let { views(it.window!!.decorView) } ?: emptyList()) + views(activity.window.decorView)
        if (ref.startsWith("#")) return all.filterIsInstance<EditText>()[ref.substring(1).toInt()]
        return all.firstOrNull { name(it) == ref } ?: all.first { it is TextView && it.text.toString() == ref }
    }

    private fun show() {
        fun print(root: View) {
            var fields = 0
            for (v in views(root)) {
                val id = name(v).let { if (it.isEmpty()) "" else "$it " }
                when (v) {
                    is EditText -> println("  #${fields++} ${id}[${v.text}] ${v.hint ?: ""}")
                    is CheckBox -> println("  $id[${if (v.isChecked) "x" else " "}] ${v.text}")
                    is TextView -> if (id.isNotEmpty() || v.text.isNotEmpty()) println("  $id${v.javaClass.simpleName}: ${v.text}")
                    is ListView -> for (i in 0 until v.adapter.count) println("  item $i: ${v.adapter.getItem(i)}")
                    is TouchpadView -> println("  ${id}TouchpadView")
                }
            }
        }
        println("== ${activity.javaClass.simpleName}")
        print(activity.window.decorView)
        dialog()?.let { println("== dialog"); print(it.window!!.decorView) }
        field?.let { println("== tablet text field: [${it.text}]") }
        System.out.flush()
    }

    private fun gesture(words: List<String>) {
        val pad = activity.requireViewById<TouchpadView>(com.example.myvoicekeyboard.R.id.touchpad)
        // A pad not yet laid out gets a fixed 1000 × 600 here, whereas Android sizes a view
        // through its layout.
        if (pad.width == 0) pad.layout(0, 0, 1000, 600)
        val a = words.getOrElse(1) { "0" }.toFloat()
        val b = words.getOrElse(2) { "0" }.toFloat()
        val t = SystemClock.uptimeMillis()
        val x = if (words[0] == "strip") pad.width - 20f else pad.width * 0.3f
        val y = pad.height / 2f
        fun send(action: Int, vararg points: Pair<Float, Float>) {
            val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(points.size) { MotionEvent.PointerCoords().apply { this.x = points[it].first; this.y = points[it].second } }
            pad.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // All events of a gesture are delivered back to back with no time passing between them,
        // except the 900 ms of hold, unlike a finger on a screen.
        send(MotionEvent.ACTION_DOWN, x to y)
        when (words[0]) {
            "move", "strip" -> { send(MotionEvent.ACTION_MOVE, x + a / 2 to y + b / 2); send(MotionEvent.ACTION_MOVE, x + a to y + b) }
            "twotap", "scroll" -> {
                send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x to y, x + 60 to y)
                send(MotionEvent.ACTION_MOVE, x to y + b, x + 60 to y + b)   // a screen reports resting fingers too
                send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x to y + b, x + 60 to y + b)
            }
            "hold" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        }
        send(MotionEvent.ACTION_UP, x to y + b)
    }

    /** Android's installer: a committed session waits for the user instead of succeeding at once. */
    @Implements(PackageInstaller.Session::class)
    class InstallerSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            val id = ReflectionHelpers.getField<Int>(this, "sessionId")
            // An app's session needs the user's consent: the installer asks for its confirm screen first.
            println("[installer] session $id committed; confirm with: install ok | cancel | fail")
            confirming[id] = statusReceiver
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null)
        }
    }

    companion object {
        /** Committed install sessions that wait for the user's answer. */
        private val confirming = mutableMapOf<Int, IntentSender>()
        private const val HELP = """commands:
  show                      list the screen's views (R.id name, text) and the open dialog
  click <id|text>           click a view by R.id name or by its text (dialog buttons too)
  set <id|#n> <text>        set a field's text (#n = n-th text field shown)
  send <id>                 press the keyboard's send action on a field
  item <n>                  choose item n of the open dialog's list
  say <phrase>              deliver a spoken phrase to the running SpeechRecognizer
  move <dx> <dy> | tap | twotap | scroll <dy> | strip <dy> | hold   touchpad gestures
  back                      press Back (leaves a screen that the app opened)
  allow                     turn on "install unknown apps" for this app in Android's settings
  install ok|cancel|fail    answer the installer's confirm screen for a committed update
  wait <ms> | quit"""

        /** A text field of another app, in that app's window. */
        fun otherAppField(): EditText {
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            return EditText(host).also { host.setContentView(it) }
        }

        /** Does what Android does when a field of another app gets focus while the service is the keyboard. */
        fun bindField(service: TabletInputService, field: EditText, packageName: String) {
            val info = EditorInfo()
            val connection = object : InputConnectionWrapper(field.onCreateInputConnection(info), false) {
                // Android hands a keyboard's key event to the field and reports it sent.
                override fun sendKeyEvent(event: KeyEvent) = field.dispatchKeyEvent(event).let { true }
            }
            info.packageName = packageName
            ReflectionHelpers.setField(service, "mStartedInputConnection", connection)
            ReflectionHelpers.setField(service, "mInputEditorInfo", info)
            service.onStartInput(info, false)
        }

        /**
         * What the DownloadManager does for each request enqueued from id [next] on: fetches its URI into
         * its destination file, then broadcasts that the download is complete. Returns the next id.
         */
        fun finishDownloads(next: Long): Long {
            val app = RuntimeEnvironment.getApplication()
            val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(next) ?: return next
            val uri = shadowOf(request).uri
            val path = shadowOf(request).destination.path!!
            try {
                URL(uri.toString()).openStream().use { input -> File(path).outputStream().use { input.copyTo(it) } }
                println("[download] $uri done")
            } catch (e: Exception) { println("[download] $uri failed: $e") }
            // Android reads an archive together with its signers. That check cannot run on this JVM (the
            // sandbox may not reach java.nio's direct buffers), so the device reads the manifest alone
            // and reports no signers.
            val pm = app.packageManager
            shadowOf(pm).setPackageArchiveInfo(path, runCatching { pm.getPackageArchiveInfo(path, 0) }.getOrNull())
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, next))
            return finishDownloads(next + 1)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("mvk.side", args.getOrElse(0) { "phone" })
            val result = JUnitCore.runClasses(DeviceConsole::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

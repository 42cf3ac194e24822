/*
 * Builds, entirely in code, a settings screen that makes this device receive text sent from a
 * phone. The user ticks the enable box, enters an id and password, and saves. Saving runs on one
 * background thread. That thread writes either a salted PBKDF2 key or just the disabled flag to
 * the "tablet_receiver" preferences, then calls TabletInputService.restartIfActive. It then
 * returns to the UI thread to clear the password and refresh. refresh fills the info label with
 * the device's non-loopback IPv4 addresses on port 8765 plus the service status, and runs again on
 * every resume.
 */
package com.example.myvoicekeyboard

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.Executors

class TabletReceiverActivity : AppCompatActivity() {
    private lateinit var info: TextView
    /**
     * A single thread makes saves run one at a time off the UI thread; it is shut down in
     * onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val prefs = getSharedPreferences("tablet_receiver", MODE_PRIVATE)
        val p = 28
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p, 48, p, 32)
        }
        root.label("📲 Lumora Voice Typing · 태블릿 수신").textSize = 23f
        root.label("이 기기를 글자를 받는 태블릿으로 설정합니다. 스마트폰과 같은 Wi-Fi에 연결해 주세요. 태블릿 입력창에서는 화면 키보드를 표시하지 않습니다.")
        val enabled = CheckBox(this).apply { text = "이 태블릿에서 스마트폰 입력 받기"; isChecked = prefs.getBoolean("enabled", false) }
        root.addView(enabled)

        root.addView(Button(this).apply {
            text = "연결 정보 입력용 일반 키보드 선택"
            setOnClickListener { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker() }
        })
        val id = EditText(this).apply { hint = "연결 아이디"; setSingleLine(); setText(prefs.getString("id", "tablet")) }
        root.addView(id)
        val password = EditText(this).apply {
            hint = "연결 비밀번호 (8자 이상)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setSingleLine()
        }
        root.addView(password)
        val save = Button(this).apply { text = "수신 설정 저장" }
        root.addView(save)
        save.setOnClickListener {
            val changedId = id.text.toString().trim()
            val secret = password.text.toString()
            // Validation applies only when enabling, so disabling saves even with an empty id or
            // password. For example, a 7-character password with the box ticked shows the dialog
            // and nothing is written.
            if (enabled.isChecked && (changedId.isEmpty() || secret.length < 8)) {
                AlertDialog.Builder(this).setMessage("아이디와 8자 이상 비밀번호를 입력하세요.").setPositiveButton("확인", null).show()
                return@setOnClickListener
            }
            val shouldEnable = enabled.isChecked
            // Stays disabled until the worker's UI callback runs, so repeated taps cannot queue
            // extra saves.
            save.isEnabled = false
            worker.execute {
                if (shouldEnable) {
                    // Only a salted PBKDF2 hash of the password is stored
                    val salt = TabletProtocol.random(16)
                    // The salt string is decoded with PcLink.hexToBytes before hashing with 60,000
                    // iterations. Each result byte is written as two lowercase hex digits.
                    val key = PcLink.pbkdf2Sha256(secret.toByteArray(Charsets.UTF_8), PcLink.hexToBytes(salt), 60_000)
                        .joinToString("") { "%02x".format(it) }
                    // commit is synchronous, so the new values are stored before restartIfActive
                    // runs. Each enabling save also resets "dictionary" to an empty array.
                    prefs.edit().putBoolean("enabled", true).putString("id", changedId)
                        .putString("salt", salt).putString("key", key)
                        .putString("dictionary", "[]").commit()
                } else {
                    // Disabling rewrites only the flag; the id, salt and key already stored are
                    // kept.
                    prefs.edit().putBoolean("enabled", false).commit()
                }
                TabletInputService.restartIfActive()
                runOnUiThread {
                    // The activity may have been destroyed while the worker ran, so the views are
                    // not touched then.
                    if (isDestroyed) return@runOnUiThread
                    password.text.clear(); save.isEnabled = true
                    refresh()
                    Toast.makeText(this, "저장되었습니다. 아래에서 입력기를 활성화하고 선택하세요.", Toast.LENGTH_LONG).show()
                }
            }
        }
        root.addView(Button(this).apply {
            text = "① Android 설정에서 수신 입력기 활성화"
            setOnClickListener { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
        })
        root.addView(Button(this).apply {
            text = "② Lumora Voice Typing 수신 입력기 선택"
            setOnClickListener { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker() }
        })
        info = root.label("")
        root.label("③ 스마트폰에서도 이 앱을 열고 ‘태블릿 검색’ 또는 주소 입력을 눌러 위 아이디/비밀번호로 연결합니다.\n④ 태블릿의 웹페이지·문서에서 입력할 칸을 누르고, 스마트폰에서 글자 또는 음성을 입력해 전송합니다.\n\n일반 키보드로 돌아가려면 시스템 입력기 선택 버튼에서 삼성 키보드/Gboard를 선택하세요. 입력 내용은 서버에 전송하거나 기록하지 않습니다. 앱 설치 현황은 Lumora 배포 서버에 자동 등록됩니다.")
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
    }

    /**
     * Creates a 16sp padded TextView, adds it to this layout and returns it, so callers can resize
     * it or keep it as info.
     */
    private fun LinearLayout.label(text: String) = TextView(this@TabletReceiverActivity).apply {
        this.text = text; textSize = 16f; setPadding(0, 14, 0, 14); addView(this)
    }

    override fun onResume() {
        super.onResume()
        // refresh writes to info, which onCreate sets; the check skips the refresh while it is
        // still unset.
        if (::info.isInitialized) refresh()
    }

    private fun refresh() {
        val addresses = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .filter { !it.isLoopbackAddress }
                .mapNotNull { it.hostAddress }
                .map { "$it:8765" }
        }.getOrDefault(emptyList())
        info.text = "태블릿 주소: ${addresses.joinToString(" / ").ifEmpty { "Wi-Fi 연결을 확인하세요" }}\n${TabletInputService.status}"
    }

    /**
     * shutdown refuses new tasks but lets a running save finish; its UI callback then sees
     * isDestroyed and returns.
     */
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }
}

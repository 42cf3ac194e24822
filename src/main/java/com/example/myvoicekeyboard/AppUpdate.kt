/*
 * Checks an update server for a newer build of this app, asks the user, then downloads and
 * installs it. check() fetches the server's verdict into Info, and promptIfNeeded() turns it into
 * a dialog whose accept button calls startDownload(). That method enqueues a DownloadManager job
 * and registers a one-shot receiver, which hands the finished file to installApk(). installApk()
 * runs precheck(), then the PackageInstaller session path, and falls back to a VIEW intent if that
 * throws. InstallResultReceiver reports the session's outcome through showFailure(), which can
 * show a dialog only if startDownload() stored a still-live activity in currentActivity; otherwise
 * it shows a toast.
 */
package com.example.myvoicekeyboard

import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.core.content.pm.PackageInfoCompat

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID

import org.json.JSONObject

/**
 * 셀프 업데이트 (관리 서버 version-check 기반).
 *  1) GET  {BASE_URL}/version-check?platform=android&current_version=... (+ X-Install-Id/X-App-Role)
 *  2) 새 버전 → 다이얼로그 → 승인 시 DownloadManager 로 APK 다운로드
 *  3) 다운로드 완료 → 받은 파일을 사전 검증(패키지명/버전코드/서명자) → PackageInstaller
 *     session 에 직접 기록해 커밋, 불가하면 VIEW intent 로 폴백.
 */
object AppUpdate {

    /**
     * The install ID and the skipped version are both stored in this one private preferences file.
     */
    private const val PREFS = "settings"
    private const val KEY_INSTALL_ID = "installId"
    private const val KEY_SKIP_VERSION = "updateSkipVersion"
    /**
     * With a fixed file name, each download replaces the previous one in the app's external files
     * directory.
     */
    private const val APK_NAME = "MyVoiceKeyboard-update.apk"
    /**
     * The PendingIntent in installWithSession and the receiver's IntentFilter must both use this
     * action, or the install result is never delivered.
     */
    private const val ACTION_INSTALL_RESULT = "com.example.myvoicekeyboard.INSTALL_RESULT"

    /** 시스템 속성 mvk.updateUrl 이 있으면 그 주소(이 기계의 업데이트 서버)를 쓴다. */
    val BASE_URL: String get() = System.getProperty("mvk.updateUrl") ?: "https://updates.example/myvoicekeyboard"

    /**
     * Parsed version-check reply. Missing JSON fields become "", false or 0 through the opt
     * getters, so a sparse reply still builds an Info. A size of 0 hides the size text in the
     * prompt.
     */
    data class Info(
        val latestVersion: String,
        val downloadUrl: String,
        val message: String,
        val updateAvailable: Boolean,
        val blocked: Boolean,
        val mandatory: Boolean,
        val size: Long,
    )

    /** 이 설치의 고유 ID (없으면 생성 후 저장). */
    fun installId(context: Context): String {
        /**
         * Created lazily on first use. An empty stored value counts as missing and is replaced by
         * a fresh random UUID.
         */
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = sp.getString(KEY_INSTALL_ID, null)
        if (!existing.isNullOrEmpty()) return existing
        val id = UUID.randomUUID().toString()
        sp.edit().putString(KEY_INSTALL_ID, id).apply()
        return id
    }

    /**
     * Returns "" when the package info or its versionName cannot be read. check() then sends an
     * empty current_version, and the prompt shows the unknown label.
     */
    fun currentVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /** 버전 체크. 네트워크 오류/파싱 실패는 null(조용히 무시). */
    fun check(context: Context): Info? {
        // Uri.encode escapes the version name, so "1.2 beta" is sent as 1.2%20beta.
        val url = "$BASE_URL/version-check?platform=android&current_version=" +
            Uri.encode(currentVersion(context))
        return try {
            // A network call on the main thread makes Android throw, and the outer catch turns
            // that into null, so callers need a background thread to get a real answer.
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "GET"
                conn.connectTimeout = 4000
                conn.readTimeout = 8000
                conn.setRequestProperty("X-Install-Id", installId(context))
                // The role header depends on a flag in the separate tablet_receiver preferences:
                // true sends tablet-receiver, and false or missing sends sender.
                val role = if (context.getSharedPreferences("tablet_receiver", Context.MODE_PRIVATE)
                    .getBoolean("enabled", false)) "tablet-receiver" else "sender"
                conn.setRequestProperty("X-App-Role", role)
                conn.setRequestProperty("X-Device", "${Build.MANUFACTURER} ${Build.MODEL}")
                // Any status other than 200 returns null. The finally block still disconnects
                // because return passes through it.
                if (conn.responseCode != 200) return null
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // A body that is not a JSON object throws here and becomes null through the outer
                // catch.
                val j = JSONObject(body)
                Info(
                    latestVersion = j.optString("latest_version"),
                    downloadUrl = j.optString("download_url"),
                    message = j.optString("message"),
                    updateAvailable = j.optBoolean("update_available"),
                    blocked = j.optBoolean("blocked"),
                    mandatory = j.optBoolean("mandatory"),
                    size = j.optLong("size"),
                )
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) { null }
    }

    /**
     * 업데이트가 있으면 사용자에게 물어본다. 승인 시 다운로드 진행.
     * @param ignoreSkip true 면 "이 버전은 그만 보기"를 무시하고 묻는다.
     */
    fun promptIfNeeded(activity: Activity, info: Info, ignoreSkip: Boolean = false) {
        // A dialog cannot be attached to a finishing or destroyed activity, so nothing is shown.
        if (activity.isFinishing || activity.isDestroyed) return
        // Blocked implies mandatory. With blocked=true and mandatory=false, the dialog is still
        // non-cancelable and has no skip button.
        val mandatory = info.mandatory || info.blocked
        // Being blocked alone is enough to prompt, even when update_available is false.
        if (!info.updateAvailable && !info.blocked) return

        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored skip applies only to optional prompts, and only while it equals latestVersion
        // exactly. A newer latest version prompts again.
        if (!mandatory && !ignoreSkip &&
            sp.getString(KEY_SKIP_VERSION, "") == info.latestVersion
        ) return

        // Bytes are converted to MiB with one decimal: 5767168 bytes gives 5767168/1048576 = 5.5,
        // shown as (약 5.5MB).
        val sizeText = if (info.size > 0)
            " (약 %.1fMB)".format(info.size / 1024.0 / 1024.0) else ""
        val msg = buildString {
            append("새 버전 ").append(info.latestVersion).append(sizeText).append("이 나왔습니다.\n")
            append("현재 버전: ").append(currentVersion(activity).ifEmpty { "알 수 없음" })
            if (info.message.isNotBlank()) append("\n\n").append(info.message)
            if (mandatory) append("\n\n이 버전은 계속 쓸 수 없어 업데이트가 필요합니다.")
        }

        // The accept button always starts the download. When the update is mandatory, a
        // non-cancelable dialog ignores back presses and outside taps.
        val builder = AlertDialog.Builder(activity)
            .setTitle("업데이트가 있습니다")
            .setMessage(msg)
            .setPositiveButton("지금 받기") { _, _ -> startDownload(activity, info) }
            .setCancelable(!mandatory)
        if (mandatory) {
            // For a mandatory update, the only alternative to downloading is closing the calling
            // activity.
            builder.setNegativeButton("앱 종료") { _, _ -> activity.finish() }
        } else {
            builder.setNegativeButton("나중에", null)
            builder.setNeutralButton("이 버전은 그만 보기") { _, _ ->
                sp.edit().putString(KEY_SKIP_VERSION, info.latestVersion).apply()
            }
        }
        builder.show()
    }

    /** 다운로드 → 완료 시 설치. DownloadManager 가 없으면 브라우저 폴백. */
    fun startDownload(activity: Activity, info: Info) {
        // Held weakly so this singleton does not keep the activity alive. It is refreshed on every
        // call, so failure dialogs attach to the latest caller.
        currentActivity = WeakReference(activity)

        // 알 수 없는 출처 설치 허용 확인 (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            // On Android 8+ this branch returns without downloading. After granting the
            // permission, the user has to accept the update again. If the settings screen cannot
            // open, the browser is used instead.
            AlertDialog.Builder(activity)
                .setTitle("설치 권한이 필요합니다")
                .setMessage("업데이트를 설치하려면 이 앱에 \"이 출처의 앱 설치 허용\"을 한 번 켜 주셔야 합니다.\n설정 화면으로 이동할까요?")
                .setPositiveButton("설정 열기") { _, _ ->
                    try {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}")
                            )
                        )
                    } catch (_: Exception) {
                        openInBrowser(activity, info.downloadUrl)
                    }
                }
                .setNegativeButton("브라우저로 받기") { _, _ -> openInBrowser(activity, info.downloadUrl) }
                .show()
            return
        }

        // Without a DownloadManager service, the download is left to the browser.
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        if (dm == null) {
            openInBrowser(activity, info.downloadUrl); return
        }

        val outFile = File(activity.getExternalFilesDir(null), APK_NAME)
        // Deleting the old file stops a leftover APK from passing the size check in the completion
        // receiver.
        if (outFile.exists()) outFile.delete()

        val req = DownloadManager.Request(Uri.parse(info.downloadUrl))
            .setTitle("Example Voice Typing 업데이트")
            .setDescription("새 버전 ${info.latestVersion} 받는 중")
            .setDestinationUri(Uri.fromFile(outFile))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setMimeType("application/vnd.android.package-archive")

        // If enqueueing fails, the method returns before any receiver is registered, so nothing
        // waits for a download that never started.
        val downloadId = try {
            dm.enqueue(req)
        } catch (_: Exception) {
            openInBrowser(activity, info.downloadUrl)
            return
        }

        // The application context is used so the receiver is not tied to the activity, which may
        // be gone when the download finishes.
        val appCtx = activity.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // ACTION_DOWNLOAD_COMPLETE fires for every finished download. Ids other than this
                // one are ignored, and the -1 default never matches an enqueued id.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (id != downloadId) return
                // The receiver unregisters on its first matching broadcast, so it handles exactly
                // one completion.
                try { appCtx.unregisterReceiver(this) } catch (_: Exception) {}
                // Completion is also broadcast for failed downloads. A missing or empty file sends
                // the user to the download URL in the browser.
                if (outFile.isFile && outFile.length() > 0) {
                    installApk(appCtx, outFile)
                } else {
                    openInBrowser(appCtx, info.downloadUrl)
                }
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From Android 13 an export flag must be given when registering for this broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appCtx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appCtx.registerReceiver(receiver, filter)
        }
    }

    /**
     * 다운로드한 APK 설치.
     *  1) 받은 파일을 사전 검증(패키지명·버전코드·서명자) — 실패하면 안내만 하고 끝낸다.
     *  2) PackageInstaller session 에 APK 바이트를 직접 기록·커밋.
     *  3) session 경로가 예외를 던지면 VIEW intent 로 폴백.
     */
    private fun installApk(context: Context, apk: File) {
        // A non-null result is a message plus a reinstall flag. It is shown, and no install is
        // attempted.
        val precheck = precheck(context, apk)
        if (precheck != null) {
            showFailure(context, precheck.first, precheck.second)
            return
        }
        // Only exceptions thrown while the session is set up or committed trigger the fallback.
        // Failures reported later arrive through InstallResultReceiver.
        try {
            installWithSession(context, apk)
        } catch (_: Exception) {
            installWithViewIntent(context, apk)
        }
    }

    /**
     * 설치를 시도하기 *전에* 손상·가짜 파일을 빠르게 걸러낸다.
     * @return null 이면 검사 통과(설치 진행 가능), 아니면 (사용자 안내문, 제거 후 재설치가 필요한지).
     * 설치된 패키지 정보를 읽지 못하면 설치를 막지 않고 null 을 반환한다.
     */
    private fun precheck(context: Context, apk: File): Pair<String, Boolean>? {
        val pm = context.packageManager
        // Android 9+ reads signing certificates, and older versions read legacy signatures. An
        // archive that cannot be parsed yields null and the corrupted-file message.
        val archiveInfo = try {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            pm.getPackageArchiveInfo(apk.path, flags)
        } catch (_: Exception) { null }
            ?: return "받은 파일이 손상되었습니다. 다시 받아 주세요." to false
        // Rejects an APK whose package name differs from this app's.
        if (archiveInfo.packageName != context.packageName)
            return "다른 앱의 파일입니다." to false
        // If the installed package cannot be read, the remaining version and signer checks are
        // skipped and the install proceeds.
        val installed = try {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            pm.getPackageInfo(context.packageName, flags)
        } catch (_: Exception) { null } ?: return null  // 비교 정보를 못 읽으면 이 단계에서 막지 않는다.

        // Equal version codes pass, so the same build can be reinstalled. A lower one is refused,
        // for example archive 41 against installed 42.
        if (PackageInfoCompat.getLongVersionCode(archiveInfo) <
            PackageInfoCompat.getLongVersionCode(installed))
            return "받은 파일(${archiveInfo.versionName})이 지금 설치된 버전(${installed.versionName})보다 옛 버전입니다." to false

        // 서명자 확인 — 서명자가 다른 APK는 같은 패키지명으로 덧씌울 수 없으므로, 사전에 잡아내
        // 제거 후 재설치를 안내한다. 한쪽이라도 서명 정보를 확인할 수 없으면 통과시킨다.
        val archiveHashes = signerHashes(archiveInfo)
        val installedHashes = signerHashes(installed)
        // The sets are compared only when both are non-empty. Differing signers return true, which
        // offers uninstall and reinstall.
        if (archiveHashes.isNotEmpty() && installedHashes.isNotEmpty() &&
            archiveHashes != installedHashes)
            return ("지금 설치된 앱은 다른 곳에서 만든(서명이 다른) 설치본이라 그 위에 덮어 설치할 수 없습니다.\n" +
                "기존 앱을 한 번 제거한 뒤 새로 설치해 주세요. 그다음부터는 바로 업데이트됩니다.") to true
        return null
    }

    /**
     * Each certificate's bytes are hashed with SHA-256 into lowercase hex, where a byte 0x0a
     * becomes 0a. Using a set makes order and duplicates irrelevant, and missing signing data
     * gives an empty set.
     */
    private fun signerHashes(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo ?: return emptySet()
            if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
            else signingInfo.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") info.signatures
        } ?: return emptySet()
        val md = MessageDigest.getInstance("SHA-256")
        return signatures.map { sig ->
            md.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * Exceptions propagate so installApk can switch to the VIEW intent path.
     */
    @Throws(IOException::class)
    private fun installWithSession(context: Context, apk: File) {
        val packageInstaller = context.packageManager.packageInstaller
        // Requests a full install for this package and passes the file length as the expected
        // size.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(apk.length())
        val sessionId = packageInstaller.createSession(params)
        try {
            // The whole file is written as one entry at offset 0. fsync flushes it to storage
            // before the stream closes and the session commits.
            packageInstaller.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { input -> input.copyTo(out) }
                    session.fsync(out)
                }
                // 설치 결과는 이 앱 패키지로 지정된 브로드캐스트로 받는다.
                val receiverContext = context.applicationContext
                // The receiver is registered before commit so the result broadcast cannot arrive
                // unheard. Each session gets a new, non-exported instance that unregisters itself
                // once the status is final.
                ContextCompat.registerReceiver(
                    receiverContext,
                    InstallResultReceiver(apk),
                    IntentFilter(ACTION_INSTALL_RESULT),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
                // On Android 12+ the PendingIntent is made mutable so the installer can add its
                // status extras. Using sessionId as the request code gives each session its own
                // PendingIntent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE else 0)
                val statusReceiver = PendingIntent.getBroadcast(
                    receiverContext,
                    sessionId,
                    Intent(ACTION_INSTALL_RESULT).setPackage(receiverContext.packageName),
                    flags,
                )
                session.commit(statusReceiver.intentSender)
            }
        } catch (e: Exception) {
            // Any failure abandons the half-built session and rethrows, so installApk tries the
            // VIEW intent.
            try { packageInstaller.abandonSession(sessionId) } catch (_: Exception) {}
            throw e
        }
    }

    // Package Installer 를 VIEW intent 로 직접 호출하는 폴백 경로.
    private fun installWithViewIntent(context: Context, apk: File) {
        try {
            // getUriForFile throws when no provider with this authority covers the file, and the
            // catch then opens the server page instead.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", apk)
            val view = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(view)
        } catch (_: Exception) {
            openInBrowser(context, "$BASE_URL/")
        }
    }

    // 업데이트 다운로드를 시작한 액티비티. 설치 실패 안내를 다이얼로그로 띄우는 데 쓴다.
    private var currentActivity: WeakReference<Activity>? = null

    private fun showFailure(context: Context, message: String, needsUninstallReinstall: Boolean) {
        // With no usable activity, for example when called from a receiver after the activity is
        // gone, the message falls back to a toast on the given context.
        val activity = currentActivity?.get()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            return
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle("업데이트 실패")
            .setMessage(message)
        // Opens the server page in the browser first, then the system uninstall screen, so the
        // user can download again after removing the app.
        if (needsUninstallReinstall) {
            builder.setPositiveButton("제거하고 새로 받기") { _, _ ->
                openInBrowser(activity, "$BASE_URL/")
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_DELETE, Uri.parse("package:${activity.packageName}"))
                    )
                } catch (_: Exception) {}
            }
            builder.setNegativeButton("닫기", null)
        } else {
            builder.setPositiveButton("확인", null)
        }
        builder.show()
    }

    /** PackageInstaller session 의 설치 결과를 받는 리시버. */
    private class InstallResultReceiver(private val apk: File) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a status is treated as a plain failure.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE)
            // The installer needs the user's confirmation. The receiver stays registered, so the
            // final status later reaches this same instance.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                val confirm = IntentCompat.getParcelableExtra(
                    intent, Intent.EXTRA_INTENT, Intent::class.java)
                if (confirm != null) {
                    try {
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        return
                    } catch (_: Exception) {}
                }
                // If the confirmation screen cannot be started, the receiver is removed and the
                // same file goes to the VIEW intent path.
                unregister(context)
                installWithViewIntent(context, apk)   // 설치 확인 창을 띄울 수 없으면 VIEW intent
                return                                 // 으로 같은 파일을 마저 진행
            }

            // All other statuses are final, so the receiver is removed before the outcome is
            // reported.
            unregister(context)
            val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
            // Success and user cancellation show nothing. Unlisted codes get a generic message
            // with the numeric status, and trim drops the trailing space when the installer
            // message is empty.
            when (status) {
                PackageInstaller.STATUS_SUCCESS,
                PackageInstaller.STATUS_FAILURE_ABORTED -> { /* 설치 성공 또는 사용자 취소 — 안내 없음 */ }
                PackageInstaller.STATUS_FAILURE_CONFLICT ->
                    showFailure(context,
                        "기존 앱과 충돌해 업데이트할 수 없습니다 (서명이 다른 설치본).\n" +
                            "기존 앱을 한 번 제거한 뒤 새로 설치해 주세요.", true)
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                    showFailure(context,
                        "이 기기와 호환되지 않는 설치 파일입니다 (Android 버전 또는 CPU 종류).", false)
                PackageInstaller.STATUS_FAILURE_BLOCKED ->
                    showFailure(context,
                        "기기 보안 설정(Play 프로텍트, 삼성 '자동 차단' 등)이 설치를 막았습니다.\n" +
                            "설정에서 허용한 뒤 다시 시도해 주세요.", false)
                PackageInstaller.STATUS_FAILURE_STORAGE ->
                    showFailure(context, "저장 공간이 부족해 설치하지 못했습니다.", false)
                else ->
                    showFailure(context,
                        "업데이트를 설치하지 못했습니다. ($status) $message".trim(), false)
            }
        }

        private fun unregister(context: Context) {
            // Unregistering a receiver that is not registered throws, so repeated calls are caught
            // and ignored.
            try { context.unregisterReceiver(this) } catch (_: Exception) {}
        }
    }

    /**
     * NEW_TASK is needed because this is also called with an application context. A missing
     * browser is silently ignored.
     */
    private fun openInBrowser(context: Context, url: String) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {}
    }
}

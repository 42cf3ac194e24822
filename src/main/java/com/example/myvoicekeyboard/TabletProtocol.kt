/*
 * Runs a challenge-response login for tablet clients, then forwards sequenced requests from
 * logged-in clients to the command callback. A client first gets a nonce from /challenge, tied to
 * its IP for 30 seconds. It then posts a keyed proof to /login and gets a session id and a
 * per-session key. Every other path must come from a live session on the same IP, carry a body
 * that PcLink.unseal accepts, and use a rising seq. All three maps share state, and handle is
 * synchronized over them.
 */
package com.example.myvoicekeyboard

import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

class TabletProtocol(
    private val credentials: () -> Credentials?,
    private val command: (path: String, body: JSONObject) -> Reply
) {
    data class Credentials(val id: String, val salt: String, val iterations: Int, val key: ByteArray)
    data class Reply(val code: Int, val body: String)

    private data class Session(
        val key: ByteArray,
        val ip: String,
        val expires: Long,
        var sequence: Long = 0L
    )

    /**
     * Maps nonce to (issuing IP, expiry millis). Insertion order lets the oldest entry be evicted
     * first.
     */
    private val nonces = LinkedHashMap<String, Pair<String, Long>>()
    private val sessions = LinkedHashMap<String, Session>()
    /**
     * Maps IP to (failure count, lockout-until millis), where 0 means not locked out.
     */
    private val failures = LinkedHashMap<String, Pair<Int, Long>>()
    private var epoch = ""

    @Synchronized
    fun handle(path: String, body: String, sid: String, ip: String): Reply {
        val c = credentials() ?:
            return error(503, "태블릿 수신 설정에서 로그인 정보를 저장하세요")
        // Changing the id or key changes this revision, which wipes all nonces, sessions and
        // failure counts, so state issued under the old credentials cannot be used.
        val revision = c.id + ":" + hex(c.key)
        if (epoch != revision) {
            nonces.clear()
            sessions.clear()
            failures.clear()
            epoch = revision
        }
        val now = System.currentTimeMillis()
        nonces.entries.removeAll { it.value.second < now }
        sessions.entries.removeAll { it.value.expires < now }

        if (path == "/challenge") {
            // Caps pending nonces at 128 by dropping the earliest issued one.
            if (nonces.size >= 128) nonces.remove(nonces.keys.first())
            val nonce = random(16).also { nonces[it] = ip to now + 30_000 }
            return json(
                JSONObject()
                    .put("salt", c.salt)
                    .put("iter", c.iterations)
                    .put("nonce", nonce)
            )
        }

        if (path == "/login") {
            val failure = failures[ip]
            if (failure != null && failure.second > now) {
                return error(429, "로그인 시도가 많습니다. 1분 뒤 다시 시도하세요")
            }
            val req = try {
                JSONObject(body)
            } catch (_: Exception) {
                return error(400, "잘못된 요청")
            }
            val nonce = req.optString("nonce")
            val cNonce = req.optString("cnonce")
            val id = req.optString("id")
            // The nonce is removed before any check, so each nonce allows one login attempt
            // whether or not the proof is valid.
            val previous = nonces.remove(nonce)
            val expected = PcLink.hmacHex(c.key, "client|$nonce|$cNonce|$id")
            val clientOk = previous != null && previous.first == ip && previous.second > now &&
                cNonce.matches(Regex("[0-9a-f]{32}")) && id == c.id &&
                MessageDigest.isEqual(expected.toByteArray(), req.optString("proof").toByteArray())
            if (clientOk) {
                failures.remove(ip)
                if (sessions.size >= 8) sessions.remove(sessions.keys.first())
                val sid = random(16)
                sessions[sid] = Session(PcLink.hmac(c.key, "key|$nonce|$cNonce"), ip, now + 3_600_000)
                return json(
                    JSONObject()
                        .put("type", "tablet")
                        .put("session", sid)
                        .put("proof", PcLink.hmacHex(c.key, "server|$nonce|$cNonce|$id"))
                )
            }
            if (failures.size >= 128) failures.remove(failures.keys.first())
            val count = (failure?.first ?: 0) + 1
            // The first four failures store lockout 0. The fifth stores now+60000, so the check
            // above returns 429 for a minute. The count is never reset by time alone, so each
            // later failure locks out again.
            failures[ip] = count to if (count >= 5) now + 60_000 else 0L
            return error(403, "아이디 또는 비밀번호가 틀렸습니다")
        }

        // A session answers only to the IP that logged in.
        val session = sessions[sid] ?: return error(401, "로그인이 필요합니다")
        if (session.ip != ip) return error(401, "로그인이 필요합니다")
        val request = try {
            JSONObject(PcLink.unseal(session.key, "$path|$sid", body))
        } catch (_: Exception) {
            return error(401, "암호화 인증 실패")
        }
        val sequence = request.opt("seq")
        // seq must be a whole number above the last accepted one. Since a session starts at 0, the
        // first request needs at least 1. A value of 3.0 counts as 3, while 3.5 or a repeated 3 is
        // rejected.
        if (sequence !is Number || sequence.toDouble() != sequence.toLong().toDouble() ||
            sequence.toLong() <= session.sequence) {
            return error(401, "재전송 요청 거부")
        }
        session.sequence = sequence.toLong()
        val reply = command(path, request)
        // Only successful /dict replies go back through PcLink.seal, with a "|res" suffix on the
        // path and session label. Other replies pass through unchanged.
        return if (path == "/dict" && reply.code == 200) {
            Reply(200, PcLink.seal(session.key, "$path|$sid|res", reply.body))
        } else reply
    }

    companion object {
        fun error(code: Int, message: String) = Reply(code, JSONObject().put("error", message).toString())
        fun json(body: JSONObject = JSONObject().put("ok", true)) = Reply(200, body.toString())
        /**
         * Returns the bytes as lowercase hex, so 16 bytes give 32 characters.
         */
        fun random(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") {
            "%02x".format(it)
        }
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}

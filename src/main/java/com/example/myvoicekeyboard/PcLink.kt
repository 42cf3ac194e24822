/*
 * Finds the PC receiver on the local network and drives it over HTTP with a password login and
 * encrypted commands. Discovery sends a fixed UDP probe to broadcast addresses and to every host
 * of each local IPv4 subnet, then turns JSON replies into PcInfo entries, preferring a reply IP on
 * one of this device's own subnets. Login fetches a salt, iteration count and server nonce,
 * derives a password key with PBKDF2, proves it with HMAC, checks the server's counter-proof and
 * derives a session key from both nonces. Each later command takes the next Session sequence
 * number, is AES-GCM sealed with path and session id as associated data, and non-200 statuses
 * become LinkException or LinkAuthException.
 */
package com.example.myvoicekeyboard

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * PC 프로그램과 통신하는 보안 링크.
 *
 * 보안: 챌린지-응답(HMAC-SHA256)으로 서로 검증하고,
 * 로그인 때마다 만든 세션키로 이후 모든 명령을 AES-GCM 으로 암호화한다.
 * 자동 찾기 응답은 앱 이름을 확인해서 다른 프로그램의 응답을 거른다.
 */
object PcLink {

    /**
     * Used both when a discovery reply has no "port" field and when a typed address has no colon.
     */
    private const val DEFAULT_HTTP_PORT = 8765
    private const val DISCOVERY_PORT = 8766
    private val DISCOVERY_MAGIC = "MVK_DISCOVER_V1".toByteArray(Charsets.UTF_8)
    /**
     * parseReply accepts a reply only if its "app" field exactly equals one of these names.
     */
    private val APP_NAMES = listOf("MyVoiceKeyboard", "MyVoiceKeyboardII")

    /** 로그인 응답으로 채워진다 — 수신 컴퓨터가 태블릿이면 "type" 값이 "tablet". */
    @Volatile
    var receiverIsTablet: Boolean = false

    /** 로그인 때 프로그램에 보내는 기기 이름 — 비어 있으면 보내지 않는다. */
    @Volatile
    var deviceName: String = ""

    /** UDP 브로드캐스트와 내 서브넷 직접 스윕으로 PC 프로그램을 찾는다. */
    fun discover(totalMs: Int = 2500): List<PcInfo> {
        // Local addresses serve twice: as sweep ranges here and as the subnets parseReply matches
        // reply IPs against.
        val locals = localAddresses()
        val broadcasts = broadcastTargets()
        // distinct() drops duplicates when two interfaces share a subnet; the targets are dotted
        // literals, so getByName resolves them without a name lookup.
        val sweepAddrs = locals.flatMap { sweepTargets(it.bytes, it.prefix) }.distinct()
            .mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() }
        val found = mutableMapOf<String, PcInfo>()
        DatagramSocket().use { sock ->
            sock.broadcast = true
            // The short receive timeout wakes the loop regularly to check the deadline and the
            // second send round, so discover can run past totalMs by about one timeout.
            sock.soTimeout = 200
            val t0 = System.currentTimeMillis()
            val deadline = t0 + totalMs
            var sent = 0
            val buf = ByteArray(2048)
            while (System.currentTimeMillis() < deadline) {
                // 메시지는 총 2회(즉시 + 1.2초 뒤)
                if (sent < 2 && System.currentTimeMillis() - t0 >= (if (sent == 0) 0 else 1200)) {
                    (broadcasts + sweepAddrs).forEach {
                        // A send failure on one target is swallowed so the remaining targets still
                        // get the probe.
                        try {
                            sock.send(DatagramPacket(DISCOVERY_MAGIC, DISCOVERY_MAGIC.size, it, DISCOVERY_PORT))
                        } catch (_: Exception) {
                        }
                    }
                    sent++
                }
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    // The buffer is reused for every reply; a reply longer than 2048 bytes is cut
                    // off and then fails JSON parsing.
                    sock.receive(pkt)
                    val info = parseReply(String(pkt.data, 0, pkt.length, Charsets.UTF_8), pkt.address.hostAddress, locals)
                    // Keyed by name, so the first reply per name wins and repeats from the second
                    // round or other interfaces collapse into it.
                    if (info != null) found.putIfAbsent(info.name, info)
                } catch (_: SocketTimeoutException) {
                } catch (_: Exception) {
                }
            }
        }
        // mutableMapOf keeps insertion order, so the list follows reply arrival order.
        return found.values.toList()
    }

    /** 응답 JSON을 PcInfo 로. 응답에 담긴 IP 중 "내 서브넷 IP"를 우선 고른다. */
    internal fun parseReply(text: String, sourceHost: String?, locals: List<LocalAddr>): PcInfo? {
        // Non-JSON input returns null instead of throwing, so discover simply skips that packet.
        val o = try { JSONObject(text) } catch (_: Exception) { return null }
        if (o.optString("app") !in APP_NAMES) return null // 앱 이름이 다른 응답은 거른다
        val ips = o.optJSONArray("ips")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val ip = ips.firstOrNull { sameSubnet(it, locals) } ?: sourceHost ?: return null
        val port = o.optInt("port", DEFAULT_HTTP_PORT)
        // The display name falls back to the chosen IP.
        return PcInfo(o.optString("name", ip), ip, port)
    }

    /**
     * Raw four IPv4 bytes plus the interface's network prefix length.
     */
    class LocalAddr(val bytes: ByteArray, val prefix: Int)

    /**
     * Only up, non-loopback IPv4 addresses; any failure yields an empty list, which disables the
     * sweep and makes sameSubnet always false.
     */
    private fun localAddresses(): List<LocalAddr> =
        try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { ni ->
                    ni.interfaceAddresses
                        .filter { it.address is Inet4Address }
                        .map { LocalAddr(it.address.address, it.networkPrefixLength.toInt()) }
                }
        } catch (_: Exception) {
            emptyList()
        }

    /**
     * A set removes repeated addresses; the limited broadcast address is added first so it
     * survives a failed interface enumeration.
     */
    private fun broadcastTargets(): List<InetAddress> {
        val out = mutableSetOf<InetAddress>()
        out += InetAddress.getByName("255.255.255.255")
        try {
            Collections.list(NetworkInterface.getNetworkInterfaces()).filter { it.isUp && !it.isLoopback }.forEach { ni ->
                ni.interfaceAddresses.forEach { ia ->
                    val b = ia.broadcast
                    if (b is Inet4Address) out += b
                }
            }
        } catch (_: Exception) {
        }
        return out.toList()
    }

    /**
     * Packs bytes big-endian; masking with 0xFF undoes sign extension, so 192,168,0,5 becomes
     * 0xC0A80005, negative as an Int but only used bitwise.
     */
    private fun toInt(b: ByteArray): Int =
        ((b[0].toInt() and 0xFF) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or
            ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)

    /**
     * ushr shifts in zeros, so each octet comes out in 0..255 even for negative values.
     */
    private fun intToIp(v: Int): String =
        "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"

    /** 내 서브넷을 직접 훑는 대상 IP 목록(자기 자신·네트워크·브로드캐스트 주소 제외). 큰 망은 /24 로 제한. */
    internal fun sweepTargets(ip: ByteArray, prefix: Int): List<String> {
        // Prefixes outside 16..30 are not swept at all.
        if (ip.size != 4 || prefix !in 16..30) return emptyList()
        // Prefixes 16 to 21 are swept as the /24 around this address; 22 to 30 are used as they
        // are.
        val p = if (prefix < 22) 24 else prefix
        val me = toInt(ip)
        val mask = -1 shl (32 - p)
        val net = me and mask
        return (1 until (1 shl (32 - p)) - 1).map { net + it }.filter { it != me }.map { intToIp(it) }
    }

    /** 후보 IP가 내 어느 서브넷에 속하는지 확인한다. */
    internal fun sameSubnet(ip: String, locals: List<LocalAddr>): Boolean {
        // Non-numeric parts are dropped here, so the size check also rejects them.
        val parts = ip.split(".").mapNotNull { it.toIntOrNull() }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        // toByte wraps 128..255 to negative values, and toInt masks them back.
        val v = toInt(ByteArray(4) { parts[it].toByte() })
        return locals.any { l ->
            l.prefix in 8..30 && (toInt(l.bytes) xor v) and (-1 shl (32 - l.prefix)) == 0
        }
    }

    /**
     * The key is a 32-byte HMAC output used as an AES-256 key; seq starts at 0, so the first
     * nextSeq returns 1, and synchronization gives concurrent commands distinct numbers.
     */
    class Session(val sid: String, val key: ByteArray) {
        private var seq = 0
        @Synchronized fun nextSeq(): Int = ++seq
    }

    // ── 로그인 ──
    fun login(address: String, id: String, password: String): Session {
        // Only JSONException is remapped, including one from a missing response field or an
        // iteration count out of range;
        // LinkException from loginUnsafe passes through unchanged.
        try {
            return loginUnsafe(address, id, password)
        } catch (_: JSONException) {
            // JSON 이 아닌 응답이면 다른 프로그램이거나 버전이 다른 것으로 본다.
            throw LinkException("이 주소의 프로그램이 IPMAX Voice Typing for PC가 아니거나 버전이 다릅니다. PC 프로그램을 최신 버전으로 다시 설치하세요")
        }
    }

    private fun loginUnsafe(address: String, id: String, password: String): Session {
        val base = baseUrl(address)
        val c = request("$base/challenge", "GET", null, null)
        // Status 503 is read as the PC having no id and password configured yet.
        if (c.first == 503) throw LinkException("PC 프로그램에 아이디/비밀번호가 아직 설정되지 않았습니다")
        if (c.first != 200) throw LinkException("서버 오류 (${c.first})")
        val cj = JSONObject(c.second)
        val nonceS = cj.getString("nonce")
        // The derived key never leaves the device; it serves only as the HMAC key for proofs and
        // session key.
        // The count is the responder's choice: a low one would make the proof sent below cheap to
        // brute-force offline, a huge one would hang this derivation.
        val iter = cj.getInt("iter")
        if (iter !in 10_000..1_000_000) throw JSONException("iter $iter")
        val pwKey = pbkdf2Sha256(password.toByteArray(Charsets.UTF_8), hexToBytes(cj.getString("salt")), iter)
        val nonceC = randomHex(16)
        // The "client" prefix makes this proof differ from the server's "server" proof over the
        // same nonces and id.
        val r = request(
            "$base/login", "POST",
            JSONObject().put("id", id).put("nonce", nonceS).put("cnonce", nonceC)
                .put("proof", hmacHex(pwKey, "client|$nonceS|$nonceC|$id"))
                .apply { if (deviceName.isNotBlank()) put("device", deviceName) }
                .toString(),
            null
        )
        // Status 429 signals a temporary lockout after repeated failures; any other non-200 code
        // is reported with its number.
        when (r.first) {
            200 -> {}
            403 -> throw LinkException("아이디 또는 비밀번호가 틀렸습니다")
            429 -> throw LinkException("실패가 반복되어 잠시 잠겼습니다. 1분 뒤에 다시 시도하세요")
            else -> throw LinkException("서버 오류 (${r.first})")
        }
        // A response without "proof" or "session" throws JSONException, which login turns into the
        // version message.
        val pj = JSONObject(r.second)
        // 서버 증명 검증 — 다른 PC이거나 위조된 서버면 여기서 걸린다.
        if (!constantTimeEquals(pj.getString("proof"), hmacHex(pwKey, "server|$nonceS|$nonceC|$id")))
            throw LinkException("PC가 올바른 아이디/비밀번호를 알지 못합니다 (다른 PC이거나 위조된 서버일 수 있음)")
        // Set only after the server proof checks out, and overwritten on every login.
        receiverIsTablet = pj.optString("type") == "tablet"
        // Both sides compute this key from the two nonces, so it is never sent.
        return Session(pj.getString("session"), hmac(pwKey, "key|$nonceS|$nonceC"))
    }

    // ── 명령들 ──
    // 보낼 글자는 TypingText.halfWidth 로 반각 변환한다.
    fun type(address: String, s: Session, text: String) =
        post(address, s, "/type", JSONObject().put("text", TypingText.halfWidth(text)))

    /**
     * "click" is added only when non-null.
     */
    fun mouse(address: String, s: Session, dx: Int, dy: Int, wheel: Int, hwheel: Int, click: String?) =
        post(address, s, "/mouse", JSONObject().put("dx", dx).put("dy", dy).put("wheel", wheel).put("hwheel", hwheel).apply { if (click != null) put("click", click) })

    fun speaker(address: String, s: Session, mute: Boolean, holdMs: Long) =
        post(address, s, "/speaker", JSONObject().put("mute", mute).put("hold_ms", holdMs))

    fun backspace(address: String, s: Session, count: Int) =
        post(address, s, "/backspace", JSONObject().put("count", count))

    fun open(address: String, s: Session, url: String) =
        post(address, s, "/open", JSONObject().put("url", url))

    fun key(address: String, s: Session, key: String) =
        post(address, s, "/key", JSONObject().put("key", key))

    /**
     * The modifiers go as a JSON array in the given order.
     */
    fun combo(address: String, s: Session, mods: List<String>, key: String) =
        post(address, s, "/combo", JSONObject().put("mods", JSONArray(mods)).put("key", key))

    /** PC 쪽 사전과 항목을 주고받고, PC가 돌려준 entries 를 반환한다. */
    fun syncDict(address: String, s: Session, entries: JSONArray): JSONArray {
        // Shares the sequence counter with the other commands.
        val body = JSONObject().put("entries", entries).put("seq", s.nextSeq())
        // The request uses "/dict|sid" as associated data and the response "/dict|sid|res", so a
        // request blob fails the tag check when opened as a response.
        val sealed = seal(s.key, "/dict|${s.sid}", body.toString())
        val r = request("${baseUrl(address)}/dict", "POST", sealed, s.sid)
        when (r.first) {
            200 -> {}
            401 -> throw LinkAuthException("로그인이 필요합니다")
            else -> throw LinkException("서버 오류 (${r.first})")
        }
        // A tag mismatch throws from the cipher itself, not as LinkException.
        val plain = unseal(s.key, "/dict|${s.sid}|res", r.second)
        return JSONObject(plain).getJSONArray("entries")
    }

    /** 명령 JSON에 seq를 붙이고 세션키로 암호화해서 보낸다. */
    private fun post(address: String, s: Session, path: String, body: JSONObject) {
        // This mutates the caller's JSONObject by adding "seq".
        body.put("seq", s.nextSeq())
        // Path and session id as associated data tie the ciphertext to this endpoint and session.
        val sealed = seal(s.key, "$path|${s.sid}", body.toString())
        val r = request("${baseUrl(address)}$path", "POST", sealed, s.sid)
        when (r.first) {
            200 -> {}
            401 -> throw LinkAuthException("로그인이 필요합니다")
            404 -> throw LinkException("PC 프로그램이 옛 버전입니다. PC 프로그램을 최신 버전으로 설치하세요")
            // These statuses carry an error text from the PC; a non-JSON body falls back to the
            // fixed message.
            409, 422 -> {
                val msg = runCatching { JSONObject(r.second).optString("error") }.getOrDefault("태블릿 입력창을 확인하세요")
                throw LinkException(msg)
            }
            400 -> throw LinkException(when (path) {
                "/key" -> "PC 프로그램이 옛 버전입니다. PC 프로그램을 최신 버전으로 설치하세요"
                "/open", "/combo" -> "PC 프로그램이 옛 버전입니다. PC 프로그램을 최신 버전으로 설치하세요"
                else -> "서버 오류 (400)"
            })
            else -> throw LinkException("서버 오류 (${r.first})")
        }
    }

    private fun baseUrl(address: String): String {
        var a = address.trim().removePrefix("http://").trimEnd('/')
        if (!a.contains(":")) a += ":$DEFAULT_HTTP_PORT"
        return "http://$a"
    }

    // ── HTTP ──
    private fun request(url: String, method: String, body: String?, session: String?): Pair<Int, String> {
        try {
            // Each call opens its own connection, and finally always disconnects it.
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = method
                    connectTimeout = 3000
                    readTimeout = 8000
                    session?.let { setRequestProperty("X-Session", it) }
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    }
                }
                val code = conn.responseCode
                // Error statuses are read from errorStream so their bodies reach the caller; a
                // missing stream gives "".
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                return code to text
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Connection and I/O failures, timeouts included, become LinkException; HTTP error
            // statuses are returned, not thrown.
            throw LinkException("연결 실패: ${e.message}")
        }
    }

    // ── 암호 도구 ──
    /** PBKDF2-HMAC-SHA256. */
    internal fun pbkdf2Sha256(password: ByteArray, salt: ByteArray, iterations: Int): ByteArray {
        // Computes only the first 32-byte block, the size of one HMAC-SHA256 output.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(password, "HmacSHA256"))
        mac.update(salt)
        mac.update(byteArrayOf(0, 0, 0, 1)) // 블록 번호 1 (32바이트 키면 블록 1개로 충분)
        var u = mac.doFinal()
        val t = u.copyOf()
        // Each U is the HMAC of the previous U and is XORed into T; with one or fewer iterations T
        // is just the first U.
        repeat(iterations - 1) {
            u = mac.doFinal(u)
            for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
        }
        return t
    }

    internal fun hmac(key: ByteArray, text: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(text.toByteArray(Charsets.UTF_8))
    }

    internal fun hmacHex(key: ByteArray, text: String) = toHex(hmac(key, text))

    /** 세션키로 AES-GCM 암호화 — 결과는 nonce+암호문+태그의 16진 문자열. */
    internal fun seal(key: ByteArray, aad: String, plain: String): String {
        // A fresh random 12-byte nonce per call; doFinal appends the 16-byte tag, so a 10-byte
        // plaintext gives 38 bytes, 76 hex characters.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return toHex(nonce + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /** seal() 의 역연산 — 응답 암호문을 같은 세션키로 푼다. */
    internal fun unseal(key: ByteArray, aad: String, hex: String): String {
        // trim drops whitespace around the response body before hex decoding.
        val blob = hexToBytes(hex.trim())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the nonce written by seal; the rest is ciphertext plus tag.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, blob.copyOfRange(0, 12)))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(blob, 12, blob.size - 12), Charsets.UTF_8)
    }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.let { toHex(it) }
    /**
     * %02x maps a negative byte to its unsigned value, so each byte gives exactly two lowercase
     * hex digits.
     */
    private fun toHex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * Reads two characters per byte; an odd trailing character is ignored.
     */
    internal fun hexToBytes(h: String) = ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    /**
     * MessageDigest.isEqual does not stop at the first differing byte, and unequal lengths give
     * false.
     */
    private fun constantTimeEquals(a: String, b: String) =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
}

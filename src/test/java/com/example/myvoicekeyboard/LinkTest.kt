/*
 * Tests PcLink against an in-process TabletServer and TabletProtocol, and against a hand-built
 * HTTP server that answers like a forged receiver. The shared protocol records each accepted
 * command's path and decrypted body in got, and echoes /dict entries back. Its credentials hold a
 * key derived with pbkdf2Sha256 from the password, salt and 10,000 iterations, which PcLink.login
 * must reproduce for the proofs to match. The tests cover login and command delivery, lockout
 * after failures, refusing forged servers, replay, IP and tampering checks on sealed bodies, the
 * discovery probe, reply parsing and subnet sweep rules.
 */
package com.example.myvoicekeyboard

import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkTest {
    private val salt = "00112233445566778899aabbccddeeff"
    /**
     * Derived exactly like a receiver's stored key, so the raw HMAC tests below can build valid
     * proofs.
     */
    private val key = PcLink.pbkdf2Sha256("tabletpass1".toByteArray(), PcLink.hexToBytes(salt), 10_000)
    private val got = mutableListOf<Pair<String, JSONObject>>()
    /**
     * The handler can run on server threads, so got is guarded with synchronized.
     */
    private val protocol = TabletProtocol({ TabletProtocol.Credentials("tab", salt, 10_000, key) }) { path, body ->
        synchronized(got) { got += path to body }
        if (path == "/dict") TabletProtocol.json(JSONObject().put("entries", body.getJSONArray("entries")))
        else TabletProtocol.json()
    }

    /**
     * Returns the message of the LinkException that block throws. The test fails if nothing, or
     * another type, is thrown.
     */
    private fun failure(block: () -> Unit) = assertThrows(LinkException::class.java, block).message!!

    @Test
    fun phoneLogsInToReceiverAndSendsCommands() {
        TabletServer(protocol, "tab").use { server ->
            server.start()
            val s = PcLink.login("127.0.0.1", "tab", "tabletpass1")
            assertTrue(PcLink.receiverIsTablet)
            // Login without a port and a command with ":8765" reach the same server, so a bare
            // address gets a default port. The full-width text arrives at the handler as "ABC 1".
            PcLink.type("127.0.0.1:8765", s, "ＡＢＣ　１")
            PcLink.key("127.0.0.1", s, "enter")
            val back = PcLink.syncDict("127.0.0.1", s, JSONArray().put(JSONObject().put("from", "회의").put("to", "미팅").put("ts", 1)))
            assertEquals("미팅", back.getJSONObject(0).getString("to"))
            // Only the three commands reach the handler. The login exchange itself is never
            // recorded.
            assertEquals(listOf("/type", "/key", "/dict"), got.map { it.first })
            assertEquals("ABC 1", got[0].second.getString("text"))
            assertEquals("enter", got[1].second.getString("key"))
        }
    }

    @Test
    fun wrongPasswordIsRefusedAndFiveFailuresLockOut() {
        TabletServer(protocol, "tab").use { server ->
            server.start()
            // Each of the five wrong passwords gets the wrong-password message. The sixth try is
            // refused as locked even with the right password.
            repeat(5) { assertEquals("아이디 또는 비밀번호가 틀렸습니다", failure { PcLink.login("127.0.0.1", "tab", "wrongpass1") }) }
            assertEquals("실패가 반복되어 잠시 잠겼습니다. 1분 뒤에 다시 시도하세요", failure { PcLink.login("127.0.0.1", "tab", "tabletpass1") })
        }
    }

    @Test
    fun loginRefusesForgedServerAndForeignProgram() {
        // A var, so the fake server can answer later logins differently. Every path other than
        // /challenge gets a fixed proof that cannot match.
        var challenge = JSONObject().put("salt", salt).put("iter", 10_000).put("nonce", "ab").toString()
        val paths = CopyOnWriteArrayList<String>()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            paths += ex.requestURI.path
            val body = (if (ex.requestURI.path == "/challenge") challenge else """{"proof":"00","session":"x"}""").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            val address = "127.0.0.1:${http.address.port}"
            // A server proof that does not verify makes login report that the PC does not know the
            // credentials.
            assertTrue(failure { PcLink.login(address, "tab", "tabletpass1") }.startsWith("PC가 올바른 아이디/비밀번호를 알지 못합니다"))
            // A count far below the receivers' makes the proof cheap to guess from: none is sent.
            challenge = JSONObject(challenge).put("iter", 1).toString()
            // Cleared so the next check can show that only /challenge was requested, with no proof
            // sent after a low count.
            paths.clear()
            assertTrue(failure { PcLink.login(address, "tab", "tabletpass1") }.contains("버전이 다릅니다"))
            assertEquals(listOf("/challenge"), paths)
            // A non-JSON challenge is also reported as a version mismatch.
            challenge = "<html>other program</html>"
            assertTrue(failure { PcLink.login(address, "tab", "tabletpass1") }.contains("버전이 다릅니다"))
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun protocolRefusesReplayOtherIpTamperingAndReusedNonce() {
        val ip = "10.0.0.1"
        // Calls protocol.handle directly, passing the caller IP explicitly.
        val nonce = JSONObject(protocol.handle("/challenge", "", "", ip).body).getString("nonce")
        val cnonce = "0".repeat(32)
        val login = JSONObject().put("id", "tab").put("nonce", nonce).put("cnonce", cnonce)
            .put("proof", PcLink.hmacHex(key, "client|$nonce|$cnonce|tab")).toString()
        val sid = JSONObject(protocol.handle("/login", login, "", ip).body).getString("session")
        // Sending the same login again gets 403, because the nonce is single-use.
        assertEquals(403, protocol.handle("/login", login, "", ip).code)
        // The session key is the HMAC of "key|nonce|cnonce". Sealed bodies bind the path and
        // session id as associated data, and carry a seq number.
        val sessionKey = PcLink.hmac(key, "key|$nonce|$cnonce")
        fun sealed(seq: Int, aad: String = "/type|$sid") = PcLink.seal(sessionKey, aad, JSONObject().put("text", "a").put("seq", seq).toString())

        assertEquals(200, protocol.handle("/type", sealed(1), sid, ip).code)
        // In order: a repeated seq, a different client IP, a body sealed for /key sent to /type,
        // and one hex character flipped at index 40.
        val refusals = listOf(
            protocol.handle("/type", sealed(1), sid, ip),
            protocol.handle("/type", sealed(2), sid, "10.0.0.2"),
            protocol.handle("/type", sealed(2, "/key|$sid"), sid, ip),
            protocol.handle("/type", sealed(2).let { it.substring(0, 40) + (if (it[40] == '0') '1' else '0') + it.substring(41) }, sid, ip),
        ).map { it.code to JSONObject(it.body).getString("error") }
        assertEquals(listOf(401 to "재전송 요청 거부", 401 to "로그인이 필요합니다", 401 to "암호화 인증 실패", 401 to "암호화 인증 실패"), refusals)
        // Only the first, valid /type reached the handler.
        assertEquals(1, got.size)
    }

    @Test
    fun discoveryResponderAnswersOnlyTheProbe() {
        // A name with an emoji and Hangul checks that the reply keeps UTF-8 intact.
        TabletServer(protocol, "📱 태블릿").use { server ->
            server.start()
            DatagramSocket().use { sock ->
                sock.soTimeout = 700
                fun ask(text: String): String {
                    // text.length is used as the byte count, which matches only because the probes
                    // are ASCII.
                    sock.send(DatagramPacket(text.toByteArray(), text.length, InetAddress.getByName("127.0.0.1"), 8766))
                    val pkt = DatagramPacket(ByteArray(2048), 2048)
                    sock.receive(pkt)
                    return String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                }
                assertThrows(SocketTimeoutException::class.java) { ask("MVK_DISCOVER_V2") }
                // With no local addresses, the parsed receiver uses the packet's source address
                // and port 8765.
                assertEquals(PcInfo("📱 태블릿", "127.0.0.1", 8765), PcLink.parseReply(ask("MVK_DISCOVER_V1"), "127.0.0.1", emptyList()))
            }
        }
    }

    @Test
    fun replyParsingPrefersOwnSubnetAndFiltersOtherApps() {
        val locals = listOf(PcLink.LocalAddr(byteArrayOf(192.toByte(), 168.toByte(), 0, 5), 24))
        val reply = """{"app":"MyVoiceKeyboardII","name":"desk","ips":["10.1.2.3","192.168.0.7"]}"""
        // Of the two advertised IPs, the one inside the local /24 wins over the packet source.
        // With no locals, the source is used. Another app's reply or non-JSON gives null.
        assertEquals(PcInfo("desk", "192.168.0.7", 8765), PcLink.parseReply(reply, "172.16.0.9", locals))
        assertEquals(PcInfo("desk", "172.16.0.9", 8765), PcLink.parseReply(reply, "172.16.0.9", emptyList()))
        assertNull(PcLink.parseReply("""{"app":"Other","name":"x"}""", "172.16.0.9", locals))
        assertNull(PcLink.parseReply("not json", "172.16.0.9", locals))
    }

    @Test
    fun sweepAndSubnetRules() {
        val me = byteArrayOf(192.toByte(), 168.toByte(), 0, 5)
        // For /24: 254 hosts minus this device's own address gives 253.
        val c24 = PcLink.sweepTargets(me, 24)
        assertEquals(253, c24.size)
        assertTrue("192.168.0.1" in c24 && "192.168.0.254" in c24 && "192.168.0.5" !in c24)
        // A /16 yields the same list as /24, so wider prefixes are limited to the own /24. A /30
        // leaves only .6 besides self, and /8 yields nothing.
        assertEquals(c24, PcLink.sweepTargets(me, 16))
        assertEquals(listOf("192.168.0.6"), PcLink.sweepTargets(me, 30))
        assertEquals(emptyList<String>(), PcLink.sweepTargets(me, 8))
        val locals = listOf(PcLink.LocalAddr(me, 24))
        assertTrue(PcLink.sameSubnet("192.168.0.200", locals))
        // Outside the /24, and .300 is not a valid octet, so both are rejected.
        assertTrue(!PcLink.sameSubnet("192.168.1.7", locals) && !PcLink.sameSubnet("192.168.0.300", locals))
        assertTrue(PcLink.sameSubnet("192.168.1.7", listOf(PcLink.LocalAddr(me, 16))))
        // With /31 even the neighbouring .4 counts as outside.
        assertTrue(!PcLink.sameSubnet("192.168.0.4", listOf(PcLink.LocalAddr(me, 31))))
    }
}

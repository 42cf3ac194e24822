/*
 * Stand-in for the PC receiver program (not part of the app): a console server on this machine
 * that speaks PcLink's protocol as a PC does. It reuses TabletProtocol for the challenge, login
 * proof, sessions and sealed commands, answers discovery on UDP 8766, and prints every command.
 * Start: PcReceiverStandIn <id> <password> [name]
 */
package com.example.myvoicekeyboard.stubs

import com.example.myvoicekeyboard.PcLink
import com.example.myvoicekeyboard.TabletProtocol
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface

class PcReceiverStandIn(id: String, password: String, private val name: String) : AutoCloseable {
    private val dictionary = LinkedHashMap<String, JSONObject>()
    private val credentials = TabletProtocol.random(16).let { salt ->
        TabletProtocol.Credentials(id, salt, 60_000,
            PcLink.pbkdf2Sha256(password.toByteArray(Charsets.UTF_8), PcLink.hexToBytes(salt), 60_000))
    }
    private val protocol = TabletProtocol({ credentials }, ::command)
    private val http = HttpServer.create(InetSocketAddress(HTTP_PORT), 8)
    private val udp = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(UDP_PORT)) }

    fun start(): PcReceiverStandIn {
        http.createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            var reply = protocol.handle(path, body, ex.requestHeaders.getFirst("X-Session") ?: "",
                ex.remoteAddress.address.hostAddress)
            // A PC answers the login without the tablet's "type".
            if (path == "/login" && reply.code == 200)
                reply = TabletProtocol.Reply(200, JSONObject(reply.body).apply { remove("type") }.toString())
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        Thread({
            val buffer = ByteArray(128)
            while (!udp.isClosed) try {
                val packet = DatagramPacket(buffer, buffer.size)
                udp.receive(packet)
                if (String(packet.data, 0, packet.length, Charsets.UTF_8) != "MVK_DISCOVER_V1") continue
                val answer = JSONObject().put("app", "MyVoiceKeyboard").put("name", name).put("port", HTTP_PORT)
                    .put("ips", JSONArray(localIps())).toString().toByteArray(Charsets.UTF_8)
                udp.send(DatagramPacket(answer, answer.size, packet.address, packet.port))
            } catch (_: Exception) {
            }
        }, "discovery").apply { isDaemon = true }.start()
        return this
    }

    private fun localIps() = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
        .filter { it is Inet4Address && !it.isLoopbackAddress }.map { it.hostAddress }

    @Synchronized
    private fun command(path: String, body: JSONObject): TabletProtocol.Reply {
        when (path) {
            "/type" -> println("TYPE     ${body.optString("text")}")
            "/backspace" -> println("BACKSPACE x${body.optInt("count")}")
            "/key" -> println("KEY      ${body.optString("key")}")
            "/combo" -> println("COMBO    ${body.optJSONArray("mods")?.join("+")?.replace("\"", "")}+${body.optString("key")}")
            "/mouse" -> println("MOUSE    dx=${body.optInt("dx")} dy=${body.optInt("dy")} wheel=${body.optInt("wheel")} " +
                "hwheel=${body.optInt("hwheel")}" + (if (body.has("click")) " click=${body.getString("click")}" else ""))
            "/open" -> println("OPEN     ${body.optString("url")}")
            "/speaker" -> println("SPEAKER  mute=${body.optBoolean("mute")} hold_ms=${body.optLong("hold_ms")}")
            "/dict" -> {
                val incoming = body.optJSONArray("entries") ?: JSONArray()
                for (i in 0 until incoming.length()) incoming.optJSONObject(i)?.let { e ->
                    val from = e.optString("from")
                    if (from.isNotBlank() && e.optLong("ts") > (dictionary[from]?.optLong("ts") ?: -1L)) dictionary[from] = e
                }
                println("DICT     got ${incoming.length()}, now ${dictionary.values.joinToString { "${it.optString("from")}→${it.optString("to")}" }}")
                return TabletProtocol.json(JSONObject().put("entries", JSONArray(dictionary.values.toList())))
            }
            else -> return TabletProtocol.error(404, "알 수 없는 명령")
        }
        System.out.flush()
        return TabletProtocol.json()
    }

    override fun close() { http.stop(0); udp.close() }

    companion object {
        const val HTTP_PORT = 8765
        const val UDP_PORT = 8766

        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size >= 2) { "usage: PcReceiverStandIn <id> <password> [name]" }
            PcReceiverStandIn(args[0], args[1], args.getOrElse(2) { "PC stand-in" }).start()
            println("PC receiver stand-in: HTTP $HTTP_PORT, discovery UDP $UDP_PORT, id ${args[0]}")
        }
    }
}

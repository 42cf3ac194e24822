/*
 * Runs a small HTTP/1.1 server on TCP port 8765 and a UDP discovery responder on port 8766. It
 * passes each parsed request to TabletProtocol.handle and writes the returned Reply back as JSON.
 * start binds both sockets, then starts two daemon threads: one accepts connections and hands each
 * to a two-thread pool, and the other answers discovery datagrams with a JSON description of this
 * server. serve reads the request line, headers and body under fixed size limits, and turns any
 * failure into a 400 reply. close clears running and closes the sockets, which unblocks the
 * waiting accept and receive calls so both loops can exit.
 */
package com.example.myvoicekeyboard

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class TabletServer(
    private val protocol: TabletProtocol,
    private val name: String
) : AutoCloseable {
    private var tcp: ServerSocket? = null
    private var udp: DatagramSocket? = null
    private var acceptor: Thread? = null
    /**
     * Set by start and close and read by both loop threads; volatile so the loops see false after
     * close.
     */
    @Volatile private var running = false
    /**
     * Exactly two worker threads and a queue of 8; when both are busy and 8 connections are
     * waiting, AbortPolicy makes execute throw.
     */
    private val workers = ThreadPoolExecutor(
        2,
        2,
        0L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(8),
        ThreadPoolExecutor.AbortPolicy()
    )

    fun start() {
        tcp = ServerSocket().also {
            it.reuseAddress = true
            // Binds port 8765 on all interfaces with a backlog of 8.
            it.bind(InetSocketAddress(8765), 8)
        }
        // If the UDP bind fails, the already bound TCP socket is closed before rethrowing, so a
        // failed start leaves nothing bound.
        try {
            udp = DatagramSocket(null).also {
                it.reuseAddress = true
                it.bind(InetSocketAddress(8766))
            }
        } catch (exception: Exception) {
            tcp?.close()
            throw exception
        }
        running = true
        acceptor = Thread({
            while (running) {
                try {
                    // close() closing tcp makes accept throw, and the catch then breaks; other
                    // accept errors are swallowed and the loop keeps going.
                    val client = tcp!!.accept()
                    try {
                        workers.execute { serve(client) }
                    } catch (_: Exception) {
                        // Reached when the pool rejects the task, so the rejected connection is
                        // dropped instead of left open.
                        client.close()
                    }
                } catch (_: Exception) {
                    if (!running) break
                }
            }
        }, "MVK Tablet HTTP").apply { isDaemon = true; start() }
        
        Thread({
            // Datagrams longer than 128 bytes are truncated, so they cannot equal the discovery
            // string.
            val buffer = ByteArray(128)
            while (running) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    udp!!.receive(packet)
                    val message = String(packet.data, 0, packet.length, Charsets.UTF_8)
                    // Any payload other than exactly MVK_DISCOVER_V1 gets no reply.
                    if (message != "MVK_DISCOVER_V1") continue
                    
                    val response = JSONObject()
                        .put("app", "MyVoiceKeyboard")
                        .put("name", name)
                        .put("port", 8765)
                        .put("type", "tablet")
                        .put("ips", JSONArray())
                        .toString()
                    val responseBytes = response.toByteArray(Charsets.UTF_8)
                    // The answer goes back to the sender's address and port.
                    udp!!.send(
                        DatagramPacket(
                            responseBytes,
                            responseBytes.size,
                            packet.address,
                            packet.port
                        )
                    )
                } catch (_: Exception) {
                    if (!running) break
                }
            }
        }, "MVK Tablet discovery").apply { isDaemon = true }.start()
    }

    /**
     * socket.use closes the connection after every outcome, including the 400 path.
     */
    private fun serve(socket: Socket) = socket.use { client ->
        try {
            // A client that stalls for 4 seconds makes a read throw, which leads to a 400 attempt.
            client.soTimeout = 4000
            val input = BufferedInputStream(client.getInputStream())
            // The line must have exactly three space-separated parts, e.g. "POST /x HTTP/1.1"; the
            // version part is not checked.
            val requestParts = readHeaderLine(input).split(' ')
            require(requestParts.size == 3)
            val method = requestParts[0]
            val path = requestParts[1]
            require(path.length <= 128)
            val headers = linkedMapOf<String, String>()
            var headerBytes = 0
            while (true) {
                val line = readHeaderLine(input)
                if (line.isEmpty()) break
                // Counts header characters without CR/LF, and the running total is capped at 8192.
                headerBytes += line.length
                require(headerBytes <= 8192)
                val separator = line.indexOf(':')
                // Rejects lines with no colon or an empty header name.
                require(separator > 0)
                val headerName = line.substring(0, separator).lowercase()
                // Names are lowercased, so "X-Session" and "x-session" count as duplicates and
                // fail.
                require(!headers.containsKey(headerName))
                headers[headerName] = line.substring(separator + 1).trim()
            }

            require(!headers.containsKey("transfer-encoding"))
            // A missing Content-Length means an empty body; a non-numeric value throws and becomes
            // a 400.
            val length = headers["content-length"]?.toInt() ?: 0
            require(length in 0..65536)
            // Allows only GET /challenge with no body, or POST to any other path.
            require(
                (path == "/challenge" && method == "GET" && length == 0) ||
                    (path != "/challenge" && method == "POST")
            )
            val bodyBytes = ByteArray(length)
            var offset = 0
            // read may return fewer bytes than asked, so it loops until length bytes arrive.
            while (offset < length) {
                val read = input.read(bodyBytes, offset, length - offset)
                if (read < 0) throw EOFException()
                offset += read
            }
            val body = String(bodyBytes, Charsets.UTF_8)
            val reply = protocol.handle(
                path,
                body,
                headers["x-session"].orEmpty(),
                client.inetAddress.hostAddress.orEmpty()
            )
            respond(client, reply)
        } catch (_: Exception) {
            // Every failure, including one thrown by protocol.handle, answers 400; runCatching
            // covers a socket that can no longer be written.
            runCatching { respond(client, TabletProtocol.error(400, "잘못된 요청")) }
        }
    }

    /**
     * Reads bytes up to LF and drops CR, so "Host: a\r\n" yields "Host: a"; a line over 4096 bytes
     * or EOF throws.
     */
    private fun readHeaderLine(input: BufferedInputStream): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            if (value < 0) throw EOFException()
            if (value == '\n'.code) break
            require(bytes.size() < 4096)
            if (value != '\r'.code) bytes.write(value)
        }
        return bytes.toString("US-ASCII")
    }

    private fun respond(socket: Socket, reply: TabletProtocol.Reply) {
        val payload = reply.body.toByteArray(Charsets.UTF_8)
        val output: OutputStream = socket.getOutputStream()
        // The reason phrase is always "Response", and Connection: close matches serving one
        // request per socket.
        output.write(
            ("HTTP/1.1 ${reply.code} Response\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${payload.size}\r\n" +
                "Connection: close\r\n\r\n").toByteArray(Charsets.UTF_8)
        )
        output.write(payload)
        output.flush()
    }

    override fun close() {
        running = false
        runCatching { tcp?.close() }
        // The port is free only once the accepting thread has left accept, so a restart can bind it.
        acceptor?.join(1_000)
        runCatching { udp?.close() }
        // shutdownNow interrupts serve calls that are running and discards queued ones.
        workers.shutdownNow()
    }
}

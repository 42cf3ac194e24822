/*
 * Stand-in for the app's update server (not part of the app): answers GET /version-check from the
 * given current_version against the latest version it was started with, and serves that version's
 * file. Start: UpdateServerStandIn <latestVersion> <file> [port]; point the app at it with
 * -Dmvk.updateUrl=http://127.0.0.1:<port>.
 */
package com.example.myvoicekeyboard.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Answers two local HTTP routes after start(): /version-check compares the configured latest
 * version with the query's current_version, part by part, and returns JSON with the latest
 * version, download URL, message, update flag and file size; /download/ streams the same
 * configured file whatever path follows. close() stops the server immediately.
 */
class UpdateServerStandIn(private val latest: String, private val file: File, port: Int) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 8)
    val port: Int get() = http.address.port

    fun start(): UpdateServerStandIn {
        http.createContext("/version-check") { ex ->
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val current = query["current_version"].orEmpty()
            val newer = compare(latest, current) > 0
            println("VERSION-CHECK platform=${query["platform"]} current=$current install=${ex.requestHeaders.getFirst("X-Install-Id")} " +
                "role=${ex.requestHeaders.getFirst("X-App-Role")} -> update_available=$newer")
            val body = JSONObject().put("latest_version", latest)
                .put("download_url", "http://127.0.0.1:$port/download/${file.name}")
                .put("message", if (newer) "새 버전 $latest 이(가) 있습니다." else "최신 버전입니다.")
                .put("update_available", newer).put("size", file.length())
                .toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.createContext("/download/") { ex ->
            println("DOWNLOAD ${ex.requestURI.path}")
            ex.sendResponseHeaders(200, file.length())
            ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
        }
        http.start()
        return this
    }

    /** Compares dotted versions number by number; a missing part counts as 0. */
    private fun compare(a: String, b: String): Int {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d
        }
        return 0
    }

    override fun close() = http.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size >= 2) { "usage: UpdateServerStandIn <latestVersion> <file> [port]" }
            val server = UpdateServerStandIn(args[0], File(args[1]), args.getOrElse(2) { "8780" }.toInt()).start()
            println("Update server stand-in on http://127.0.0.1:${server.port} offering ${args[0]}")
        }
    }
}

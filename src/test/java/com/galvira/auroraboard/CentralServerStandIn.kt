/*
 * ensureRunning checks whether HOST accepts a connection on port 443. If not, it launches the
 * script as a child process, writes its output to target/central-server.log, and polls every 100
 * ms for up to 20 s. reset and signIn both go through post, which sends a JSON body and parses the
 * JSON reply.
 */
package com.galvira.auroraboard

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import org.json.JSONObject

/**
 * Starts the central server's stand-in (stubs/central-server/central_server.py) for tests when
 * nothing listens on localhost:443, and talks to it where the app has no client function yet.
 */
object CentralServerStandIn {
    const val HOST = "localhost"

    /**
     * Synchronized, so tests calling at once cannot launch two processes.
     */
    @Synchronized
    fun ensureRunning() {
        if (isListening()) return
        val root = File(System.getProperty("user.dir"))
        val log = File(root, "target/central-server.log")
        log.parentFile.mkdirs()
        val started = ProcessBuilder("python3", "stubs/central-server/central_server.py")
            .directory(root).redirectErrorStream(true).redirectOutput(log).start()
        // The launched process is destroyed when the JVM exits. A server that was already
        // listening is never stopped here.
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        val deadline = System.currentTimeMillis() + 20_000
        while (!isListening()) {
            // Each check throws IllegalStateException with its message, failing the calling test.
            check(started.isAlive) { "The central server stand-in exited; see $log" }
            check(System.currentTimeMillis() < deadline) { "The central server stand-in did not start; see $log" }
            Thread.sleep(100)
        }
    }

    /** Puts the server's data back to its seed (catalogue.json). */
    fun reset() {
        post("/_reset", JSONObject())
    }

    /** Signs in with a raw POST /v1/sessions and returns the session's token. */
    fun signIn(username: String, password: String): String =
        post("/v1/sessions", JSONObject().put("username", username).put("password", password))
            .getJSONObject("session").getString("token")

    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL("https://$HOST$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any status other than 200 throws before the body is read.
            check(connection.responseCode == 200) { "POST $path gave ${connection.responseCode}" }
            return JSONObject(connection.inputStream.use { String(it.readBytes()) })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A refused or timed-out connection (500 ms) counts as not listening.
     */
    private fun isListening(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(HOST, 443), 500) }
        true
    } catch (e: IOException) {
        false
    }
}

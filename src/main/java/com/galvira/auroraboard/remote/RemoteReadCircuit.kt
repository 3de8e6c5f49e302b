/*
 * Fetches one circuit with a bearer-token GET and reports the result through the callbacks instead
 * of returning a value or throwing. It blocks the calling thread while the request is sent and the
 * body is read. A 200 body is parsed as JSON, and its circuit object goes to circuitFromJSONData.
 * Any other status, and any Exception on the way, ends in onReadCircuitFailure. The finally block
 * releases the streams and the connection however the try ends.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.circuitFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Read a circuit with its climbs, in order, from the given URL.
fun remoteReadCircuit(url: String, token: String, callbacks: ReadCircuitCallbacks) {
    // These are declared outside the try so the finally block can close whatever was opened before
    // a failure; each stays null if its step was never reached.
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        val rawConnection = URL(url).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<remoteReadCircuit> rawConnection is null.")
        }
        // A URL with a non-HTTP scheme gives another connection type, so the cast yields null and
        // the read ends in the failure callback through the catch below.
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<remoteReadCircuit> connection is null.")
        }
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        // Only 200 counts as success: 204, redirects the connection does not follow itself, and
        // all error codes go to the failure callback.
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<remoteReadCircuit> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    // read returns -1 at end of stream; 0 also stops the loop.
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                // Decoded with the platform default charset.
                val responseJSONObject = JSONObject(String(responseOutputStream.toByteArray()))
                // A body without a circuit object makes getJSONObject throw, which reaches the
                // catch and the failure callback.
                val circuit = circuitFromJSONData(responseJSONObject.getJSONObject("circuit"))
                callbacks.onReadCircuitSuccess(circuit)
            }
            else -> {
                Log.d("<AuroraBoard>", "<remoteReadCircuit> Unsupported response code: $responseCode")
                callbacks.onReadCircuitFailure()
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<remoteReadCircuit> Caught exception: $exception")
        callbacks.onReadCircuitFailure()
    } finally {
        // Each stream is closed in its own try, so one failed close skips neither the others nor
        // the disconnect.
        try {
            responseOutputStream?.close()
        } catch (ignore: IOException) {
        }
        try {
            responseInputStream?.close()
        } catch (ignore: IOException) {
        }
        connection?.disconnect()
    }
}

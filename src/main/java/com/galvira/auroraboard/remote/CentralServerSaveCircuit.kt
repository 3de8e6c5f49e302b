/*
 * Writes one circuit to the server with an authenticated PUT to /v1/circuits/{uuid}, sending its
 * fields as a fixed-length JSON body. On a 200, the response is read fully, its events array goes
 * to the event handler, and then the success callback gets back the same details object that was
 * sent. A 200 without events, any other status, or any exception along the way leads to the
 * failure callback. finally closes the three streams and then disconnects, on every path.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.CircuitDetails

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Connect to the Central Server to save a circuit of the session user.
internal fun centralServerSaveCircuit(domain: String, token: String, details: CircuitDetails,
        handleServerEvents: HandleSaveCircuitServerEvents,
        callbacks: SaveCircuitCallbacks) {
    var connection: HttpURLConnection? = null
    var outputStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        // The uuid goes both into the path, unencoded, and into the body; both come from the same
        // details object, so the two always match.
        val urlString = "https://$domain/v1/circuits/${details.uuid}"
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerSaveCircuit> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerSaveCircuit> connection is null.")
        }
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true

        // Keys are the server's snake_case names, and is_public goes out as a JSON boolean;
        // org.json's put removes a key whose value is null, so a null field would be left out of
        // the body.
        val jsonObject = JSONObject()
        jsonObject.put("uuid", details.uuid)
        jsonObject.put("name", details.name)
        jsonObject.put("description", details.description)
        jsonObject.put("color", details.color)
        jsonObject.put("is_public", details.isPublic)
        val requestData = jsonObject.toString().toByteArray()
        // Must be set before the output stream is fetched; the length counts UTF-8 bytes.
        connection.setFixedLengthStreamingMode(requestData.size)
        val connectionOutputStream = connection.outputStream
        if (connectionOutputStream == null) {
            throw NullPointerException("<centralServerSaveCircuit> connectionOutputStream is null.")
        }
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(requestData)
        // flush pushes the buffered bytes to the connection before the response is requested;
        // otherwise they could still sit in the BufferedOutputStream.
        outputStream.flush()

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        when (responseCode) {
            // Only 200 is success here; any other code, including other 2xx codes, takes the
            // failure branch.
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerSaveCircuit> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    // read returns -1 at end of stream, which stops the loop; a 3000-byte body
                    // could arrive as chunks of 1024, 1024 and 952 bytes.
                    val bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                // Kotlin's String(ByteArray) decodes as UTF-8; a body that is not a JSON object
                // throws and ends in the failure callback.
                val responseJSONObject = JSONObject(String(responseOutputStream.toByteArray()))
                // A 200 without "events" is a failure. Events are handled before the success callback;
                // if the handler throws, the failure callback runs instead.
                if (responseJSONObject.has("events")) {
                    // getJSONArray throws if events holds something other than an array, such as
                    // JSON null, and that also ends in the failure callback.
                    handleServerEvents.handleSaveCircuitServerEvents(responseJSONObject.getJSONArray("events"))
                    // The callback gets the caller's own details object, not anything parsed from
                    // the response. A throw from this callback is caught, and the failure callback
                    // then runs as well.
                    callbacks.onSaveCircuitSuccess(details)
                } else {
                    Log.d("<AuroraBoard>", "<centralServerSaveCircuit> No events in the response.")
                    callbacks.onSaveCircuitFailure()
                }
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerSaveCircuit> Unsupported response code: $responseCode")
                callbacks.onSaveCircuitFailure()
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveCircuit> Caught exception: $exception")
        callbacks.onSaveCircuitFailure()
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
        try {
            outputStream?.close()
        } catch (ignore: IOException) {
        }
        connection?.disconnect()
    }
}

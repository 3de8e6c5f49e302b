/*
 * Sends one ascent to the central server as a JSON PUT to /v1/ascents/{uuid}, authorized with the
 * bearer token, and blocks on the network until the reply is read. If the server answers HTTP 200
 * with a body that has an "events" array, those events go to handleServerEvents first and then
 * callbacks.onSaveAscentSuccess receives the same details. Any other status, a 200 body without
 * "events", or any exception along the way ends in onSaveAscentFailure. Streams and the connection
 * live in nullable locals so the finally block can release whatever was opened.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.AscentDetails
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import org.json.JSONObject

internal fun centralServerSaveAscent(
        domain: String, token: String, details: AscentDetails,
        handleServerEvents: HandleSaveAscentServerEvents,
        callbacks: SaveAscentCallbacks
) {
    // Declared outside the try and nullable so the finally block can close only what was actually
    // opened before any exception.
    var connection: HttpURLConnection? = null
    var outputStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        // Open a connection.
        val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'")
        val urlString = "https://$domain/v1/ascents/${details.uuid}"
        // A null connection or a non-HTTP one is turned into an exception so it reaches the catch
        // block and is reported as failure.
        val rawConnection = (URL(urlString)).openConnection() ?:
        throw NullPointerException("<centralServerSaveAscent> rawConnection is null.")
        connection = (rawConnection as? HttpURLConnection) ?:
        throw NullPointerException("<centralServerSaveAscent> connection is null.")
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        // doOutput must be true before the output stream can be obtained for the request body.
        connection.doOutput = true

        // Write the request body.
        val jsonObject = JSONObject()
        jsonObject.put("uuid", details.uuid)
        jsonObject.put("climb_uuid", details.climbUUID)
        jsonObject.put("angle", details.angle)
        jsonObject.put("is_mirror", details.isMirror)
        jsonObject.put("user_id", details.userID)
        jsonObject.put("attempt_id", details.attemptID)
        jsonObject.put("bid_count", details.bidCount)
        jsonObject.put("quality", details.quality)
        jsonObject.put("difficulty", details.difficulty)
        jsonObject.put("is_benchmark", details.isBenchmark)
        jsonObject.put("comment", details.comment)
        // SimpleDateFormat without a zone uses the device's default time zone, and the literal
        // '000' pads milliseconds to six digits, so 789 ms is written as .789000.
        jsonObject.put("climbed_at", timestampFormat.format(details.climbedAt))
        val requestBody = jsonObject.toString()
        // Kotlin's toByteArray encodes UTF-8, so the length is in bytes rather than characters; a
        // comment containing "é" adds two bytes.
        val requestData = requestBody.toByteArray()
        // Fixes the Content-Length to the exact byte count. This must be set before
        // connection.outputStream is requested, and writing a different number of bytes is an
        // error.
        connection.setFixedLengthStreamingMode(requestData.size)
        val connectionOutputStream = connection.outputStream ?:
        throw NullPointerException("<centralServerSaveAscent> connectionOutputStream is null.")
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(requestData)
        outputStream.flush()

        // Read the response.
        val responseCode = connection.responseCode
        // Reading responseCode sends the request and waits for the status. Only 200 counts, so a
        // 201 or 204 takes the failure path.
        val isHttpOK = (responseCode == HttpURLConnection.HTTP_OK)
        when {
            // Success.
            isHttpOK -> {
                responseInputStream = connection.inputStream ?:
                throw NullPointerException("<centralServerSaveAscent> responseInputStream is null.")
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                var bytesRead: Int
                // read returns -1 at end of stream, which ends the loop. The body grows in chunks
                // of at most 1024 bytes.
                while (true) {
                    bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                val responseBody = responseOutputStream.toByteArray()
                val responseData = String(responseBody)
                // A body that is not a JSON object makes JSONObject throw, and the catch block
                // reports that as failure.
                val responseObject = JSONObject(responseData)
                // Without an "events" key, control leaves the when and falls through to the
                // failure log below, which logs 200 as an unsupported code.
                if (responseObject.has("events")) {
                    val events = responseObject.getJSONArray("events")
                    // A JSONException from the handler skips the success callback and lands in the
                    // catch block.
                    handleServerEvents.handleSaveAscentServerEvents(events)
                    callbacks.onSaveAscentSuccess(details)
                    // The finally block still runs after this return, so the streams and
                    // connection are released on success too.
                    return
                }
            }
        }

        // Failure.
        Log.d("<AuroraBoard>","<centralServerSaveAscent> Unsupported response code: $responseCode")
        callbacks.onSaveAscentFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>","<centralServerSaveAscent> Caught exception: $e")
        callbacks.onSaveAscentFailure()
    } finally {
        // Each close has its own try, so an IOException from one close does not skip the remaining
        // closes or the disconnect.
        try {
            responseOutputStream?.close()
        } catch (e: IOException) { }
        try {
            responseInputStream?.close()
        } catch (e: IOException) { }
        try {
            outputStream?.close()
        } catch (e: IOException) { }
        connection?.disconnect()
    }
}

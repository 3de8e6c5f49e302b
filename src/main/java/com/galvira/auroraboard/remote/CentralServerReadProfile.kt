/*
 * Fetches one user's profile with an authenticated GET and reports the outcome through callbacks
 * instead of a return value. A 200 body is read into memory, parsed as JSON and turned into a
 * profile for the success callback. A 404 goes to the not-found callback. Any other status, and
 * every Exception caught, goes to the failure callback, including one thrown by the success
 * callback itself. The call blocks on network I/O in the calling thread, and the finally block
 * releases the streams and the connection on every path.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.profileFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Connect to the Central Server to obtain a user's profile.
fun centralServerReadProfile(domain: String, token: String, userID: Int, callbacks: ReadProfileCallbacks) {
    // These are nullable and declared outside the try so the finally block can release whatever
    // was opened before a failure; null means that step was never reached.
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        // domain is placed as-is between the scheme and the path, so it must be a bare host
        // (optionally with a port).
        val urlString = "https://$domain/v2/users/$userID/profile"
        val rawConnection = URL(urlString).openConnection()
        // Throwing instead of calling the failure callback here sends this case through the catch,
        // which is the one place that logs and reports failure.
        if (rawConnection == null) {
            throw NullPointerException("<centralServerReadProfile> rawConnection is null.")
        }
        // The safe cast gives null instead of a ClassCastException for a non-HTTP connection, and
        // the check below turns that into the same failure path.
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerReadProfile> connection is null.")
        }
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        // With doOutput false no request body is sent, and the request stays a GET.
        connection.doOutput = false

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerReadProfile> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                // For example, a 2500-byte body might arrive as reads of 1024, 1024 and 452 bytes,
                // then -1; each write copies only bytesRead bytes, so stale bytes left in the
                // buffer are never appended.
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
                // A profile without id or username is a failure.
                val profile = profileFromJSONData(responseJSONObject.getJSONObject("profile"))
                // A missing or non-object "profile" key has already thrown JSONException on the
                // line above; null from the parser is sent to the same failure path.
                if (profile == null) {
                    throw NullPointerException("<centralServerReadProfile> profile is null.")
                }
                // This call is inside the try, so if the success callback throws,
                // onReadProfileFailure also runs.
                callbacks.onReadProfileSuccess(profile)
            }
            HttpURLConnection.HTTP_NOT_FOUND -> {
                // A 404 is reported apart from failure, and its body is never read.
                callbacks.onReadProfileNotFound()
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerReadProfile> Unsupported response code: $responseCode")
                callbacks.onReadProfileFailure()
            }
        }
    } catch (exception: Exception) {
        // Only Exception is caught, so an Error such as OutOfMemoryError from a very large body
        // propagates with no callback at all.
        Log.d("<AuroraBoard>", "<centralServerReadProfile> Caught exception: $exception")
        callbacks.onReadProfileFailure()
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
        // This runs last on every path, after the streams are closed, even when a callback has
        // already reported the outcome.
        connection?.disconnect()
    }
}

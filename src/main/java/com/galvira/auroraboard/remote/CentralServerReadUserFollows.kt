/*
 * Sends an authenticated GET for one user's follows list and hands the parsed profiles to
 * callbacks instead of returning them. The type argument is passed to the server as a query
 * parameter. A 200 body is read whole, parsed, and each entry in follows becomes a profile, in the
 * server's order. Any other status, or any exception, calls the failure callback, which carries no
 * detail. finally closes the streams and the connection on every path.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.profileFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

// Connect to the Central Server to obtain the accepted followers ("followers") or followees
// ("followees") of a user.
fun centralServerReadUserFollows(domain: String, token: String, userID: Int, type: String,
        callbacks: ReadUserFollowsCallbacks) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        // domain and type are interpolated without encoding; userID 42 with type followers gives
        // the path /v1/users/42/follows?type=followers.
        val urlString = "https://$domain/v1/users/$userID/follows?type=$type"
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerReadUserFollows> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerReadUserFollows> connection is null.")
        }
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        // A GET with no request body, so output is switched off.
        connection.doOutput = false

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerReadUserFollows> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // Reads until read returns -1 at end of stream; the 1024-byte buffer bounds each
                // read, not the size of the body.
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                // Kotlin's String(ByteArray) decodes as UTF-8; a body that is not valid JSON
                // throws into the catch below.
                val responseJSONObject = JSONObject(String(responseOutputStream.toByteArray()))
                // Entries without id or username are skipped; no "follows" gives an empty list.
                val profiles = mutableListOf<Profile>()
                val followsJSONData = responseJSONObject.optJSONArray("follows") ?: JSONArray()
                for (i in 0 until followsJSONData.length()) {
                    // getJSONObject throws on an entry that is not an object, failing the whole
                    // call rather than skipping that entry.
                    profileFromJSONData(followsJSONData.getJSONObject(i))?.let { profiles.add(it) }
                }
                // This callback runs inside the try, so a throw from it is caught and the failure
                // callback then runs too.
                callbacks.onReadUserFollowsSuccess(profiles)
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerReadUserFollows> Unsupported response code: $responseCode")
                callbacks.onReadUserFollowsFailure()
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadUserFollows> Caught exception: $exception")
        callbacks.onReadUserFollowsFailure()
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

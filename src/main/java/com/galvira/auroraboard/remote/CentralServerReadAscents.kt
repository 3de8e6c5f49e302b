/*
 * Fetches a user's logbook from the Central Server with an authenticated GET, filtered by a set of
 * type names. The parsed items are delivered through ReadLogbookCallbacks. The request blocks on
 * network I/O, so callers run it off the Android main thread. A 200 reply is buffered whole and
 * parsed as JSON, and logbookItemsFromJSONData turns its "logbook" array into LogbookItem objects.
 * Any other status or any exception yields onReadLogbookFailure with no detail, and nothing is
 * logged on either path.
 */
package com.galvira.auroraboard.remote

import android.net.Uri

import com.galvira.auroraboard.model.LogbookItem
import com.galvira.auroraboard.model.logbookItemsFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Connect to the Central Server to obtain logbook items.
fun centralServerReadLogbook(domain: String, token: String, userID: Int, types: Set<String>,
                             callbacks: ReadLogbookCallbacks) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {

        // Set up parameters, connection, and request headers.
        val builder = Uri.Builder()
        // Uri.Builder percent-encodes each path segment and query value, so userID and the joined
        // types need no manual escaping.
        builder.scheme("https")
        builder.authority(domain)
        builder.appendPath("v1")
        builder.appendPath("users")
        builder.appendPath(userID.toString())
        builder.appendPath("logbook")
        // The types are joined with commas into one value in set iteration order; for example,
        // {"a", "b"} gives "a,b" before encoding. An empty set still sends the types parameter,
        // with an empty value.
        builder.appendQueryParameter("types", types.joinToString(","))
        val urlString = builder.toString()
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerReadAscents> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerReadAscents> connection is null.")
        }
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false
        // Reading responseCode sends the request; connection failures throw here and are turned
        // into a failure callback.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerReadAscents> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // Buffers the body in 1024-byte chunks until read signals end of stream with -1.
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }

                val data = responseOutputStream.toByteArray()
                val response = String(data)
                val responseJSONObject = JSONObject(response)
                // A 200 reply with no "logbook" key still counts as a success and is delivered as
                // an empty list.
                val logbookItems: List<LogbookItem> = if (responseJSONObject.has("logbook")) {
                    val logbookJSONData = responseJSONObject.getJSONArray("logbook")
                    logbookItemsFromJSONData(logbookJSONData)
                } else {
                    listOf()
                }
                callbacks.onReadLogbookSuccess(logbookItems)
            }
            else -> {
                // Non-200 codes are reported without their code or body.
                callbacks.onReadLogbookFailure()
            }
        }
    } catch (exception: Exception) {
        // Failures in parsing, in logbookItemsFromJSONData or in onReadLogbookSuccess itself all
        // end up here, so a throwing success callback is followed by a failure callback.
        callbacks.onReadLogbookFailure()
    } finally {
        // The two streams are closed one at a time, so an IOException from one close does not skip
        // the other or the disconnect.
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

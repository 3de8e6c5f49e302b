/*
 * Sends a GET to /v1/notifications on the given domain, with the bearer token and optional
 * before/after cursors, and reports the outcome through callbacks rather than a return value. A
 * 200 body is read fully into memory and parsed as JSON. Each entry whose _type is follow is
 * turned into a profile and collected as an event; all other entries are dropped. Any other
 * status, and any exception along the way, goes to the failure callback. Both callbacks get back
 * the same parameters object the caller passed in, and finally releases the streams and connection
 * on every path.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log

import com.galvira.auroraboard.model.FeedEvent
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.model.profileFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

// Connect to the Central Server to obtain the session user's notifications, newest first. Only
// "follow" notifications are known: each carries the follower's profile and the follow's
// created_at.
fun centralServerReadNotifications(domain: String, token: String,
        parameters: NotificationsFilter, callbacks: ReadNotificationsCallbacks) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        // Uri.Builder percent-encodes query values, so a cursor holding characters such as & or
        // spaces stays one parameter; with both cursors set the path ends in
        // /v1/notifications?before=...&after=...
        val builder = Uri.Builder()
        builder.scheme("https")
        builder.authority(domain)
        builder.appendPath("v1")
        builder.appendPath("notifications")
        // The cursors are added only when non-null.
        if (parameters.before != null) {
            builder.appendQueryParameter("before", parameters.before)
        }
        if (parameters.after != null) {
            builder.appendQueryParameter("after", parameters.after)
        }
        val urlString = builder.toString()
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerReadNotifications> rawConnection is null.")
        }
        // An https URL yields an HttpsURLConnection, which is a subclass, so the safe cast
        // succeeds; a failed cast would throw just below and end in the failure callback.
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerReadNotifications> connection is null.")
        }
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        // This GET writes no request body, so output stays off.
        connection.doOutput = false

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        // Only 200 counts as success; other 2xx codes such as 204 also take the failure branch.
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerReadNotifications> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // read returns -1 at end of stream, which ends the loop; a 2500-byte body could
                // arrive as chunks of 1024, 1024 and 452 bytes.
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                // Kotlin's String(ByteArray) decodes the bytes as UTF-8; a body that is not a JSON
                // object throws JSONException, which the catch turns into a failure.
                val responseJSONObject = JSONObject(String(responseOutputStream.toByteArray()))
                // A 200 body without "notifications" is a success with an empty list.
                val events = mutableListOf<FeedEvent>()
                val notificationsJSONData = responseJSONObject.optJSONArray("notifications") ?: JSONArray()
                for (i in 0 until notificationsJSONData.length()) {
                    // getJSONObject throws if an entry is not an object, so one malformed entry
                    // fails the whole read instead of being skipped.
                    val itemJSONData = notificationsJSONData.getJSONObject(i)
                    // optString does not throw when _type is missing; such an entry fails the
                    // comparison and is skipped like any other non-follow type.
                    if (itemJSONData.optString("_type") == "follow") {
                        // A null result from profileFromJSONData drops only that entry and does
                        // not fail the request.
                        profileFromJSONData(itemJSONData)?.let { events.add(it) }
                    }
                }
                // The success callback runs inside the try, so an exception it throws is caught
                // and the failure callback then runs as well.
                callbacks.onReadNotificationsSuccess(events, parameters)
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerReadNotifications> Unsupported response code: $responseCode")
                callbacks.onReadNotificationsFailure(parameters)
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadNotifications> Caught exception: $exception")
        callbacks.onReadNotificationsFailure(parameters)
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

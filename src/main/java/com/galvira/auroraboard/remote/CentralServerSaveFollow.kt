/*
 * Sends one follow record, made of the followee and follower ids and the wanted state, as a JSON
 * PUT to /v1/follows. On a 200, the follow object in the response is rebuilt into a Follow from
 * the server's own ids and state. That value, not the arguments, goes to the success callback. Any
 * other status, a response missing the follow object or one of its fields, or any exception yields
 * the failure callback, and finally releases the streams and connection on every path.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.followStateFromString

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Connect to the Central Server to follow, unfollow, or answer a follow request. The server may
// save another state than asked (following a private user gives "pending"): the callback gets
// the saved one.
fun centralServerSaveFollow(domain: String, token: String, followeeID: Int, followerID: Int,
        state: Follow.State, callbacks: SaveFollowCallbacks) {
    var connection: HttpURLConnection? = null
    var outputStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        // The URL carries no ids; the follow affected is given only by the body.
        val urlString = "https://$domain/v1/follows"
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerSaveFollow> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerSaveFollow> connection is null.")
        }
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true

        // The body has exactly three keys: followee_id, follower_id and state. A state constant
        // named PENDING, for example, would be sent as pending.
        val jsonObject = JSONObject()
        jsonObject.put("followee_id", followeeID)
        jsonObject.put("follower_id", followerID)
        // The server names states in lower case.
        jsonObject.put("state", state.name.lowercase())
        val requestData = jsonObject.toString().toByteArray()
        // Must be set before the output stream is fetched; the length counts UTF-8 bytes.
        connection.setFixedLengthStreamingMode(requestData.size)
        val connectionOutputStream = connection.outputStream
        if (connectionOutputStream == null) {
            throw NullPointerException("<centralServerSaveFollow> connectionOutputStream is null.")
        }
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(requestData)
        // flush pushes the buffered body out before the response is requested.
        outputStream.flush()

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        // Only 200 is success; any other code, including other 2xx codes, goes to the failure
        // branch.
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerSaveFollow> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    // read returns -1 at end of stream and ends the loop; a 1100-byte body could
                    // arrive as 1024 then 76 bytes.
                    val bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                // Kotlin's String(ByteArray) decodes as UTF-8; a body that is not a JSON object
                // throws and reaches the failure callback.
                val responseJSONObject = JSONObject(String(responseOutputStream.toByteArray()))
                // getJSONObject throws when follow is absent or not an object, and getInt or
                // getString throw on a missing or mistyped field; each case ends in the failure
                // callback.
                val followJSONData = responseJSONObject.getJSONObject("follow")
                // The ids come from the response, not the arguments, so the Follow shows what the
                // server stored.
                val follow = Follow(followJSONData.getInt("followee_id"), followJSONData.getInt("follower_id"),
                    followStateFromString(followJSONData.getString("state")))
                // This callback runs inside the try, so a throw from it is caught and the failure
                // callback then runs as well.
                callbacks.onSaveFollowSuccess(follow)
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerSaveFollow> Unsupported response code: $responseCode")
                callbacks.onSaveFollowFailure()
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveFollow> Caught exception: $exception")
        callbacks.onSaveFollowFailure()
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

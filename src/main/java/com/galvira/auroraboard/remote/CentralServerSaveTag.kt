package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.Tag
import com.galvira.auroraboard.net.APIServer

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Saves a tag (or, with isListed false, takes it back) on the central server. Returns true only on
 * success.
 */
fun centralServerSaveTag(apiServer: APIServer, token: String, tag: Tag): Boolean {
    var connection: HttpURLConnection? = null
    var outputStream: OutputStream? = null
    try {
        val urlString = "https://${apiServer.host}/v1/tags"
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerSaveTag> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerSaveTag> connection is null.")
        }
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true

        val jsonObject = JSONObject()
        jsonObject.put("entity_uuid", tag.entityUUID)
        jsonObject.put("user_id", tag.userId)
        jsonObject.put("name", tag.name)
        jsonObject.put("is_listed", tag.isListed)
        val requestData = jsonObject.toString().toByteArray()
        // Must be set before the output stream is fetched; the length counts UTF-8 bytes.
        connection.setFixedLengthStreamingMode(requestData.size)
        val connectionOutputStream = connection.outputStream
        if (connectionOutputStream == null) {
            throw NullPointerException("<centralServerSaveTag> connectionOutputStream is null.")
        }
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(requestData)
        outputStream.flush()

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                return true
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerSaveTag> Unsupported response code: $responseCode")
                return false
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveTag> Caught exception: $exception")
        return false
    } finally {
        // Each stream is closed in its own try, so one failed close skips neither the others nor
        // the disconnect.
        try {
            outputStream?.close()
        } catch (ignore: IOException) {
        }
        connection?.disconnect()
    }
}

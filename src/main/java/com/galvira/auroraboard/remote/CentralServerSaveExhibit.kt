/*
 * Posts the climb UUID and serial number as JSON to the exhibits endpoint of the given domain,
 * with a bearer token. The body's length is fixed before the output stream is opened, and the
 * request goes out when responseCode is read. Any status other than 200 is logged and thrown as
 * IOException.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Records that a climb was shown on the board with the serial number. Throws on any failure.
 */
fun centralServerSaveExhibit(domain: String, token: String, climbUUID: String, serialNumber: String) {
    // Both start null and are set only once created, so the finally block cleans up only what
    // exists.
    var connection: HttpURLConnection? = null
    var outputStream: OutputStream? = null
    try {
        val rawConnection = URL("https://$domain/v1/exhibits").openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerSaveExhibit> rawConnection is null.")
        }
        // For a connection that is not HTTP, as? yields null, so the check below throws
        // NullPointerException instead of ClassCastException.
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerSaveExhibit> connection is null.")
        }
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true

        val jsonObject = JSONObject()
        jsonObject.put("climb_uuid", climbUUID)
        jsonObject.put("serial_number", serialNumber)
        val requestData = jsonObject.toString().toByteArray()
        // This has to be set before outputStream is fetched. requestData.size counts the UTF-8
        // bytes from toByteArray, not characters.
        connection.setFixedLengthStreamingMode(requestData.size)
        val connectionOutputStream = connection.outputStream
        if (connectionOutputStream == null) {
            throw NullPointerException("<centralServerSaveExhibit> connectionOutputStream is null.")
        }
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(requestData)
        outputStream.flush()

        // Reading this sends the request and waits for the reply, so network errors throw here and
        // reach the caller uncaught.
        val responseCode = connection.responseCode
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Log.d("<AuroraBoard>", "<centralServerSaveExhibit> Unsupported response code: $responseCode")
            throw IOException("<centralServerSaveExhibit> Unsupported response code: $responseCode")
        }
    } finally {
        // A failed close is ignored so that disconnect still runs.
        try {
            outputStream?.close()
        } catch (ignore: IOException) {
        }
        connection?.disconnect()
    }
}

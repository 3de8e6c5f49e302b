/*
 * Fetches the exhibits for one board, identified by serial number, from the Central Server with an
 * authenticated GET and reports through ReadExhibitsCallbacks. The filter object is passed back
 * unchanged to both the success and failure callbacks, so a caller with several requests in flight
 * can tell which one finished. A 200 reply is read fully, parsed as JSON, and its "exhibits" array
 * is converted by exhibitsFromJSONData. A missing key gives an empty list, while a non-200 status
 * or any exception gives a failure. Network I/O blocks the calling thread.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log

import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.exhibitsFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Connect to the Central Server to obtain exhibits for a board.
fun centralServerReadExhibits(domain: String, token: String,
                              parameters: ExhibitsFilter, callbacks: ReadExhibitsCallbacks) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {

        // Set up parameters, connection, and request headers.
        val builder = Uri.Builder()
        builder.scheme("https")
        builder.authority(domain)
        builder.appendPath("v1")
        builder.appendPath("exhibits")
        // serial_number is always sent; before and after are left out when null rather than sent
        // empty. For example, a filter with only after set produces serial_number and after
        // parameters and no before.
        builder.appendQueryParameter("serial_number", parameters.serialNumber)
        if (parameters.before != null) {
            builder.appendQueryParameter("before", parameters.before)
        }
        if (parameters.after != null) {
            builder.appendQueryParameter("after", parameters.after)
        }
        val urlString = builder.toString()
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerReadExhibits> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerReadExhibits> connection is null.")
        }
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false
        // Reading responseCode sends the request and throws on connection failure.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerReadExhibits> responseInputStream is null.")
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
                // Decoded with the platform default charset, which is UTF-8 on Android.
                val response = String(data)
                val responseJSONObject = JSONObject(response)
                // A 200 reply lacking the "exhibits" key is still a success, delivered as an empty
                // list.
                val exhibits: List<Exhibit> = if (responseJSONObject.has("exhibits")) {
                    val exhibitsJSONData = responseJSONObject.getJSONArray("exhibits")
                    exhibitsFromJSONData(exhibitsJSONData)
                } else {
                    listOf()
                }
                callbacks.onReadExhibitsSuccess(exhibits, parameters)
            }
            else -> {
                // Non-200 codes are not logged, unlike exceptions, and their error body is never
                // read.
                callbacks.onReadExhibitsFailure(parameters)
            }
        }
    } catch (exception: Exception) {
        // This also catches exceptions thrown by onReadExhibitsSuccess, which then leads to a
        // second callback, a failure, for the same request.
        Log.d("<AuroraBoard>", "<centralServerReadExhibits> Exception: $exception")
        callbacks.onReadExhibitsFailure(parameters)
    } finally {
        try {
            // Each close is guarded on its own, so one IOException cannot prevent the other close
            // or the disconnect.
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

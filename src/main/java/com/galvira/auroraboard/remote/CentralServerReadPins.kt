/*
 * Fetches gym pins of the requested types from the Central Server and reports them through
 * ReadPinsCallbacks. Unlike the other Central Server calls in this package, the GET takes no token
 * and sends no Authorization header. On a 200 reply the body is buffered and parsed as JSON.
 * gymPinsFromJSONData converts the "gyms" array into a mutable list, and a missing key gives an
 * empty mutable list. Any other status or any exception calls onReadPinsFailure, and only
 * exceptions are logged.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log

import com.galvira.auroraboard.model.gymPinsFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Connect to the Central Server to obtain gym pins.
fun centralServerReadPins(domain: String, types: List<String>,
                          callbacks: ReadPinsCallbacks) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        // Set up request parameters and connection.
        val builder = Uri.Builder()
        builder.scheme("https")
        builder.authority(domain)
        builder.appendPath("v1")
        builder.appendPath("pins")
        // The types are sent as one comma-joined value in list order, with duplicates kept; for
        // example, ["a", "b"] becomes "a,b" before the builder percent-encodes it.
        builder.appendQueryParameter("types", types.joinToString(","))
        val urlString = builder.toString()
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerReadPins> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerReadPins> connection is null.")
        }
        // No Authorization header is set, so this endpoint is called without credentials.
        connection.requestMethod = "GET"
        connection.doInput = true
        connection.doOutput = false
        // This read sends the request; network failures throw here and reach the catch block.
        val responseCode = connection.responseCode

        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerReadPins> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    // Reads the body in 1024-byte chunks until read returns -1 at end of stream.
                    val bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }

                val data = responseOutputStream.toByteArray()
                val response = String(data)
                val responseJSONObject = JSONObject(response)
                val pins = if (responseJSONObject.has("gyms")) {
                    val pinsJSONData = responseJSONObject.getJSONArray("gyms")
                    // toMutableList builds a new mutable list, so the callback gets a list it can
                    // modify.
                    gymPinsFromJSONData(pinsJSONData).toMutableList()
                } else {
                    mutableListOf()
                }
                callbacks.onReadPinsSuccess(pins)
            }
            else -> {
                // Non-200 codes fail silently, without logging the code.
                callbacks.onReadPinsFailure()
            }
        }
    } catch (exception: Exception) {
        // A throwing onReadPinsSuccess is also caught here, so a failure callback can follow a
        // success callback for the same call.
        Log.d("<AuroraBoard>", "<centralServerReadPins> Exception: $exception")
        callbacks.onReadPinsFailure()
    } finally {
        try {
            // The streams are closed separately so an IOException from one close does not skip the
            // other or the disconnect.
            responseOutputStream?.close()
        } catch (ignore: IOException) {}
        try {
            responseInputStream?.close()
        } catch (ignore: IOException) {}
        connection?.disconnect()
    }
}

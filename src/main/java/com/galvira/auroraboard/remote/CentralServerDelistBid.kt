/*
 * Sends an authenticated HTTP DELETE for one bid to the Central Server. It reports the outcome
 * only through the given callbacks and returns nothing. The call blocks on network I/O, so callers
 * run it off the Android main thread; if it runs there, the platform exception is caught below and
 * reported as a failure. On a 200 reply the body is buffered whole and parsed as JSON. Its
 * "events" array goes to the handler first, and only then is success signalled; every other path
 * ends in the failure callback.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Connect to the Central Server to delist a bid.
internal fun centralServerDelistBid(domain: String, token: String, bidUUID: String,
                           handleServerEvents: HandleDelistBidServerEvents,
                           callbacks: DelistBidCallbacks) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        // The bid UUID is put into the path as-is, with no percent-encoding, so it has to be
        // URL-safe already.
        val urlString = "https://$domain/v1/bids/$bidUUID"
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerDelistBid> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerDelistBid> connection is null.")
        }
        connection.requestMethod = "DELETE"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false
        // Reading responseCode is what actually sends the request; a connection failure throws an
        // IOException here, which lands in the catch block.
        val responseCode = connection.responseCode
        // Only 200 counts as success; every other code, 204 included, takes the failure branch
        // without reading the error body.
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerDelistBid> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // Copies the body in 1024-byte chunks until read returns -1 at end of stream; a
                // zero count also ends the loop.
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }

                val data = responseOutputStream.toByteArray()
                // Decodes with the platform default charset, which is UTF-8 on Android.
                val response = String(data)
                val responseJSONObject = JSONObject(response)
                // A 200 reply without an "events" key is still reported as a failure.
                if (responseJSONObject.has("events")) {
                    val eventsJSONData = responseJSONObject.getJSONArray("events")
                    // Events are handed to the handler before the success callback, so that work
                    // is finished by the time the caller hears of success.
                    handleServerEvents.handleDelistBidServerEvents (eventsJSONData)
                    callbacks.onDelistBidSuccess()
                } else {
                    Log.d("<AuroraBoard>",
                          "<centralServerDelistBid> Unsupported response code: $responseCode")
                    callbacks.onDelistBidFailure()
                }
            }
            else -> {
                Log.d("<AuroraBoard>",
                      "<centralServerDelistBid> Unsupported response code: $responseCode")
                callbacks.onDelistBidFailure()
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerDelistBid> Caught exception: $exception")
        callbacks.onDelistBidFailure()
    } finally {
        // Each close has its own guard, so an IOException from one cannot stop the other close or
        // skip disconnect.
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

/*
 * Sends one bid record to the central server as a JSON PUT to /v1/bids/{uuid}, authorized with the
 * bearer token, and waits for the reply on the calling thread. The body carries the bid's
 * identity, climb, angle, mirror flag, count, comment and climbed_at time. A 200 reply with an
 * "events" array passes those events to handleServerEvents and then calls onSaveBidSuccess with
 * the same details. Every other outcome, including thrown exceptions, calls onSaveBidFailure. The
 * finally block releases each opened resource whichever path was taken.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.BidDetails
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import org.json.JSONObject

internal fun centralServerSaveBid(
        domain: String, token: String, details: BidDetails,
        handleServerEvents: HandleSaveBidServerEvents,
        callbacks: SaveBidCallbacks
) {
    // These are nullable and declared before the try so that cleanup can run after a failure at
    // any step.
    var connection: HttpURLConnection? = null
    var outputStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        // Open a connection.
        val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'")
        val urlString = "https://$domain/v1/bids/${details.uuid}"
        // Throwing here on null or on a non-HTTP connection sends the case through the catch block
        // and its failure callback.
        val rawConnection = (URL(urlString)).openConnection() ?:
        throw NullPointerException("<centralServerSaveBid> rawConnection is null.")
        connection = (rawConnection as? HttpURLConnection) ?:
        throw NullPointerException("<centralServerSaveBid> connection is null.")
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true

        // Write the request body.
        val jsonObject = JSONObject()
        jsonObject.put("uuid", details.uuid)
        jsonObject.put("user_id", details.userID)
        jsonObject.put("climb_uuid", details.climbUUID)
        jsonObject.put("angle", details.angle)
        jsonObject.put("is_mirror", details.isMirror)
        jsonObject.put("bid_count", details.bidCount)
        jsonObject.put("comment", details.comment)
        // The pattern has no zone, so the device's default zone applies. The quoted 000 follows
        // the milliseconds, so 5 ms is written as .005000.
        jsonObject.put("climbed_at", timestampFormat.format(details.climbedAt))
        val requestBody = jsonObject.toString()
        val requestData = requestBody.toByteArray()
        // The byte length, not the string length, is declared, since multi-byte UTF-8 characters
        // count more than once. This call must come before outputStream is first accessed.
        connection.setFixedLengthStreamingMode(requestData.size)
        val connectionOutputStream = connection.outputStream ?:
        throw NullPointerException("<centralServerSaveBid> connectionOutputStream is null.")
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(requestData)
        outputStream.flush()

        // Read the response.
        val responseCode = connection.responseCode
        // Any status other than 200 skips the read block entirely and is logged as unsupported
        // below.
        val isHttpOK = (responseCode == HttpURLConnection.HTTP_OK)
        when {
            // Success.
            isHttpOK -> {
                responseInputStream = connection.inputStream ?:
                throw NullPointerException("<centralServerSaveBid> responseInputStream is null.")
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (true) {
                    // The loop stops when read returns -1. The ByteArrayOutputStream accumulates
                    // the whole body in memory.
                    bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                val responseBody = responseOutputStream.toByteArray()
                val responseData = String(responseBody)
                val responseObject = JSONObject(responseData)
                // A 200 reply missing "events" is treated as failure by falling out of the when.
                if (responseObject.has("events")) {
                    val events = responseObject.getJSONArray("events")
                    // If the handler throws, onSaveBidSuccess is not called and the catch block
                    // calls onSaveBidFailure instead.
                    handleServerEvents.handleSaveBidServerEvents(events)
                    callbacks.onSaveBidSuccess(details)
                    return
                }
            }
        }

        // Failure.
        Log.d("<AuroraBoard>","<centralServerSaveBid> Unsupported response code: $responseCode")
        callbacks.onSaveBidFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>","<centralServerSaveBid> Caught exception: $e")
        callbacks.onSaveBidFailure()
    } finally {
        // Every close is guarded separately so that one IOException cannot prevent the rest, and
        // disconnect always runs.
        try {
            responseOutputStream?.close()
        } catch (e: IOException) { }
        try {
            responseInputStream?.close()
        } catch (e: IOException) { }
        try {
            outputStream?.close()
        } catch (e: IOException) { }
        connection?.disconnect()
    }
}

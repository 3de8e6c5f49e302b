/*
 * Delists one circuit on the central server through an authenticated DELETE, blocking the calling
 * thread, and reports back through the callbacks. Only a 200 reply is parsed: the whole body is
 * read as JSON, its events array is passed to the handler, then success is signalled. Other
 * statuses, a reply lacking events or an exception each lead to the failure callback. Finally
 * closes the streams and disconnects regardless.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Connect to the Central Server to delist a circuit.
internal fun centralServerDelistCircuit(domain: String, token: String, circuitUUID: String,
        handleServerEvents: HandleDelistCircuitServerEvents,
        callbacks: DelistCircuitCallbacks) {
    // Kept outside try and nullable, so finally sees only what was actually opened.
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        val urlString = "https://$domain/v1/circuits/$circuitUUID"
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerDelistCircuit> rawConnection is null.")
        }
        // as? yields null for a non-HTTP connection; throwing then routes it to the catch and the
        // failure callback.
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerDelistCircuit> connection is null.")
        }
        connection.requestMethod = "DELETE"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        // Statuses other than 200, including 201 or 204, are treated as failures.
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerDelistCircuit> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // Copies the body in 1024-byte chunks until read reports end of stream with -1.
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                // Malformed JSON throws here, which the catch reports as failure.
                val responseJSONObject = JSONObject(String(responseOutputStream.toByteArray()))
                // A 200 without "events" is a failure. Events are handled before the success callback;
                // if the handler throws, the failure callback runs instead.
                if (responseJSONObject.has("events")) {
                    // getJSONArray throws if "events" holds something other than an array, which
                    // also ends in failure.
                    handleServerEvents.handleDelistCircuitServerEvents(responseJSONObject.getJSONArray("events"))
                    callbacks.onDelistCircuitSuccess()
                } else {
                    Log.d("<AuroraBoard>", "<centralServerDelistCircuit> No events in the response.")
                    callbacks.onDelistCircuitFailure()
                }
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerDelistCircuit> Unsupported response code: $responseCode")
                callbacks.onDelistCircuitFailure()
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerDelistCircuit> Caught exception: $exception")
        callbacks.onDelistCircuitFailure()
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

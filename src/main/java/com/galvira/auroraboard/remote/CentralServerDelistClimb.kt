/*
 * Sends one authenticated DELETE for the climb and reduces the outcome to a Boolean: any status
 * but 200, and any exception such as a network error or a non-HTTP connection, is logged and gives
 * false. Unlike the delist calls for ascents and circuits, the body is never read and no server
 * events are handled.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.net.APIServer

import java.net.HttpURLConnection
import java.net.URL

/**
 * Delists a climb on the central server. Returns true only on success.
 */
fun centralServerDelistClimb(apiServer: APIServer, token: String, climbUUID: String): Boolean {
    var connection: HttpURLConnection? = null
    try {
        val urlString = "https://${apiServer.host}/v1/climbs/$climbUUID"
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerDelistClimb> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerDelistClimb> connection is null.")
        }
        connection.requestMethod = "DELETE"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        // Only 200 counts; a 204 No Content, for example, returns false.
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                return true
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerDelistClimb> Unsupported response code: $responseCode")
                return false
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerDelistClimb> Caught exception: $exception")
        return false
    } finally {
        // Runs after either return; there are no streams to close since the body is never opened.
        connection?.disconnect()
    }
}

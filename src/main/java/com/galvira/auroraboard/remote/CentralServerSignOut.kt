package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.net.APIServer

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Ends the session on the central server. Throws on any failure, so the caller keeps its local
 * session.
 */
fun centralServerSignOut(apiServer: APIServer, session: Session) {
    var connection: HttpURLConnection? = null
    try {
        val urlString = "https://${apiServer.host}/v1/sessions"
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerSignOut> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerSignOut> connection is null.")
        }
        connection.requestMethod = "DELETE"
        connection.setRequestProperty("Authorization", "Bearer ${session.token}")
        connection.doInput = true
        connection.doOutput = false

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                // The server has ended the session.
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerSignOut> Unsupported response code: $responseCode")
                throw IOException("<centralServerSignOut> Unsupported response code: $responseCode")
            }
        }
    } finally {
        connection?.disconnect()
    }
}

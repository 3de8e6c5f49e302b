package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.BetaLinkReport
import com.galvira.auroraboard.net.APIServer

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Reports a beta link to the central server. Throws on any failure.
 */
fun centralServerReportBetaLink(apiServer: APIServer, token: String, report: BetaLinkReport) {
    var connection: HttpURLConnection? = null
    var outputStream: OutputStream? = null
    try {
        val urlString = "https://${apiServer.host}/v1/beta_link_reports"
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerReportBetaLink> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerReportBetaLink> connection is null.")
        }
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true

        val jsonObject = JSONObject()
        jsonObject.put("user_id", report.userId)
        jsonObject.put("link", report.link)
        jsonObject.put("message", report.message)
        val requestData = jsonObject.toString().toByteArray()
        // Must be set before the output stream is fetched; the length counts UTF-8 bytes.
        connection.setFixedLengthStreamingMode(requestData.size)
        val connectionOutputStream = connection.outputStream
        if (connectionOutputStream == null) {
            throw NullPointerException("<centralServerReportBetaLink> connectionOutputStream is null.")
        }
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(requestData)
        outputStream.flush()

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                // The report is filed.
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerReportBetaLink> Unsupported response code: $responseCode")
                throw IOException("<centralServerReportBetaLink> Unsupported response code: $responseCode")
            }
        }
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

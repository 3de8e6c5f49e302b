/*
 * Fetches a climb's statistics with an authenticated GET to a URL the caller builds in full, then
 * turns the "difficulties" array inside the response's "climb_info" object into a ClimbInfo. Only
 * a 200 status has its body read; every other status is logged and thrown as IOException. Nothing
 * is caught, so JSON and network errors also reach the caller. The finally block closes both
 * streams and disconnects in every case.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.ClimbInfo
import com.galvira.auroraboard.model.ClimbInfoBar

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Reads a climb's statistics at one angle from the given URL: one bar per difficulty logged.
 * Throws on any response but 200, or when the body cannot be read.
 */
fun remoteReadClimbInfo(url: String, token: String): ClimbInfo {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        // The url is used exactly as given, so a malformed one throws MalformedURLException here,
        // before any connection exists.
        val rawConnection = URL(url).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<remoteReadClimbInfo> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<remoteReadClimbInfo> connection is null.")
        }
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        // No body is sent, so no output stream is opened and none needs closing.
        connection.doOutput = false

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<remoteReadClimbInfo> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                val responseJSONObject = JSONObject(String(responseOutputStream.toByteArray()))
                // A missing "climb_info" or "difficulties" key throws JSONException, while an
                // empty array gives a ClimbInfo with no bars.
                val difficultiesJSONData = responseJSONObject.getJSONObject("climb_info").getJSONArray("difficulties")
                val bars = mutableListOf<ClimbInfoBar>()
                // Bars keep the server's array order; for example, [{"difficulty": 16, "count":
                // 3}, {"difficulty": 17, "count": 1}] yields two bars, (16, 3) then (17, 1).
                for (i in 0 until difficultiesJSONData.length()) {
                    val barJSONData = difficultiesJSONData.getJSONObject(i)
                    bars.add(ClimbInfoBar(barJSONData.getInt("difficulty"), barJSONData.getInt("count")))
                }
                return ClimbInfo(bars)
            }
            else -> {
                // Statuses other than 200 are not parsed, so any error body is left unread.
                Log.d("<AuroraBoard>", "<remoteReadClimbInfo> Unsupported response code: $responseCode")
                throw IOException("<remoteReadClimbInfo> Unsupported response code: $responseCode")
            }
        }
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

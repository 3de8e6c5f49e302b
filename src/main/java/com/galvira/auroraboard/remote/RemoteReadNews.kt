/*
 * Fetches a URL with one GET and wraps the whole response body in a News. Only HTTP 200 gives a
 * News; any other status, and any exception thrown while connecting or reading, is logged at debug
 * level and gives null. The connection and streams are kept in nullable locals declared before the
 * try, so the finally block can release whichever of them were opened, however the try ended.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.News

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the news served at the given URL (no session needed). Returns null on any failure.
 */
fun remoteReadNews(url: String): News? {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        val rawConnection = URL(url).openConnection()
        // These thrown exceptions are caught below, so they also end in a null result.
        if (rawConnection == null) {
            throw NullPointerException("<remoteReadNews> rawConnection is null.")
        }
        // A URL whose scheme is not http or https, such as file:, gives a connection of another
        // type, so the cast yields null.
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<remoteReadNews> connection is null.")
        }
        connection.requestMethod = "GET"
        connection.doInput = true
        connection.doOutput = false

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<remoteReadNews> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    // read returns -1 at the end of the stream, which ends the loop.
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                // The bytes are decoded with the platform's default charset.
                val text = String(responseOutputStream.toByteArray())
                return News(text)
            }
            else -> {
                // A 204, 404 or 500 response, for example, ends here and the body is never read.
                Log.d("<AuroraBoard>", "<remoteReadNews> Unsupported response code: $responseCode")
                return null
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<remoteReadNews> Caught exception: $exception")
        return null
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

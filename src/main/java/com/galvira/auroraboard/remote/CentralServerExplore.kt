/*
 * Runs an authenticated GET search against the central server on the calling thread and hands the
 * parsed results to the callbacks. The URL is built with Uri.Builder, leaving out any null
 * parameter. A 200 body is read whole as JSON. Each result tagged as a profile is turned into a
 * profile through profileFromJSONData, and the list goes to the success callback in server order.
 * Any other status or any exception calls the failure callback, and finally releases the streams
 * and connection.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log

import com.galvira.auroraboard.model.ExploreResult
import com.galvira.auroraboard.model.profileFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

// Connect to the Central Server to search profiles ("profile", the default) or gyms ("gym") whose
// username or name holds the query.
fun centralServerExplore(domain: String, token: String, query: String?, type: String?,
        callbacks: ExploreCallbacks) {
    // Nullable and outside try, so finally can close what was opened before a failure.
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        val builder = Uri.Builder()
        builder.scheme("https")
        builder.authority(domain)
        builder.appendPath("v1")
        builder.appendPath("explore")
        // Null parameters are left out.
        if (query != null) {
            builder.appendQueryParameter("q", query)
        }
        if (type != null) {
            builder.appendQueryParameter("type", type)
        }
        val urlString = builder.toString()
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerExplore> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerExplore> connection is null.")
        }
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        // Only 200 is success; every other status reports failure.
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerExplore> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // Reads 1024-byte chunks until read returns -1 at end of stream.
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                val responseJSONObject = JSONObject(String(responseOutputStream.toByteArray()))
                // Results of an unknown "_type" are skipped; no "results" gives an empty list.
                val results = mutableListOf<ExploreResult>()
                // optJSONArray also gives null when "results" is not an array, so that case yields
                // an empty list too.
                val resultsJSONData = responseJSONObject.optJSONArray("results") ?: JSONArray()
                for (i in 0 until resultsJSONData.length()) {
                    val itemJSONData = resultsJSONData.getJSONObject(i)
                    // optString on a missing "_type" gives a value that never equals "profile", so
                    // such items are skipped as well.
                    if (itemJSONData.optString("_type") == "profile") {
                        // A null from profileFromJSONData drops the item instead of failing the
                        // search.
                        profileFromJSONData(itemJSONData)?.let { results.add(it) }
                    }
                }
                // An empty list is still passed to the success callback.
                callbacks.onExploreSuccess(results)
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerExplore> Unsupported response code: $responseCode")
                callbacks.onExploreFailure()
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerExplore> Caught exception: $exception")
        callbacks.onExploreFailure()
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

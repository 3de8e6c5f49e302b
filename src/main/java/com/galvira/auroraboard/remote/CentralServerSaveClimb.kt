/*
 * Serializes a ClimbDetails into JSON and PUTs it to the server named by apiServer.host. On a 200
 * it parses the response's "climb" object back into a Climb. Control runs in a fixed order: open
 * and configure the connection, write the fixed-length body, read the status, read the body, then
 * parse it. Every non-200 status and every caught Exception is logged and yields null. The call
 * blocks the calling thread, and each return inside the try still runs the finally cleanup before
 * the caller gets the value.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.climbFromJSONData
import com.galvira.auroraboard.net.APIServer

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves a climb on the central server (a new one under a fresh 32-character uuid when
 * climbDetails.uuid is null) and returns the climb as the server saved it, with setter, hsm and
 * edges worked out there. Returns null on any failure.
 */
fun centralServerSaveClimb(apiServer: APIServer, token: String, climbDetails: ClimbDetails): Climb? {
    // These are nullable locals outside the try so the finally block can close only what was
    // actually opened before a failure.
    var connection: HttpURLConnection? = null
    var outputStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        // A given uuid is reused, so the PUT targets that climb. Otherwise a random UUID loses its
        // 4 hyphens (36 characters become 32). That generated uuid is never handed back on
        // failure, so calling again with the same climbDetails creates a different one.
        val climbUUID = climbDetails.uuid ?: UUID.randomUUID().toString().replace("-", "")
        val urlString = "https://${apiServer.host}/v1/climbs/$climbUUID"
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerSaveClimb> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerSaveClimb> connection is null.")
        }
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true

        // Each placement becomes one object, in the order of climbDetails.placements; an empty
        // list still sends "placements" as an empty array.
        val placementsJSON = JSONArray()
        for (placement in climbDetails.placements) {
            val placementJSON = JSONObject()
            placementJSON.put("placement_id", placement.placementId)
            placementJSON.put("placement_role_id", placement.roleId)
            placementJSON.put("frame", placement.frame)
            placementsJSON.put(placementJSON)
        }
        // Keys use the server's snake_case names; if any value put below is null, JSONObject.put
        // leaves that key out instead of sending JSON null.
        val jsonObject = JSONObject()
        jsonObject.put("uuid", climbUUID)
        jsonObject.put("layout_id", climbDetails.layoutId)
        jsonObject.put("name", climbDetails.name)
        jsonObject.put("description", climbDetails.description)
        jsonObject.put("hsm", climbDetails.hsm)
        jsonObject.put("edge_left", climbDetails.edgeLeft)
        jsonObject.put("edge_right", climbDetails.edgeRight)
        jsonObject.put("edge_bottom", climbDetails.edgeBottom)
        jsonObject.put("edge_top", climbDetails.edgeTop)
        jsonObject.put("frames_count", climbDetails.framesCount)
        jsonObject.put("frames_pace", climbDetails.framesPace)
        jsonObject.put("placements", placementsJSON)
        jsonObject.put("is_draft", climbDetails.isDraft)
        // Kotlin's toByteArray encodes as UTF-8, so a name with "é" costs 2 bytes for 1 character;
        // the declared length must come from this array, not the string length.
        val requestData = jsonObject.toString().toByteArray()
        // Must be set before the output stream is fetched; the length counts UTF-8 bytes.
        connection.setFixedLengthStreamingMode(requestData.size)
        // Fetching the output stream opens the connection, so every request property has to be set
        // before this line.
        val connectionOutputStream = connection.outputStream
        if (connectionOutputStream == null) {
            throw NullPointerException("<centralServerSaveClimb> connectionOutputStream is null.")
        }
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(requestData)
        // flush pushes all of requestData through the buffered wrapper before the status is read.
        outputStream.flush()

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        when (responseCode) {
            // Only 200 yields a climb; any other status, including other 2xx codes, returns null.
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerSaveClimb> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    // read returns -1 at end of stream; 0 also stops the loop.
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                // Decoded with the platform default charset.
                val responseJSONObject = JSONObject(String(responseOutputStream.toByteArray()))
                // A missing or non-object "climb" throws JSONException, which the catch turns into
                // null; whatever climbFromJSONData returns is passed straight to the caller.
                return climbFromJSONData(responseJSONObject.getJSONObject("climb"))
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerSaveClimb> Unsupported response code: $responseCode")
                return null
            }
        }
    } catch (exception: Exception) {
        // Only Exception is caught, so an Error propagates to the caller after the finally block
        // runs.
        Log.d("<AuroraBoard>", "<centralServerSaveClimb> Caught exception: $exception")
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
        try {
            outputStream?.close()
        } catch (ignore: IOException) {
        }
        // This runs on every path, including returns from inside the try, after all three streams
        // have been closed.
        connection?.disconnect()
    }
}

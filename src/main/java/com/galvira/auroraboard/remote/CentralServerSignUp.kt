/*
 * Registers a new user by POSTing username, email address and password as JSON to /v1/users on the
 * API server's host, then reads the reply. The body is written through a buffered, fixed-length
 * stream before the status code is examined. A 200 yields a Session parsed from the reply's
 * "session" object. A 400 with an "errors" object becomes a ValidationException built by
 * centralServerValidationIssues, and everything else is an IOException. Failures are never caught
 * here; the finally block only releases resources.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.sessionFromJSONData
import com.galvira.auroraboard.net.APIServer

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Creates a user on the central server and returns its first session. Throws ValidationException
 * when the server refuses fields (messages "<field>_<error>", e.g. "username_taken"), and another
 * exception on any other failure.
 */
fun centralServerSignUp(apiServer: APIServer, signUpDetails: SignUpDetails): Session {
    // These are kept nullable and outside the try so the finally block closes only what was opened
    // when some step throws.
    var connection: HttpURLConnection? = null
    var outputStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    try {
        val urlString = "https://${apiServer.host}/v1/users"
        val rawConnection = URL(urlString).openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerSignUp> rawConnection is null.")
        }
        // A connection that is not HTTP makes the safe cast give null, which is then thrown as
        // NullPointerException just like a missing connection.
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerSignUp> connection is null.")
        }
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        // No Authorization header is set, unlike the token-based calls in this package.
        connection.doInput = true
        connection.doOutput = true

        val jsonObject = JSONObject()
        jsonObject.put("username", signUpDetails.username)
        // The JSON key is "email_address", so validation issues for this field come back as keys
        // that start with "email_address_", not with the Kotlin property name.
        jsonObject.put("email_address", signUpDetails.emailAddress)
        jsonObject.put("password", signUpDetails.password)
        val requestData = jsonObject.toString().toByteArray()
        // Must be set before the output stream is fetched; the length counts UTF-8 bytes.
        connection.setFixedLengthStreamingMode(requestData.size)
        val connectionOutputStream = connection.outputStream
        if (connectionOutputStream == null) {
            throw NullPointerException("<centralServerSignUp> connectionOutputStream is null.")
        }
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(requestData)
        outputStream.flush()

        // Reading responseCode sends the request; network errors throw here.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                responseInputStream = connection.inputStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerSignUp> responseInputStream is null.")
                }
                responseOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // This loop reads until read returns -1 at end of stream, appending each chunk of
                // up to 1024 bytes, so the full body is buffered before JSON parsing starts.
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    if (bytesRead <= 0) {
                        break
                    }
                    responseOutputStream.write(buffer, 0, bytesRead)
                }
                // A reply that is not a JSON object, or that has no "session" object, throws
                // JSONException, and that exception propagates uncaught.
                val responseJSONObject = JSONObject(String(responseOutputStream.toByteArray()))
                val session = sessionFromJSONData(responseJSONObject.getJSONObject("session"))
                // A null from sessionFromJSONData is not returned; it is thrown as
                // NullPointerException.
                if (session == null) {
                    throw NullPointerException("<centralServerSignUp> session is null.")
                }
                // Returning from inside the try still runs the finally block first, so the streams
                // are closed and the connection is disconnected before the caller gets the
                // session.
                return session
            }
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                // On a 400 status the body is only available through errorStream.
                responseInputStream = connection.errorStream
                if (responseInputStream == null) {
                    throw NullPointerException("<centralServerSignUp> responseInputStream is null.")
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
                if (responseJSONObject.has("errors")) {
                    // For example, {"password": ["too short", "too common"]} yields two issues,
                    // "password_too_short" and "password_too_common". Repeated keys collapse
                    // because the issues are collected into a set.
                    throw ValidationException(centralServerValidationIssues(responseJSONObject.getJSONObject("errors")))
                }
                // A 400 body without "errors" ends here; it is thrown with the same message as
                // other statuses but is not logged.
                throw IOException("<centralServerSignUp> Unsupported response code: $responseCode")
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerSignUp> Unsupported response code: $responseCode")
                throw IOException("<centralServerSignUp> Unsupported response code: $responseCode")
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
        try {
            outputStream?.close()
        } catch (ignore: IOException) {
        }
        connection?.disconnect()
    }
}

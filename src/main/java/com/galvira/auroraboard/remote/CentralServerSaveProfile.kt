/*
 * Sends a user's profile edits to a central server as one multipart/form-data POST and reports the
 * outcome through a callback. The whole body is built in memory first, so its exact length is
 * known before any bytes are streamed. A 200 response means success. A 400 response whose JSON
 * body has an "errors" object becomes validation errors. Any other status, a 400 without "errors",
 * and any thrown exception all lead to onSaveProfileFailure. The streams and the connection are
 * released in the finally block on every path.
 */
package com.galvira.auroraboard.remote

import android.graphics.Bitmap
import android.util.Log

import com.galvira.auroraboard.model.AvatarClear
import com.galvira.auroraboard.model.AvatarUpload
import com.galvira.auroraboard.model.ProfileDetails
import com.galvira.auroraboard.model.profileValidationErrorsFromJSONData

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.UUID

import org.json.JSONObject

/**
 * Blocks the calling thread on network I/O, so on Android it must run off the main thread. If it
 * does not, the platform's exception is caught below and reported as a failure.
 */
fun centralServerSaveProfile(domain: String, token: String, details: ProfileDetails, callbacks: SaveProfileCallbacks)
{
    // These are nullable and declared outside the try so that finally can close whatever was
    // opened before a failure.
    var connection: HttpURLConnection? = null
    var outputStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var responseByteArrayOutputStream: ByteArrayOutputStream? = null

    try
    {
        val url = "https://$domain/v2/users/${details.id}/profile"

        val urlObject = URL(url)
        val urlConnection = urlObject.openConnection() ?: throw(NullPointerException("<centralServerSaveProfile> rawConnection is null."))
        // A failed cast is turned into an exception on purpose, so it reaches the catch block and
        // reports failure instead of continuing with a null connection.
        connection = urlConnection as? HttpURLConnection ?: throw(NullPointerException("<centralServerSaveProfile> connection is null."))

        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", "Bearer $token")

        // A random UUID boundary is very unlikely to appear inside field text or JPEG bytes. Such
        // a match would split a part early.
        val boundary = UUID.randomUUID().toString()

        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.doInput = true
        connection.doOutput = true

        val charset = Charset.forName("UTF-8")
        val byteArrayOutputStream = ByteArrayOutputStream()

        // Each part is "--boundary" and CRLF, a Content-Disposition line, a blank line, then the
        // value and CRLF. For example, a name of Ana yields --B, CRLF, Content-Disposition:
        // form-data; name="name", CRLF CRLF, Ana, CRLF.
        byteArrayOutputStream.write(("--$boundary\r\n").toByteArray(charset))
        byteArrayOutputStream.write("Content-Disposition: form-data; name=\"name\"\r\n\r\n".toByteArray(charset))
        byteArrayOutputStream.write((details.name + "\r\n").toByteArray(charset))

        byteArrayOutputStream.write(("--$boundary\r\n").toByteArray(charset))
        byteArrayOutputStream.write("Content-Disposition: form-data; name=\"email_address\"\r\n\r\n".toByteArray(charset))
        byteArrayOutputStream.write((details.emailAddress + "\r\n").toByteArray(charset))

        // A blank Instagram username is left out of the body entirely rather than sent as an empty
        // field.
        if (details.instagramUsername.isNotBlank())
        {
            byteArrayOutputStream.write(("--$boundary\r\n").toByteArray(charset))
            byteArrayOutputStream.write("Content-Disposition: form-data; name=\"instagram_username\"\r\n\r\n".toByteArray(charset))
            byteArrayOutputStream.write((details.instagramUsername + "\r\n").toByteArray(charset))
        }

        byteArrayOutputStream.write(("--$boundary\r\n").toByteArray(charset))
        byteArrayOutputStream.write("Content-Disposition: form-data; name=\"is_public\"\r\n\r\n".toByteArray(charset))
        byteArrayOutputStream.write((if (details.isPublic) "true\r\n" else "false\r\n").toByteArray(charset))

        // There are three cases. AvatarClear sends the literal text "null" as a plain field,
        // AvatarUpload sends a file part, and null sends no avatar field at all.
        when (details.avatarAction)
        {
            is AvatarClear ->
            {
                byteArrayOutputStream.write(("--$boundary\r\n").toByteArray(charset))
                byteArrayOutputStream.write("Content-Disposition: form-data; name=\"avatar\"\r\n\r\n".toByteArray(charset))
                byteArrayOutputStream.write("null\r\n".toByteArray(charset))
            }

            is AvatarUpload ->
            {
                byteArrayOutputStream.write(("--$boundary\r\n").toByteArray(charset))
                byteArrayOutputStream.write("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n".toByteArray(charset))
                byteArrayOutputStream.write("Content-Type: image/jpg\r\n\r\n".toByteArray(charset))
                // Compresses at quality 100 and writes the JPEG bytes straight into the same
                // buffer, between this part's headers and its trailing CRLF.
                details.avatarAction.resizedImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                byteArrayOutputStream.write("\r\n".toByteArray(charset))
            }

            null ->
            {
            }
        }

        val gymDetails = details.gymDetails

        if (gymDetails != null)
        {
            byteArrayOutputStream.write(("--$boundary\r\n").toByteArray(charset))
            // The "_update_gym" flag goes out first, and only when gym details exist. The gym
            // fields follow it.
            byteArrayOutputStream.write("Content-Disposition: form-data; name=\"_update_gym\"\r\n\r\n".toByteArray(charset))
            byteArrayOutputStream.write("true\r\n".toByteArray(charset))

            val gymDetailsData = gymDetails.toData()

            // Each entry from toData becomes its own field with a "gym_" prefix, so a key k is
            // sent as gym_k. Its value is sent as its toString text.
            for ((key, value) in gymDetailsData)
            {
                byteArrayOutputStream.write(("--$boundary\r\n").toByteArray(charset))
                byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"gym_$key\"\r\n\r\n").toByteArray(charset))
                byteArrayOutputStream.write(( value.toString() + "\r\n").toByteArray(charset))
            }
        }

        // The closing delimiter ends with "--" after the boundary, which marks the last part of
        // the body.
        byteArrayOutputStream.write(("--$boundary--\r\n").toByteArray(charset))

        val requestData = byteArrayOutputStream.toByteArray()

        // Fixed-length streaming sends a Content-Length equal to requestData.size and stops the
        // connection from buffering the body again. Writing a different byte count causes an
        // error.
        connection.setFixedLengthStreamingMode(requestData.size)

        val connectionOutputStream = connection.outputStream ?: throw(NullPointerException("StdPostRequest: execute: connectionOutputStream is null."))
        outputStream = BufferedOutputStream(connectionOutputStream)
        outputStream.write(requestData)
        outputStream.flush()

        // Reading responseCode finishes sending the request and waits for the server's status
        // line.
        val responseCode = connection.responseCode

        if (responseCode == 200)
        {
            callbacks.onSaveProfileSuccess()
        }
        else if (responseCode == 400)
        {
            // For error statuses the response body comes from errorStream, not inputStream.
            responseInputStream = connection.errorStream ?: throw(NullPointerException("<centralServerSaveProfile> responseInputStream is null."))
            responseByteArrayOutputStream = ByteArrayOutputStream()

            var responseInputStreamCount: Int
            val responseInputStreamBuffer = ByteArray(1024)

            // Copies the error body in 1024-byte chunks until read returns -1 at end of stream.
            while (true)
            {
                responseInputStreamCount = responseInputStream.read(responseInputStreamBuffer)
                if (responseInputStreamCount <= 0) break
                responseByteArrayOutputStream.write(responseInputStreamBuffer, 0, responseInputStreamCount)
            }

            val responseByteArray = responseByteArrayOutputStream.toByteArray()
            // Decodes with the platform default charset. A malformed body throws JSONException,
            // which the catch block reports as a failure.
            val jsonObject = JSONObject(String(responseByteArray))

            if (jsonObject.has("errors"))
            {
                val errorsJSONObject = jsonObject.getJSONObject("errors")
                callbacks.onSaveProfileValidationErrors(profileValidationErrorsFromJSONData(errorsJSONObject))
            }
            else
            {
                Log.d("<AuroraBoard>", "<centralServerSaveProfile> Unsupported response code: $responseCode")
                callbacks.onSaveProfileFailure()
            }
        }
        else
        {
            Log.d("<AuroraBoard>", "<centralServerSaveProfile> Unsupported response code: $responseCode")
            callbacks.onSaveProfileFailure()
        }
    }
    catch (ex: Exception)
    {
        // This catch handles I/O errors, JSON parse errors, and the NullPointerExceptions thrown
        // above. Each of them ends in onSaveProfileFailure.
        Log.d("<AuroraBoard>", "<centralServerSaveProfile> Caught exception: $ex")
        callbacks.onSaveProfileFailure()
    }
    finally
    {
        // Each close has its own try, so one failing close does not skip the others. disconnect
        // runs last.
        try
        {
            responseByteArrayOutputStream?.close()
        }
        catch (e: IOException)
        {
        }

        try
        {
            responseInputStream?.close()
        }
        catch (e: IOException)
        {
        }

        try
        {
            outputStream?.close()
        }
        catch (e: IOException)
        {
        }

        connection?.disconnect()
    }
}

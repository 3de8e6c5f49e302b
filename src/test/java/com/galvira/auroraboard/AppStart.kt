/*
 * Each started activity is built from the intent that led to it. settle then lets its background
 * work finish, and texts prints the visible tree. The next intent is taken from the application's
 * queue of started activities, until that queue is empty.
 */
package com.galvira.auroraboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galvira.auroraboard.controller.AuthActivity
import com.galvira.auroraboard.controller.SignInActivity
import com.galvira.auroraboard.controller.SplashActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (README, "Start"): launches SplashActivity with the real
 * Application, follows every activity the app starts, prints each one's class and visible texts,
 * and writes the last screen to target/start-screen.png. With -Dstart.signIn=user:password it
 * signs in on the sign-in screen when the app shows the auth screen. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    /**
     * The limit of 2 keeps every colon after the first in the password. "user" alone gives a
     * one-element list, so the password falls back to "".
     */
    private val signIn = System.getProperty("start.signIn")?.split(":", limit = 2)

    @Test
    fun start() {
        CentralServerStandIn.ensureRunning()
        var intent: Intent? = Intent(Intent.ACTION_MAIN).setClassName("com.galvira.decoyboard", SplashActivity::class.java.name)
        var last: Activity? = null
        // Each pass consumes one queued intent. The loop ends on the first screen that starts no
        // further activity.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().visible().get()
            settle()
            println("== ${activity.javaClass.simpleName}")
            texts(activity.window.decorView).forEach { println("   $it") }
            last = activity
            // started() only peeks at the queue, so a screen that has already moved on by itself
            // is left alone.
            if (signIn != null && !started()) {
                when (activity) {
                    is AuthActivity -> activity.findViewById<Button>(R.id.sign_in_button).performClick()
                    is SignInActivity -> {
                        activity.findViewById<EditText>(R.id.username_input).setText(signIn[0])
                        activity.findViewById<EditText>(R.id.password_input).setText(signIn.getOrElse(1) { "" })
                        activity.findViewById<Button>(R.id.submit_button).performClick()
                        settle()
                        // With no activity started, the sign-in screen is printed again so its
                        // error text shows.
                        if (!started()) texts(activity.window.decorView).forEach { println("   $it") }
                    }
                }
            }
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        // last is set on the first pass, because the loop begins with a non-null intent.
        val view = last!!.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== last screen: ${png.absolutePath}")
    }

    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null

    /** Runs the main looper until the app's worker threads are done (at most 30 s) or it starts an activity. */
    private fun settle() {
        val deadline = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // Threads made by Thread { } without a name get the default "Thread-N" names, so this
            // counts the app's own workers.
            val working = Thread.getAllStackTraces().keys.any { it.isAlive && it.name.startsWith("Thread-") }
            if (!working || started()) break
            Thread.sleep(50)
        } while (System.currentTimeMillis() < deadline)
        // A final idle runs the callbacks that workers posted to the main thread just before they
        // ended.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Hidden subtrees are skipped. An EditText shows its text, or its hint when empty, in
     * brackets. Multi-line text is joined with " / ".
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> listOf()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString().replace("\n", " / "))
        else -> listOf()
    }
}

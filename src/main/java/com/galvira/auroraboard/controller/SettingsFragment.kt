/*
 * Shows and saves the user's settings and signs out. Each control starts from the value
 * AllServices holds and saves its new value as soon as it changes. Sign-out runs on a worker
 * thread and, on success, replaces the task with the auth screen.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices

/**
 * The settings AllServices keeps per user: colour-blind hold rings, board auto-connect and
 * auto-disconnect interval (each saved as it changes), and signing out, which leads to the auth
 * screen.
 */
class SettingsFragment : Fragment() {

    companion object {
        fun newInstance(): Fragment = SettingsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        val colorBlind = view.findViewById<SwitchCompat>(R.id.color_blind_switch)
        colorBlind.isChecked = AllServices.readColorBlind()
        // With no session the change is not saved, though the switch still shows it.
        colorBlind.setOnCheckedChangeListener { _, isChecked ->
            AllServices.readSession()?.let { AllServices.saveColorBlind(it.userId, isChecked) }
        }

        val autoConnect = view.findViewById<SwitchCompat>(R.id.auto_connect_switch)
        autoConnect.isChecked = AllServices.readIsAutoConnect()
        autoConnect.setOnCheckedChangeListener { _, isChecked -> AllServices.saveIsAutoConnect(isChecked) }

        val intervals = AllServices.readAutoDisconnectIntervals()
        val autoDisconnect = view.findViewById<Spinner>(R.id.auto_disconnect_spinner)
        autoDisconnect.adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_dropdown_item,
            intervals.map { it.name })
        val current = AllServices.readAutoDisconnectInterval()
        // indexOfFirst gives -1 when the stored interval is not in the list; coerceAtLeast turns
        // that into the first entry.
        autoDisconnect.setSelection(intervals.indexOfFirst { it.interval == current }.coerceAtLeast(0))
        // The listener is attached after setSelection, yet a Spinner can still report its first
        // selection once laid out. That saves the selected entry's interval again, or the first
        // entry's when the stored one was not found.
        autoDisconnect.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                AllServices.saveAutoDisconnectInterval(intervals[position].interval)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        view.findViewById<Button>(R.id.sign_out_button).setOnClickListener { signOut(it) }
        return view
    }

    private fun signOut(button: View) {
        Log.d("<AuroraBoard>", "<SettingsFragment><signOut> BEGIN")
        // The button stays disabled until the attempt ends, so sign-out cannot start twice at
        // once.
        button.isEnabled = false
        Thread {
            // Any exception counts as a failed sign-out and is only logged.
            val signedOut = try {
                AllServices.signOut()
                true
            } catch (e: Exception) {
                Log.d("<AuroraBoard>", "<SettingsFragment><signOut> $e")
                false
            }
            Handler(Looper.getMainLooper()).post {
                button.isEnabled = true
                // The fragment may have been detached while signing out; then there is no activity
                // and nothing more is done.
                val activity = activity ?: return@post
                if (signedOut) {
                    startAuthActivity(activity)
                    // finishAffinity closes this task's activities, so Back cannot return to the
                    // signed-out user's screens.
                    activity.finishAffinity()
                } else {
                    Toast.makeText(activity, R.string.sign_out_failed, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}

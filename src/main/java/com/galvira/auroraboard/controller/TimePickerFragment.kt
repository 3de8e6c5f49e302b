/*
 * Builds a TimePickerDialog from a Date kept in the arguments. Once a time is set, it writes that
 * time into a Calendar holding the Date and sends the result to targetFragment.onActivityResult.
 * Cancelling sends nothing.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import java.util.Date

/**
 * Picks the time of day of a Date and keeps its day; answers the target fragment with the whole
 * Date under "date".
 */
class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {
    companion object {
        fun newInstance(date: Date): TimePickerFragment {
            val fragment = TimePickerFragment()
            val arguments = Bundle()
            arguments.putSerializable("date", date)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Lazy, so the arguments are read on first use. Only hour and minute are overwritten later, so
     * seconds and milliseconds stay: 10:15:42 picked as 18:05 becomes 18:05:42 on the same day.
     */
    private val calendar: Calendar by lazy {
        val calendar = Calendar.getInstance()
        calendar.time = requireArguments().getSerializable("date") as Date
        calendar
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog shows a 24-hour or AM/PM clock to match the device setting.
        return TimePickerDialog(requireContext(), this, calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireContext()))
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        val intent = Intent().putExtra("date", calendar.time)
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
    }
}

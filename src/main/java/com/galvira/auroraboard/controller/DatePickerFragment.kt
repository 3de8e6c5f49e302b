/*
 * newInstance stores the Date in the arguments; the lazy calendar reads it once and seeds the
 * dialog, and onDateSet writes the chosen day into that same calendar before sending it back as
 * RESULT_OK.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import java.util.Date

/**
 * Picks the day of a Date and keeps its time of day; answers the target fragment with the whole
 * Date under "date".
 */
class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    companion object {
        fun newInstance(date: Date): DatePickerFragment {
            val fragment = DatePickerFragment()
            val arguments = Bundle()
            arguments.putSerializable("date", date)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * One Calendar instance serves both the dialog and onDateSet, so the fields outside the date
     * keep their values from the argument.
     */
    private val calendar: Calendar by lazy {
        val calendar = Calendar.getInstance()
        calendar.time = requireArguments().getSerializable("date") as Date
        calendar
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return DatePickerDialog(requireContext(), this, calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // set(year, month, day) leaves hour, minute and second as they were; month is zero-based,
        // as the dialog reports it.
        calendar.set(year, month, dayOfMonth)
        val intent = Intent().putExtra("date", calendar.time)
        // If no target fragment was set, nothing receives the date.
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
    }
}

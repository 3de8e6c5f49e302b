/*
 * Builds an AlertDialog single-choice list from the options cached under the argument key. It
 * reports back through targetFragment.onActivityResult with targetRequestCode. With no target
 * fragment set, every answer is dropped.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galvira.auroraboard.service.ViewModelCache

/**
 * Dialog listing the options cached under viewModelCacheKey, the current value checked. A tap answers
 * the target fragment with the option's value under "value"; the button (when buttonText is given)
 * answers with no value; cancelling answers RESULT_CANCELED.
 */
class SinglePickerFragment : DialogFragment() {

    companion object {
        fun newInstance(title: String, viewModelCacheKey: String, currentlySelectedValue: String?,
                        buttonText: String?): SinglePickerFragment {
            val fragment = SinglePickerFragment()
            // The arguments sit in a Bundle so the dialog can be rebuilt after the fragment is
            // recreated.
            fragment.arguments = Bundle().apply {
                putString("title", title)
                putString("viewModelCacheKey", viewModelCacheKey)
                putString("currentlySelectedValue", currentlySelectedValue)
                putString("buttonText", buttonText)
            }
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        @Suppress("UNCHECKED_CAST")
        val options = ViewModelCache.getViewModel(arguments.getString("viewModelCacheKey")!!)
            as? List<SinglePickerOption> ?: listOf()
        val currentlySelectedValue = arguments.getString("currentlySelectedValue")
        // indexOfFirst gives -1 when no option has the current value. For example, with values "a"
        // and "b" and current "c" the result is -1, and -1 leaves no item checked.
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(arguments.getString("title"))
            .setSingleChoiceItems(options.map { it.label }.toTypedArray(),
                options.indexOfFirst { it.value == currentlySelectedValue }) { _, which ->
                answer(options[which].value)
            }
        // The neutral button exists only when buttonText is non-null.
        arguments.getString("buttonText")?.let { buttonText ->
            builder.setNeutralButton(buttonText) { _, _ -> answer(null) }
        }
        return builder.create()
    }

    /**
     * Back or a tap outside cancels the dialog. The dismiss in answer does not, so the target gets
     * a single result each time the dialog closes.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
    }

    private fun answer(value: String?) {
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().putExtra("value", value))
        dismiss()
    }
}

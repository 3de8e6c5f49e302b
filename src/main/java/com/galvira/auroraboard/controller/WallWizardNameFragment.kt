/*
 * Collects a wall name and, when AllServices.displayGyms returns true, a serial number, then asks
 * the shared view model to create the wall. onCreateView inflates and binds the views and wires
 * the save button. onActivityCreated runs after it: it fills the fields from the view model,
 * disables the wizard's next action and subscribes to state and error-message updates. Tapping
 * save pushes the trimmed field text into the view model before calling createWall. The observed
 * state then swaps the button for a progress view and, on COMPLETE, tells a WallWizardHost
 * activity that creation finished.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.viewmodel.WallWizardState

class WallWizardNameFragment : WallWizardStepFragment() {
    private lateinit var nameEditText: EditText
    private lateinit var nameErrorTextView: TextView

    private lateinit var serialNumberEditText: EditText
    private lateinit var serialNumberErrorTextView: TextView

    private lateinit var saveButton: View
    private lateinit var saveProgress: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wall_wizard_name, container, false)

        nameEditText = view.findViewById(R.id.name_edit_text)
        nameErrorTextView = view.findViewById(R.id.name_error_text_view)

        val serialNumberIntroText = view.findViewById<TextView>(R.id.serial_number_intro_text)
        serialNumberEditText = view.findViewById(R.id.serial_number_edit_text)
        serialNumberErrorTextView = view.findViewById(R.id.serial_number_error_text_view)

        val context = requireContext()
        // When displayGyms is false, the serial-number intro, field and error text are hidden. The
        // field is still bound, and its text is still read on save, so it sends whatever was
        // loaded into it from the view model.
        if (!AllServices.displayGyms(context)) {
            serialNumberIntroText.visibility = View.GONE
            serialNumberEditText.visibility = View.GONE
            serialNumberErrorTextView.visibility = View.GONE
        }

        saveButton = view.findViewById(R.id.save_button)
        saveProgress = view.findViewById(R.id.save_progress)

        saveButton.setOnClickListener { onSaveClicked() }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Relies on onCreateView having already assigned the lateinit view fields; touching them
        // earlier would throw UninitializedPropertyAccessException.
        nameEditText.setText(viewModel.getName())
        serialNumberEditText.setText(viewModel.getSerialNumber())

        // Next stays disabled on this step; moving on goes through save and the COMPLETE state
        // instead.
        viewModel.setNextEnabled(false)

        viewModel.observeState(this, Observer { updateState(it) })
        viewModel.observeNameErrorMessage(this, Observer {
            updateNameErrorMessage(it)
        })
        viewModel.observeSerialNumberErrorMessage(this, Observer {
            updateSerialNumberErrorMessage(it)
        })
    }

    private fun onSaveClicked() {
        // Both values are trimmed, so "  Main wall " is stored as "Main wall", and both are set
        // before createWall is called.
        viewModel.setName(nameEditText.text.toString().trim())
        viewModel.setSerialNumber(serialNumberEditText.text.toString().trim())
        viewModel.createWall()
    }

    private fun updateState(state: WallWizardState?) {
        when (state) {
            // A null state is handled like NORMAL: the save button shows and the progress view
            // hides.
            WallWizardState.NORMAL, null -> {
                saveProgress.visibility = View.GONE

                saveButton.visibility = View.VISIBLE
            }
            WallWizardState.SAVING -> {
                saveButton.visibility = View.GONE

                saveProgress.visibility = View.VISIBLE
            }
            // Both controls are hidden, and the host is notified only if the activity is a
            // WallWizardHost; otherwise the cast yields null and nothing is called.
            WallWizardState.COMPLETE -> {
                saveButton.visibility = View.GONE
                saveProgress.visibility = View.GONE

                (activity as? WallWizardHost)?.createWallCompleted()
            }
            else -> {
                // Any state outside the three handled values throws from inside the observer
                // callback.
                throw IllegalStateException("Sign in unsupported state $state")
            }
        }
    }

    private fun updateNameErrorMessage(nameErrorMessage: String?) {
        // Null and empty messages both clear and hide the error view; any other text is shown as
        // is. The serial-number handler below follows the same rule.
        if (nameErrorMessage == null || nameErrorMessage == "") {
            nameErrorTextView.text = ""
            nameErrorTextView.visibility = View.GONE
        } else {
            nameErrorTextView.text = nameErrorMessage
            nameErrorTextView.visibility = View.VISIBLE
        }
    }

    private fun updateSerialNumberErrorMessage(serialNumberErrorMessage: String?) {
        if (serialNumberErrorMessage == null || serialNumberErrorMessage == "") {
            serialNumberErrorTextView.text = ""
            serialNumberErrorTextView.visibility = View.GONE
        } else {
            serialNumberErrorTextView.text = serialNumberErrorMessage
            serialNumberErrorTextView.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Attaches an empty arguments bundle, since this step takes no parameters.
         */
        fun newInstance(): Fragment {
            val args = Bundle()

            val fragment = WallWizardNameFragment()
            fragment.arguments = args

            return fragment
        }
    }
}

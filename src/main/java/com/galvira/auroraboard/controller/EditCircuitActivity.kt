/*
 * Edits a circuit's color, name, description and privacy, keeping the edits in
 * EditCircuitViewModel so they survive recreation. Callers build the launch intent with
 * startIntent, and onCreate reads the title resource and the circuit back from it. onCreate builds
 * the color buttons and wires text and switch listeners that write straight into the view model.
 * Each observed state change runs update, which shows the spinner while saving, rebuilds the Save
 * item and alerts on failure. After a successful save, update returns the saved circuit with
 * RESULT_OK and finishes; the caller reads it back with circuit(intent).
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor

/**
 * The activity is its own OnCheckedChangeListener so it can be registered on the private switch.
 */
class EditCircuitActivity : AppCompatActivity(), CompoundButton.OnCheckedChangeListener {

	/*************/
	/* CONSTANTS */
	/*************/
	companion object {
		/**
		 * Item id of the Save menu item, matched in onOptionsItemSelected.
		 */
		private const val MENU_SAVE = 1

		/**
		 * Both extras are required, because titleRes() and circuit() throw when they are missing.
		 */
		fun startIntent(titleRes: Int, circuit: CircuitDetails): Intent {

			// Setting the component by package and class name lets the intent be built without a
			// Context.
			val result =
				Intent().setClassName("com.galvira.decoyboard", EditCircuitActivity::class.java.canonicalName!!)

			result.putExtra(EXTRA_TITLE_RES, titleRes)
			result.putExtra(EXTRA_CIRCUIT, circuit)

			return result
		}

		/**
		 * Uses the same circuit key as the launch intent, so circuit(intent) reads both.
		 */
		private fun resultIntent(circuit: CircuitDetails): Intent {
			val result = Intent()
			result.putExtra(EXTRA_CIRCUIT, circuit)
			return result
		}

		/**
		 * A missing extra gives null, and the safe cast plus elvis turns that into the
		 * NullPointerException.
		 */
		private fun titleRes(intent: Intent): Int {
			return (intent.getSerializableExtra(EXTRA_TITLE_RES) as? Int) ?: throw NullPointerException(
				"<EditCircuitActivity> No title resource in intent extras."
			)
		}

		fun circuit(intent: Intent): CircuitDetails {
			return (intent.getSerializableExtra(EXTRA_CIRCUIT) as? CircuitDetails) ?: throw NullPointerException(
				"<EditCircuitActivity> No circuit in intent extras."
			)
		}
	}

	/********************/
	/* INSTANCE MEMBERS */
	/********************/
	private val viewModel by lazy {
		// The factory's circuit only matters on first creation. After recreation, ViewModelProvider
		// hands back the existing view model, and with it the edits in progress.
		val viewModelFactory = EditCircuitViewModel.Factory(circuit(intent))
		// Keyed to this activity, so the same view model instance is returned across configuration
		// changes.
		ViewModelProvider(this, viewModelFactory)[EditCircuitViewModel::class.java]
	}

	/***********/
	/* METHODS */
	/***********/
	// implement OnCheckedChangeListener
	override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
		// Every toggle clears focus, but only the private switch writes to the view model,
		// inverted; for example, isChecked true sets isPublic false.
		clearFocusedTextEdit()
		if (buttonView == isPrivateSwitch) viewModel.isPublic = isChecked.not()
	}

	// AppCompatActivity overrides
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.edit_circuit)

		val ctx = this

		// set up hiding the keyboard when tapping outside EditText
		val gestureDetector = GestureDetector(
			ctx,
			object : GestureDetector.SimpleOnGestureListener() {
				override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
					clearFocusedTextEdit()
					// Returning false leaves the tap unconsumed.
					return false
				}
			}
		)

		findViewById<View>(R.id.root).setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }

		// set up toolbar
		setSupportActionBar(findViewById(R.id.toolbar))
		// The up arrow arrives as android.R.id.home and is handled as cancel.
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		// initialize references
		spinner = findViewById(R.id.spinner)

		// set title
		findViewById<TextView>(R.id.title).text = getString(titleRes(intent))

		// color group; a non-standard current color comes first
		val colorGroup = findViewById<RadioGroup>(R.id.color_group)
		// Example: a current color of "123456" gives eight buttons, "123456" first and then the
		// seven standard ones; a standard current color gives only the seven, with no duplicate.
		val colors = ArrayList<String>()
		if (viewModel.color !in stdColors) colors.add(viewModel.color)
		colors.addAll(stdColors)
		var selection: RadioButton? = null
		colors.forEach { color ->
			val button = RadioButton(ctx)
			button.layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			// The circuit color is mapped to a display hex string and "#" is prefixed, because
			// Color.parseColor expects the leading hash.
			button.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#" + mapCircuitColorToDisplayColor(color))))
			button.setButtonDrawable(R.drawable.label_radio_button)
			if (viewModel.color == color) selection = button
			button.setOnClickListener {
				viewModel.color = color
				clearFocusedTextEdit()
			}
			colorGroup.addView(button)
			// Checking only once the button is inside the group lets RadioGroup treat it as the
			// checked child; selection stays set, so later passes re-check the same button.
			selection?.isChecked = true
			// A weight-1 spacer after each button spreads the buttons evenly along the row.
			colorGroup.addView(flexibleHorizontalSpace(ctx))
		}

		// name
		val nameInput = findViewById<EditText>(R.id.name_input)
		// Appends to any filters from the layout, capping the name at 50 characters.
		nameInput.filters = nameInput.filters + InputFilter.LengthFilter(50)
		nameInput.setText(viewModel.name)
		nameInput.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(s: Editable) {
				// The trimmed name is stored on every change, and the menu is rebuilt because the
				// Save item's enabled state comes from viewModel.done().
				viewModel.name = nameInput.text.toString().trim()
				invalidateOptionsMenu()
			}
		})

		// description
		val descriptionInput = findViewById<EditText>(R.id.description_input)
		descriptionInput.setText(viewModel.description)
		descriptionInput.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(s: Editable) { viewModel.description = descriptionInput.text.toString().trim() }
		})

		// private?
		isPrivateSwitch = findViewById(R.id.is_private)
		// Set before the listener is registered, so the initial value does not reach
		// onCheckedChanged.
		isPrivateSwitch.isChecked = viewModel.isPublic.not()
		isPrivateSwitch.setOnCheckedChangeListener(this)

		// update UI
		update()

		// observe view model state
		viewModel.state.observe(this, Observer {
			// Each state change reruns update.
			update()
		})
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		super.onCreateOptionsMenu(menu)

		// While saving, no Save item is added, so a save in progress cannot be started again; true
		// is still returned.
		if (viewModel.state.value != EditCircuitViewModel.State.SAVING) {
			menu.add(0, MENU_SAVE, 0, R.string.Save).apply {
				isEnabled = viewModel.done()
				setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
			}
		}

		return true	// return true so the menu is displayed; if you return false it will not show
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when(item.itemId) {
			MENU_SAVE -> {
				this.onSaveClicked()
				true
			}
			android.R.id.home -> {
				this.onCancelClicked()
				true
			}
			else -> {
				super.onOptionsItemSelected(item)	// don't consume this action; let the superclass handle it
			}
		}
	}

	private fun onCancelClicked() {
		clearFocusedTextEdit()
		finish()
	}

	private fun clearFocusedTextEdit() {
		val rootLayout = findViewById<View>(R.id.stack)
		(rootLayout.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
			?.hideSoftInputFromWindow(rootLayout.windowToken, 0)
		// The focus request clears focus from any EditText.
		rootLayout.requestFocus()	// clears focus from any EditText
	}

	private fun onSaveClicked() {
		clearFocusedTextEdit()
		// The text watchers have already stored the trimmed fields, so save works from the view
		// model alone.
		viewModel.save()
	}

	private fun update() {

		// The return skips the spinner, menu and alert work for a screen that is already closing.
		if ((viewModel.state.value == EditCircuitViewModel.State.SAVED) && (viewModel.getSavedDetails() != null)) {
			setResult(Activity.RESULT_OK, resultIntent(viewModel.getSavedDetails()!!))
			finish()
			return
		}

		if (viewModel.state.value == EditCircuitViewModel.State.SAVING) spinner.visibility = View.VISIBLE
		else spinner.visibility = View.GONE

		// Rebuilds the menu so onCreateOptionsMenu can add or drop Save for the new state.
		invalidateOptionsMenu()

		if (viewModel.state.value == EditCircuitViewModel.State.FAILED) {
			val alertDialog = AlertDialog.Builder(this).create()
			alertDialog.setTitle("Alert")
			alertDialog.setMessage("Could not save data.")
			alertDialog.setButton(
				DialogInterface.BUTTON_POSITIVE,
				"OK",
				DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
			)
			alertDialog.show()
			// The view model is told about the shown failure right after the dialog opens.
			viewModel.clearFailed()
		}
	}

	/**********/
	/* FIELDS */
	/**********/
	private lateinit var isPrivateSwitch: SwitchCompat
	/**
	 * A plain View is enough, because only its visibility changes.
	 */
	private lateinit var spinner: View

}

/**
 * Keys shared by startIntent, resultIntent and the readers in the companion.
 */
internal const val EXTRA_TITLE_RES = "com.galvira.decoyboard.titleRes"
internal const val EXTRA_CIRCUIT = "com.galvira.decoyboard.label"

/**
 * Hex RGB strings without '#'; their order here is the order of the color buttons.
 */
internal val stdColors =
	listOf("808080", "FF0000", "FF8000", "00CC00", "0000FF", "8000FF", "FF00FF")

/**
 * Zero width with weight 1 gives the space an equal share of the leftover width in a horizontal
 * LinearLayout, which RadioGroup extends.
 */
internal fun flexibleHorizontalSpace(context: Context): Space =
	Space(context).apply {
		this.layoutParams =
			LinearLayout.LayoutParams(
				0,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				1.0F
			)
	}

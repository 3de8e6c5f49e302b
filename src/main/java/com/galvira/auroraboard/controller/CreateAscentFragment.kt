/*
 * Builds a form for recording an ascent of a climb, seeded from an AscentSeeds argument, and keeps
 * a CreateAscentViewModel as the one holder of the entered values. Each row's click handler either
 * writes straight into the view model or opens a picker dialog that targets this fragment. Picker
 * results come back through onActivityResult, where they are parsed, stored in the view model and
 * followed by update(). update() redraws every row from the view model, resets an invalid quality
 * or difficulty to null, and reacts to the SAVING, SAVED and FAILED states; the LiveData observer
 * also routes state changes through it. Saving starts from the options menu, with an extra
 * confirmation when the ascent is marked as a benchmark.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.CreateAscentViewModel
import java.util.Date

/**
 * Implements OnCheckedChangeListener only for the benchmark switch; onCheckedChanged ignores any
 * other button.
 */
class CreateAscentFragment : Fragment(), CompoundButton.OnCheckedChangeListener {
    companion object {
        /**
         * The seed is stored under the "seedData" key, which the lazy viewModel reads back. A
         * fragment not built here has no arguments, and the cast in viewModel would then throw.
         */
        fun newInstance(seedData: AscentSeeds): Fragment {
            val fragment = CreateAscentFragment()
            val arguments = Bundle()
            arguments.putSerializable("seedData", seedData)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Lazy, so the arguments are read only on first use, in onCreate. ViewModelProvider returns
     * the existing instance for this fragment if there is one, so the factory and its seed only
     * matter on first creation.
     */
    private val viewModel by lazy {
        val seedData = (arguments as Bundle).getSerializable("seedData") as AscentSeeds
        val factory = CreateAscentViewModel.Factory(seedData)
        ViewModelProvider(this, factory).get(CreateAscentViewModel::class.java)
    }
    /**
     * Keys of the picker option lists placed in ViewModelCache. The set gathers one key per picker
     * opened and is emptied on the next activity result.
     */
    private val viewModelKeysToClearOnResult = mutableSetOf<String>()

    private lateinit var spinner: View
    private lateinit var list: ViewGroup
    private lateinit var climbNameTextView: TextView
    private lateinit var usernameTextView: TextView
    private lateinit var dateTextView: TextView
    private lateinit var timeTextView: TextView
    private lateinit var angleTextView: TextView
    private var bidCountTextView: TextView? = null
    private lateinit var firstStar: ImageView
    private lateinit var secondStar: ImageView
    private lateinit var thirdStar: ImageView
    private lateinit var difficultyTextView: TextView
    /**
     * Stays null when the session user may not set benchmarks, so the switch row is never added
     * and update() skips it.
     */
    private var isBenchmarkSlider: SwitchCompat? = null
    private lateinit var commentEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lifecycle owner is the fragment, and LiveData only delivers to a started owner, so
        // update() runs after onCreateView has set the lateinit views.
        viewModel.state.observe(this, Observer { update() })
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // While saving, the menu has no save item, so a second save cannot start until the state
        // changes.
        if (viewModel.state.value != CreateAscentViewModel.State.SAVING) {
            val item = menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.Save)
            // The enabled flag is read again each time update() calls invalidateOptionsMenu.
            item.isEnabled = viewModel.isSavable()
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Runs for every menu item, including the up button, before the click is handled.
        hideKeyboard()
        if (item.itemId == MENU_SAVE) {
            onSaveClicked()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_create_ascent, container, false)
        val toolbar: Toolbar? = view.findViewById(R.id.toolbar)
        val parent = activity as? AppCompatActivity
        // The layout's toolbar becomes the support action bar, with an up arrow.
        parent?.setSupportActionBar(toolbar)
        parent?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        spinner = view.findViewById(R.id.spinner)
        list = view.findViewById(R.id.list)
        // Rows are added to list in a fixed order. The climb and user rows are read-only, and
        // tapping them only dismisses the keyboard.
        var item = inflater.inflate(R.layout.list_item_detail, list, false)
        list.addView(item)
        val climbLabel = item.findViewById<TextView>(R.id.label)
        climbLabel.setText(R.string.Climb)
        climbNameTextView = item.findViewById(R.id.detail)
        item.setOnClickListener { hideKeyboard() }

        item = inflater.inflate(R.layout.list_item_detail, list, false)
        list.addView(item)
        val userLabel = item.findViewById<TextView>(R.id.label)
        userLabel.setText(R.string.User)
        usernameTextView = item.findViewById(R.id.detail)
        item.setOnClickListener { hideKeyboard() }

        item = inflater.inflate(R.layout.list_item_date_and_time, list, false)
        list.addView(item)
        val dateLabel = item.findViewById<TextView>(R.id.label)
        dateLabel.setText(R.string.Date)
        dateTextView = item.findViewById(R.id.date)
        timeTextView = item.findViewById(R.id.time)
        // Date and time are separate tap targets, but both pickers edit the same climbedAt value.
        dateTextView.setOnClickListener { onDateClicked() }
        timeTextView.setOnClickListener { onTimeClicked() }

        item = inflater.inflate(R.layout.list_item_detail, list, false)
        list.addView(item)
        val angleLabel = item.findViewById<TextView>(R.id.label)
        angleLabel.setText(R.string.Angle)
        angleTextView = item.findViewById(R.id.detail)
        item.setOnClickListener { onAngleClicked() }

        item = inflater.inflate(R.layout.list_item_detail, list, false)
        list.addView(item)
        val bidCountLabel = item.findViewById<TextView>(R.id.label)
        bidCountLabel.setText(R.string.Attempts)
        bidCountTextView = item.findViewById(R.id.detail)
        item.setOnClickListener { onBidCountClicked() }

        item = inflater.inflate(R.layout.list_item_stars, list, false)
        list.addView(item)
        val qualityLabel = item.findViewById<TextView>(R.id.label)
        qualityLabel.setText(R.string.Quality)
        firstStar = item.findViewById(R.id.first_star)
        secondStar = item.findViewById(R.id.second_star)
        thirdStar = item.findViewById(R.id.third_star)
        // The star's position is passed as the quality, 1 to 3.
        firstStar.setOnClickListener { onStarClicked(1) }
        secondStar.setOnClickListener { onStarClicked(2) }
        thirdStar.setOnClickListener { onStarClicked(3) }

        item = inflater.inflate(R.layout.list_item_detail, list, false)
        list.addView(item)
        val difficultyLabel = item.findViewById<TextView>(R.id.label)
        difficultyLabel.setText(R.string.Difficulty)
        difficultyTextView = item.findViewById(R.id.detail)
        item.setOnClickListener { onDifficultyClicked() }

        // The benchmark switch is only offered to users allowed to set benchmarks
        if (AllServices.canSessionUser("benchmark")) {
            item = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(item)
            val benchmarkLabel = item.findViewById<TextView>(R.id.label)
            benchmarkLabel.setText(R.string.Benchmark)
            isBenchmarkSlider = item.findViewById(R.id.slider)
            isBenchmarkSlider?.setOnCheckedChangeListener(this)
        }

        item = inflater.inflate(R.layout.list_item_comment, list, false)
        list.addView(item)
        val commentLabel = item.findViewById<TextView>(R.id.label)
        commentLabel.setText(R.string.Comment)
        val commentEditText: EditText = item.findViewById(R.id.comment)
        // Prefilled from the view model, so a recreated view shows the comment typed earlier.
        commentEditText.setText(viewModel.comment)
        this.commentEditText = commentEditText
        commentEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The view model gets the trimmed text, while the field keeps what the user typed.
                // For example, "  nice " is stored as "nice".
                val comment = commentEditText.text.toString().trim()
                viewModel.comment = comment
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        return view
    }

    /**
     * Fills every row from the view model once the view hierarchy exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        update()
    }

    private fun onStarClicked(quality: Int) {
        hideKeyboard()
        viewModel.quality = quality
        update()
    }

    private fun onDateClicked() {
        hideKeyboard()
        // The picker opens on the current climbedAt and reports back under REQUEST_DATE with a
        // "date" extra.
        val dialog = DatePickerFragment.newInstance(viewModel.climbedAt)
        dialog.setTargetFragment(this, REQUEST_DATE)
        val fragmentManager = fragmentManager
        fragmentManager?.let { dialog.show(it, "DatePickerFragment") }
    }

    private fun onTimeClicked() {
        hideKeyboard()
        val dialog = TimePickerFragment.newInstance(viewModel.climbedAt)
        dialog.setTargetFragment(this, REQUEST_TIME)
        val fragmentManager = fragmentManager
        fragmentManager?.let { dialog.show(it, "TimePickerFragment") }
    }

    private fun onAngleClicked() {
        hideKeyboard()
        // If no layout is found for the climb, the method returns without opening a picker.
        val layout = AllServices.readLayout(viewModel.climb.layoutId) ?: return
        val angles = AllServices.readAngles(layout.productId)
        // Each option's value is the bare angle and its label adds a degree sign, so 40 becomes
        // ("40", "40°").
        val options = angles.map { SinglePickerOption(it.toString(), "$it°") }
        // The list is passed to the picker by cache key, not by value. The key is recorded so
        // onActivityResult can free it.
        val key = ViewModelCache.cacheViewModel(options)
        viewModelKeysToClearOnResult.add(key)
        val title = getString(R.string.angle)
        val dialog = SinglePickerFragment.newInstance(title, key, viewModel.angle.toString(), null)
        dialog.setTargetFragment(this, REQUEST_ANGLE)
        val fragmentManager = fragmentManager
        fragmentManager?.let { dialog.show(it, "SinglePickerFragment") }
    }

    private fun onBidCountClicked() {
        hideKeyboard()
        // Value and label are both the plain number, so the picker returns it as a string that
        // onActivityResult parses back.
        val options = viewModel.bidCounts.map { SinglePickerOption(it.toString(), it.toString()) }
        val key = ViewModelCache.cacheViewModel(options)
        viewModelKeysToClearOnResult.add(key)
        val title = getString(R.string.Attempts)
        val dialog = SinglePickerFragment.newInstance(title, key, viewModel.bidCount.toString(), null)
        dialog.setTargetFragment(this, REQUEST_BID_COUNT)
        val fragmentManager = fragmentManager
        fragmentManager?.let { dialog.show(it, "SinglePickerFragment") }
    }

    private fun onDifficultyClicked() {
        hideKeyboard()
        val difficulties = AllServices.readListedDifficultyGrades()
        val isRoute = viewModel.climb.isRoute
        // The value is the numeric difficulty. The label is the route or boulder grade name,
        // chosen by the climb's isRoute, the same choice update() makes.
        val options = difficulties.map {
            SinglePickerOption(it.difficulty.toString(), (if (isRoute) it.routeName else it.boulderName))
        }
        val key = ViewModelCache.cacheViewModel(options)
        viewModelKeysToClearOnResult.add(key)
        val title = getString(R.string.Difficulty)
        val dialog = SinglePickerFragment.newInstance(title, key, viewModel.difficulty.toString(), null)
        dialog.setTargetFragment(this, REQUEST_DIFFICULTY)
        val fragmentManager = fragmentManager
        fragmentManager?.let { dialog.show(it, "SinglePickerFragment") }
    }

    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        hideKeyboard()
        // Matched by equality against the switch. When no switch was created, isBenchmarkSlider is
        // null and a non-null button does not match.
        when (compoundButton) {
            isBenchmarkSlider -> viewModel.isBenchmark = isChecked
        }
    }

    private fun hideKeyboard() {
        // Uses list as the anchor for its window token, so it may only be called after
        // onCreateView. requestFocus pulls focus off the comment field.
        val view: View = list
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        view.requestFocus()
    }

    private fun update() {
        // Once saved, the activity finishes with RESULT_OK and an empty intent, and no redraw is
        // attempted.
        if (viewModel.state.value == CreateAscentViewModel.State.SAVED) {
            val activity = requireActivity()
            activity.setResult(AppCompatActivity.RESULT_OK, Intent())
            activity.finish()
            return
        }
        if (viewModel.state.value == CreateAscentViewModel.State.SAVING) {
            spinner.visibility = View.VISIBLE
        } else {
            spinner.visibility = View.GONE
        }
        val context = context
        climbNameTextView.text = viewModel.climb.name
        val username = AllServices.readUser(viewModel.userID)?.username ?: ""
        usernameTextView.text = username
        val date = viewModel.climbedAt
        dateTextView.text = dateFormatter.format(date)
        context?.let { dateTextView.setTextColor(ContextCompat.getColor(it,R.color.colorPrimary) ) }
        timeTextView.text = timeFormatter.format(date)
        context?.let { timeTextView.setTextColor(ContextCompat.getColor(it,R.color.colorPrimary) ) }
        val angle = viewModel.angle
        angleTextView.text = "$angle°"
        context?.let { angleTextView.setTextColor(ContextCompat.getColor(it,R.color.colorPrimary) ) }
        bidCountTextView?.text = viewModel.bidCount.toString()
        context?.let { bidCountTextView?.setTextColor(ContextCompat.getColor(it,R.color.colorPrimary) ) }
        val quality = viewModel.quality
        // A missing or out-of-range quality is cleared and shown in the error color
        if (quality != null && (quality in 1..3)) {
            // Each star is filled when the quality reaches its position. For example, quality 2
            // fills the first and second stars and leaves the third empty.
            firstStar.setImageResource(if (quality < 1) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
            secondStar.setImageResource(if (quality < 2) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
            thirdStar.setImageResource(if (quality < 3) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
            // Without a context the filter color falls back to 0.
            val color = context?.let { ContextCompat.getColor(it, R.color.colorPrimary) } ?: 0
            firstStar.setColorFilter(color)
            secondStar.setColorFilter(color)
            thirdStar.setColorFilter(color)
        } else {
            // Writes null back, so an out-of-range value does not stay in the view model after the
            // redraw.
            viewModel.quality = null
            firstStar.setImageResource(R.drawable.ic_star_empty)
            secondStar.setImageResource(R.drawable.ic_star_empty)
            thirdStar.setImageResource(R.drawable.ic_star_empty)
            val color = context?.let { ContextCompat.getColor(it, R.color.colorError) } ?: 0
            firstStar.setColorFilter(color)
            secondStar.setColorFilter(color)
            thirdStar.setColorFilter(color)
        }
        // A null difficulty, or one with no matching grade, is cleared and shown as "?" in the
        // error color.
        val difficultyGrade = viewModel.difficulty?.let { AllServices.readDifficultyGrade(it) }
        if (difficultyGrade != null) {
            difficultyTextView.text = if (viewModel.climb.isRoute) difficultyGrade.routeName else difficultyGrade.boulderName
            context?.let { difficultyTextView.setTextColor(ContextCompat.getColor(it,R.color.colorPrimary) ) }
        } else {
            viewModel.difficulty = null
            difficultyTextView.text = "?"
            context?.let { difficultyTextView.setTextColor(ContextCompat.getColor(it,R.color.colorError)) }
        }
        isBenchmarkSlider?.setChecked(viewModel.isBenchmark)
        // A FAILED state shows a plain alert, and then clearFailed is called on the view model.
        if (viewModel.state.value == CreateAscentViewModel.State.FAILED) {
            val alertDialog = AlertDialog.Builder(requireContext()).create()
            alertDialog.setTitle("Alert")
            alertDialog.setMessage("Could not save data.")
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { dialog, _ -> dialog.dismiss() }
            alertDialog.show()
            viewModel.clearFailed()
        }
        // Rebuilds the options menu, so the save item's presence and enabled state follow the
        // current state and isSavable().
        activity?.invalidateOptionsMenu()
    }

    private fun onSaveClicked() {
        // A benchmark ascent needs confirmation in a dialog; any other ascent saves at once.
        if (viewModel.isBenchmark) {
            confirmBenchmarkSave()
        } else {
            finishSave()
        }
    }

    private fun confirmBenchmarkSave() {
        val alertDialog = AlertDialog.Builder(requireContext()).create()
        alertDialog.setTitle(getString(R.string.confirm))
        alertDialog.setMessage(getString(R.string.confirm_benchmark))
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel)) { dialog, _ -> dialog.dismiss() }
        // Only the positive button saves; the negative button just dismisses the dialog.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_benchmark_ok)) { _, _ -> finishSave() }
        alertDialog.show()
    }

    private fun finishSave() {
        // Only starts the save; progress and the outcome come back through the state observer and
        // update().
        viewModel.save()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Picker option lists are only cached while a picker is open
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()
        if (resultCode != AppCompatActivity.RESULT_OK) {
            return
        }
        if (intent == null) {
            return
        }
        if (requestCode == REQUEST_DATE || requestCode == REQUEST_TIME) {
            // A missing "date" extra, or one that is not a Date, throws a NullPointerException
            // instead of keeping the old value.
            val date = intent.getSerializableExtra("date") as? Date? ?:
                throw NullPointerException("CreateAscentFragment: onActivityResult: date value not in extras.")
            viewModel.climbedAt = date
            update()
        } else if (requestCode == REQUEST_ANGLE) {
            val valueString = intent.getSerializableExtra("value") as? String? ?:
                throw NullPointerException("CreateAscentFragment: onActivityResult: angle value not in extras.")
            // Picker values arrive as strings, so "40" becomes 40. A non-numeric string makes
            // toInt throw.
            val value = valueString.toInt()
            viewModel.angle = value
            update()
        } else if (requestCode == REQUEST_BID_COUNT) {
            val valueString = intent.getSerializableExtra("value") as? String? ?:
                throw NullPointerException("CreateAscentFragment: onActivityResult: bidCount value not in extras.")
            val value = valueString.toInt()
            viewModel.bidCount = value
            update()
        } else if (requestCode == REQUEST_DIFFICULTY) {
            val valueString = intent.getSerializableExtra("value") as? String? ?:
                throw NullPointerException("CreateAscentFragment: onActivityResult: difficulty value not in extras.")
            val value = valueString.toInt()
            // Stores the numeric difficulty. update() then resolves it to a grade name, or clears
            // it if no grade matches.
            viewModel.difficulty = value
            update()
        }
    }
}

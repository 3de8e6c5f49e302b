/*
 * Shows an Android form for recording a bid on a climb: climb, user, date and time, angle,
 * attempts and a comment. The view model is built from BidSeeds that newInstance puts in the
 * arguments. Its state LiveData drives update(), which redraws the rows, shows the spinner,
 * reports a failed save or finishes the activity once saved. Date, time, angle and attempt pickers
 * are dialog fragments targeted back at this fragment; their answers arrive in onActivityResult,
 * are written into the view model and then redrawn. Picker option lists are handed over through
 * ViewModelCache and released when a result comes back.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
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
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BidSeeds
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.CreateBidViewModel

import java.util.Date

class CreateBidFragment : Fragment() {

    companion object {
        /**
         * The seeds are stored as a Serializable under "seedData", the same key the lazy viewModel
         * reads, so the fragment must be created through this method or the Bundle cast fails.
         */
        fun newInstance(seedData: BidSeeds): Fragment {
            val fragment = CreateBidFragment()
            val args = Bundle()
            args.putSerializable("seedData", seedData)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Created on first access, which is the observe call in onCreate; ViewModelProvider scopes it
     * to this fragment, so the Factory and seeds are only used when no instance is already
     * retained.
     */
    private val viewModel: CreateBidViewModel by lazy {
        ViewModelProvider(this, CreateBidViewModel.Factory((arguments as Bundle).getSerializable("seedData") as BidSeeds)).get(CreateBidViewModel::class.java)
    }
    private lateinit var spinner : View
    private lateinit var list : ViewGroup
    private lateinit var climbNameTextView : TextView
    private lateinit var usernameTextView : TextView
    private lateinit var dateTextView : TextView
    private lateinit var timeTextView : TextView
    private lateinit var angleTextView : TextView
    private var bidCountTextView : TextView? = null
    private lateinit var commentEditText : EditText

    /**
     * Keys of option lists placed in ViewModelCache for open pickers, held until the next
     * onActivityResult releases them.
     */
    private val viewModelKeysToClearOnResult = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to the fragment's lifecycle, so the LiveData only calls update() once the fragment
        // is started, after onCreateView has set the lateinit views.
        viewModel.state.observe(this, Observer {
            update()
        })
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Save is left out while saving; update() invalidates the menu on each state change, so
        // the item disappears during a save and returns afterwards, which blocks a second save.
        if (viewModel.state.value != CreateBidViewModel.State.SAVING) {
            menu.add(0, MENU_SAVE, 0, R.string.Save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Runs for every item, including the home/up button, before the item is handled.
        hideKeyboard()
        if (item.itemId == MENU_SAVE) {
            onSaveClicked()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_create_bid, container, false)
        (activity as? AppCompatActivity)?.setSupportActionBar(v.findViewById(R.id.toolbar) as Toolbar?)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        spinner = v.findViewById(R.id.spinner)!!
        list = v.findViewById(R.id.list)!!

        // Each run block inflates one row into list, sets its label and keeps its value view for
        // update(); the Climb and User rows are read-only and only dismiss the keyboard when
        // tapped.
        run {
            val listItem = inflater.inflate(R.layout.list_item_detail, list, false)!!
            list.addView(listItem)
            val label = listItem.findViewById<TextView>(R.id.label)!!
            label.setText(R.string.Climb)
            climbNameTextView = listItem.findViewById(R.id.detail)!!
            listItem.setOnClickListener {
                hideKeyboard()
            }
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_detail, list, false)!!
            list.addView(listItem)
            val label = listItem.findViewById<TextView>(R.id.label)!!
            label.setText(R.string.User)
            usernameTextView = listItem.findViewById(R.id.detail)!!
            listItem.setOnClickListener {
                hideKeyboard()
            }
        }
        run {
            // The date row holds two separate tappable views, one opening the date picker and one
            // the time picker.
            val listItem = inflater.inflate(R.layout.list_item_date_and_time, list, false)!!
            list.addView(listItem)
            val label = listItem.findViewById<TextView>(R.id.label)!!
            label.setText(R.string.Date)
            dateTextView = listItem.findViewById(R.id.date)!!
            timeTextView = listItem.findViewById(R.id.time)!!
            dateTextView.setOnClickListener {
                onDateClicked()
            }
            timeTextView.setOnClickListener {
                onTimeClicked()
            }
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_detail, list, false)!!
            list.addView(listItem)
            val label = listItem.findViewById<TextView>(R.id.label)!!
            label.setText(R.string.Angle)
            angleTextView = listItem.findViewById(R.id.detail)!!
            listItem.setOnClickListener {
                onAngleClicked()
            }
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_detail, list, false)!!
            list.addView(listItem)
            val label = listItem.findViewById<TextView>(R.id.label)!!
            label.setText(R.string.Attempts)
            // No !! here, unlike the other rows, so update() has to handle a null view.
            bidCountTextView = listItem.findViewById(R.id.detail)
            listItem.setOnClickListener {
                onBidCountClicked()
            }
        }
        run {
            val listItem = inflater.inflate(R.layout.list_item_comment, list, false)!!
            list.addView(listItem)
            val label = listItem.findViewById<TextView>(R.id.label)!!
            label.setText(R.string.Comment)
            commentEditText = listItem.findViewById<EditText>(R.id.comment)!!
            // The saved comment is filled in before the watcher is attached, so this initial text
            // is not sent back to the view model.
            commentEditText.setText(viewModel.comment)
            commentEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Trimmed before storing, e.g. "  good send " becomes "good send" in the view
                    // model while the field keeps the spaces.
                    val comment = commentEditText.text.toString().trim()
                    viewModel.comment = comment
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            })
        }

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        update()
    }

    private fun onDateClicked() {
        hideKeyboard()
        // Both pickers start from the current climbedAt, and both return a whole Date under
        // "date", which onActivityResult handles the same way for either request.
        val picker = DatePickerFragment.newInstance(viewModel.climbedAt)
        picker.setTargetFragment(this, REQUEST_DATE)
        fragmentManager?.let { picker.show(it, "DatePickerFragment") }
    }

    private fun onTimeClicked() {
        hideKeyboard()
        val picker = TimePickerFragment.newInstance(viewModel.climbedAt)
        picker.setTargetFragment(this, REQUEST_TIME)
        fragmentManager?.let { picker.show(it, "TimePickerFragment") }
    }

    private fun onAngleClicked() {
        hideKeyboard()
        // If the climb's layout cannot be read, no picker opens.
        val layout = AllServices.readLayout(viewModel.climb.layoutId) ?: return
        val values = mutableListOf<SinglePickerOption>()
        for (value in AllServices.readAngles(layout.productId)) {
            // The value is the bare number and the label adds a degree sign, e.g. 40 gives value
            // "40" and label "40°"; the value is what comes back and is parsed with toInt.
            values.add(SinglePickerOption(value.toString(), "" + value + "°"))
        }
        // The option list reaches the picker through the cache key rather than through arguments;
        // the key is remembered so the list can be cleared when the picker answers.
        val viewModelKey = ViewModelCache.cacheViewModel(values)
        viewModelKeysToClearOnResult.add(viewModelKey)
        // The current angle as a string matches an option value, so the picker can mark it as
        // selected.
        val picker = SinglePickerFragment.newInstance(getString(R.string.angle), viewModelKey, viewModel.angle.toString(), null)
        picker.setTargetFragment(this, REQUEST_ANGLE)
        fragmentManager?.let { picker.show(it, "SinglePickerFragment") }
    }

    private fun onBidCountClicked() {
        hideKeyboard()
        val bidCounts = viewModel.bidCounts
        val values = mutableListOf<SinglePickerOption>()
        for (value in bidCounts) {
            // Attempt counts use the same string for value and label, e.g. 3 gives "3" and "3".
            values.add(SinglePickerOption(value.toString(), value.toString()))
        }
        val viewModelKey = ViewModelCache.cacheViewModel(values)
        viewModelKeysToClearOnResult.add(viewModelKey)
        val picker = SinglePickerFragment.newInstance(getString(R.string.Attempts), viewModelKey, viewModel.bidCount.toString(), null)
        picker.setTargetFragment(this, REQUEST_BID_COUNT)
        fragmentManager?.let { picker.show(it, "SinglePickerFragment") }
    }

    private fun hideKeyboard() {
        // Uses the list's window token, then moves focus to the list so the comment field loses
        // focus.
        val imm = list.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(list.windowToken, 0)
        list.requestFocus()
    }

    private fun update() {

        // Once saved, the activity is finished with RESULT_OK and an empty Intent, and the rows
        // are not redrawn.
        if (viewModel.state.value == CreateBidViewModel.State.SAVED) {
            val activity = requireActivity()
            activity.setResult(Activity.RESULT_OK, Intent())
            activity.finish()
            return
        }

        if (viewModel.state.value == CreateBidViewModel.State.SAVING) {
            spinner.visibility = View.VISIBLE
        } else {
            spinner.visibility = View.GONE
        }

        // Null when the fragment is detached; the colour calls below are then skipped, but the
        // text is still set.
        val context = context

        climbNameTextView.text = viewModel.climb.name
        val user = AllServices.readUser(viewModel.userID)
        // A user that cannot be read shows an empty name.
        val username = user?.username ?: ""
        usernameTextView.text = username
        val date = viewModel.climbedAt
        dateTextView.text = dateFormatter.format(date)
        if (context != null) {
            dateTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        }
        timeTextView.text = timeFormatter.format(date)
        if (context != null) {
            timeTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        }
        val angle = viewModel.angle
        angleTextView.text = "" + angle + "°"
        if (context != null) {
            angleTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        }
        bidCountTextView?.let {
            val bidCount = viewModel.bidCount
            it.text = "" + bidCount
            if (context != null) {
                it.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            }
        }

        // The alert is shown after the rows are refreshed, and clearFailed() is then called on the
        // view model.
        if (viewModel.state.value == CreateBidViewModel.State.FAILED) {
            val alertDialog: AlertDialog = AlertDialog.Builder(requireContext()).create()
            alertDialog.setTitle("Alert")
            alertDialog.setMessage("Could not save data.")
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
            alertDialog.show()
            viewModel.clearFailed()
        }

        // Makes onCreateOptionsMenu run again, so the Save item follows the current state.
        activity?.invalidateOptionsMenu()
    }

    private fun onSaveClicked() {
        // The outcome arrives through the state observer, not as a return value.
        viewModel.save()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Cached option lists are released before the result code is checked, so a non-OK result
        // still frees them.
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()

        if (resultCode != Activity.RESULT_OK) return
        if (data == null) return
        if (requestCode == REQUEST_DATE || requestCode == REQUEST_TIME) {
            // A missing or non-Date extra throws with this message instead of leaving climbedAt
            // unchanged.
            val date = data.getSerializableExtra("date") as? Date ?: throw NullPointerException("CreateBidFragment: onActivityResult: date value not in extras.")
            viewModel.climbedAt = date
            update()
        } else if (requestCode == REQUEST_ANGLE) {
            val stringValue = data.getSerializableExtra("value") as? String ?: throw NullPointerException("CreateBidFragment: onActivityResult: angle value not in extras.")
            // The options were built from Int values, so the returned string converts back, e.g.
            // "40" to 40; text that is not a number would throw NumberFormatException.
            val value = stringValue.toInt()
            viewModel.angle = value
            update()
        } else if (requestCode == REQUEST_BID_COUNT) {
            val stringValue = data.getSerializableExtra("value") as? String ?: throw NullPointerException("CreateBidFragment: onActivityResult: bidCount value not in extras.")
            val value = stringValue.toInt()
            viewModel.bidCount = value
            update()
        }
    }

}

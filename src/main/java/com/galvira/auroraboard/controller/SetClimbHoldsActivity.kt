/*
 * Edits the holds, name and description of a climb held by a SetClimbViewModel, which the caller
 * puts in ViewModelCache under the key passed in the intent. Every change goes to the view model
 * and is followed by update, which redraws the frame controls and the board. Save validates on the
 * main thread and saves on a worker thread; while it runs, the saving flag blocks taps and hides
 * the save item. On success the activity finishes with RESULT_OK and the climb's uuid under
 * "climbUUID".
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.view.ClimbDrawingModel
import com.galvira.auroraboard.view.ClimbTouchHandler
import com.galvira.auroraboard.view.ClimbView
import com.galvira.auroraboard.viewmodel.SetClimbViewModel

/**
 * The hold editor: sets a new climb or edits a draft held by a SetClimbViewModel in ViewModelCache.
 * A tap on the board cycles the nearest placement's role; routes have frames. Save checks the name
 * and the number of holds in each frame, saves through AllServices and returns the saved climb's
 * uuid in the extra "climbUUID".
 */
class SetClimbHoldsActivity : AppCompatActivity(), ClimbTouchHandler {

    companion object {
        private const val EXTRA_CACHE_KEY = "com.galvira.decoyboard.cacheKey"
        /**
         * Item id of the only menu item this activity adds.
         */
        private const val MENU_SAVE = 1

        fun newStartIntent(context: Context?, cacheKey: String): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.decoyboard", SetClimbHoldsActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_CACHE_KEY, cacheKey)
            return intent
        }
    }

    private lateinit var viewModel: SetClimbViewModel
    private lateinit var climbView: ClimbView
    private lateinit var frameText: TextView
    private lateinit var previousFrameButton: View
    private lateinit var removeFrameButton: View
    private lateinit var spinner: View
    /**
     * True from the save click until the save result arrives; taps and the save menu item are off
     * while it holds.
     */
    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cacheKey = intent.getStringExtra(EXTRA_CACHE_KEY)
        // A missing key, a missing entry or a view model of another type all give null, and the
        // activity finishes before setting any view, so the lateinit fields stay unset.
        val cached = cacheKey?.let { ViewModelCache.getViewModel(it) } as? SetClimbViewModel
        if (cached == null) {
            Log.d("<AuroraBoard>", "<SetClimbHoldsActivity><onCreate> END No view model in the cache. Bailing out.")
            finish()
            return
        }
        viewModel = cached
        setContentView(R.layout.activity_set_climb_holds)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // An existing climb uuid means editing, whatever the type; otherwise the title follows the
        // climb type.
        setTitle(when {
            viewModel.climbUUID != null -> R.string.Edit_Climb
            viewModel.climbType == ClimbType.Route -> R.string.Set_Route
            else -> R.string.Set_Boulder
        })

        climbView = findViewById(R.id.climb)
        climbView.setTouchHandler(this)
        spinner = findViewById(R.id.spinner)

        // Frame controls are shown only for routes and hidden for any other type.
        findViewById<View>(R.id.frame_controls).visibility =
            if (viewModel.climbType == ClimbType.Route) View.VISIBLE else View.GONE
        frameText = findViewById(R.id.frame)
        previousFrameButton = findViewById(R.id.previous_frame)
        // Each frame button changes the view model first and then calls update, which enables or
        // disables the buttons for the new frame.
        previousFrameButton.setOnClickListener { viewModel.previousFrame(); update() }
        findViewById<View>(R.id.next_frame).setOnClickListener { viewModel.nextFrame(); update() }
        removeFrameButton = findViewById(R.id.remove_frame)
        removeFrameButton.setOnClickListener { viewModel.removeFrame(); update() }

        val nameInput = findViewById<EditText>(R.id.name_input)
        nameInput.setText(viewModel.name)
        nameInput.addTextChangedListener(textWatcher { viewModel.name = it })
        val descriptionInput = findViewById<EditText>(R.id.description_input)
        descriptionInput.setText(viewModel.description)
        descriptionInput.addTextChangedListener(textWatcher { viewModel.description = it })

        update()
    }

    /**
     * Stores the trimmed text after each edit, so leading or trailing spaces never reach the view
     * model and a name of only spaces is caught as blank on save.
     */
    private fun textWatcher(store: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) { store(s.toString().trim()) }
    }

    private fun update() {
        // frame is zero-based: with frame 0 and framesCount 3 the text reads frame 1 of 3 and
        // previous is disabled; remove is disabled when only one frame is left.
        frameText.text = getString(R.string.frame_of, viewModel.frame + 1, viewModel.framesCount)
        previousFrameButton.isEnabled = viewModel.frame > 0
        removeFrameButton.isEnabled = viewModel.framesCount > 1
        // Without a product size for the wall the board is not redrawn, but the frame controls
        // above are already updated.
        val productSize = AllServices.readProductSize(viewModel.wall.productSizeId) ?: return
        climbView.setModel(ClimbDrawingModel(productSize.edgeLeft, productSize.edgeRight, productSize.edgeBottom,
            productSize.edgeTop, productSize.imageFilename, AllServices.readHoldSetImageFilenames(viewModel.wall),
            viewModel.placementsToDraw(), null, AllServices.readColorBlind()))
    }

    // implement ClimbTouchHandler
    override fun onTap(x: Float, y: Float) {
        // Taps are ignored while saving, and the board is redrawn only when the view model reports
        // that the tap changed something.
        if (!saving && viewModel.tap(x, y)) update()
    }

    override fun onSwipeLeft() {}

    override fun onSwipeRight() {}

    /**
     * Leaving out the save item while saving stops a second save; setSaving calls
     * invalidateOptionsMenu so this runs again.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        if (!saving) {
            menu.add(0, MENU_SAVE, 0, R.string.Save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_SAVE -> {
                onSaveClicked()
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Checks run in order, name then frame sizes, and only the first failure is shown; a missing
     * min or max count is shown as 0.
     */
    private fun onSaveClicked() {
        Log.d("<AuroraBoard>", "<SetClimbHoldsActivity><onSaveClicked> BEGIN")
        if (viewModel.name.isBlank()) {
            alert(getString(R.string.climb_name_required))
            return
        }
        if (!viewModel.hasValidFrames()) {
            alert(getString(R.string.climb_holds_out_of_range, viewModel.climbMinPositionsPerFrame ?: 0,
                viewModel.climbMaxPositionsPerFrame ?: 0))
            return
        }
        setSaving(true)
        // viewModel.save runs off the main thread, and its result is posted back because onSaved
        // touches views.
        Thread {
            val climb = viewModel.save()
            Handler(Looper.getMainLooper()).post { onSaved(climb) }
        }.start()
    }

    private fun onSaved(climb: Climb?) {
        Log.d("<AuroraBoard>", "<SetClimbHoldsActivity><onSaved> climb = ${climb?.uuid}")
        setSaving(false)
        // A null climb means the save failed; the editor stays open with the user's changes for
        // another try.
        if (climb == null) {
            alert(getString(R.string.could_not_save_climb))
            return
        }
        setResult(Activity.RESULT_OK, Intent().putExtra("climbUUID", climb.uuid))
        finish()
    }

    private fun setSaving(saving: Boolean) {
        this.saving = saving
        spinner.visibility = if (saving) View.VISIBLE else View.GONE
        invalidateOptionsMenu()
    }

    /**
     * A one-button alert; it does not close the activity.
     */
    private fun alert(message: String) {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle(getString(R.string.Alert))
        dialog.setMessage(message)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { d, _ -> d.dismiss() }
        dialog.show()
    }
}

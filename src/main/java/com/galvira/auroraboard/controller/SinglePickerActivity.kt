/*
 * Reads the title, cache key, current value and button settings from the start intent's extras. It
 * takes the option list from ViewModelCache by that key and inflates one row per option. The
 * result is set only in answer, just before finishing, so a caller can tell a row (a value) from
 * the button (a null value).
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.ViewModelCache

/**
 * Full-screen list of the options cached under viewModelCacheKey (label, detail, a checkmark on the
 * current value). A tap ends with RESULT_OK and the option's value under "value"; the menu button
 * (when useButton) ends with RESULT_OK and no value; Up or back cancel.
 */
class SinglePickerActivity : AppCompatActivity() {

    companion object {
        /**
         * Item id for the optional button. It differs from android.R.id.home, which
         * onOptionsItemSelected also handles.
         */
        private const val MENU_BUTTON = 1
        /**
         * Extra keys written by newStartIntent and read back in onCreate and onCreateOptionsMenu.
         * Both sides use these same constants.
         */
        private const val EXTRA_TITLE = "com.galvira.decoyboard.title"
        private const val EXTRA_VIEW_MODEL_CACHE_KEY = "com.galvira.decoyboard.viewModelCacheKey"
        private const val EXTRA_CURRENTLY_SELECTED_VALUE = "com.galvira.decoyboard.currentlySelectedValue"
        private const val EXTRA_BUTTON_TEXT = "com.galvira.decoyboard.buttonText"
        private const val EXTRA_USE_BUTTON = "com.galvira.decoyboard.useButton"

        fun newStartIntent(context: Context, title: String, viewModelCacheKey: String,
                           currentlySelectedValue: String?, buttonText: String?, useButton: Boolean): Intent {
            // Builds an explicit intent whose component is a package name plus this class's
            // canonical name.
            return Intent().setClassName("com.galvira.decoyboard", SinglePickerActivity::class.java.canonicalName!!)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_VIEW_MODEL_CACHE_KEY, viewModelCacheKey)
                .putExtra(EXTRA_CURRENTLY_SELECTED_VALUE, currentlySelectedValue)
                .putExtra(EXTRA_BUTTON_TEXT, buttonText)
                .putExtra(EXTRA_USE_BUTTON, useButton)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picker)
        title = intent.getStringExtra(EXTRA_TITLE)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        @Suppress("UNCHECKED_CAST")
        val options = ViewModelCache.getViewModel(intent.getStringExtra(EXTRA_VIEW_MODEL_CACHE_KEY)!!)
            as? List<SinglePickerOption> ?: listOf()
        // When this is null no row is checked, since every option value is a non-null String.
        val currentlySelectedValue = intent.getStringExtra(EXTRA_CURRENTLY_SELECTED_VALUE)
        val list = findViewById<ViewGroup>(R.id.list)
        for (option in options) {
            val row = layoutInflater.inflate(R.layout.list_item_option, list, false)
            row.findViewById<TextView>(R.id.label).text = option.label
            row.findViewById<TextView>(R.id.detail).text = option.detail ?: ""
            // INVISIBLE, unlike GONE, keeps the checkmark's space, so checked and unchecked rows
            // are laid out alike.
            row.findViewById<View>(R.id.checkmark).visibility =
                if (option.value == currentlySelectedValue) View.VISIBLE else View.INVISIBLE
            row.setOnClickListener { answer(option.value) }
            list.addView(row)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (intent.getBooleanExtra(EXTRA_USE_BUTTON, false)) {
            menu.add(Menu.NONE, MENU_BUTTON, Menu.NONE, intent.getStringExtra(EXTRA_BUTTON_TEXT))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        // Returning true shows the menu, even when no button was added.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Up finishes with no result set, which the caller receives as RESULT_CANCELED.
        android.R.id.home -> { finish(); true }
        MENU_BUTTON -> { answer(null); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun answer(value: String?) {
        // A null value is still stored under "value", so the caller finds the extra with a null
        // string.
        setResult(Activity.RESULT_OK, Intent().putExtra("value", value))
        finish()
    }
}

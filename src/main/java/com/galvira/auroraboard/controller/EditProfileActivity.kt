/*
 * Runs the profile-editing screen: it fills the text fields, a privacy switch and an avatar from
 * an EditProfileViewModel that is built from the Profile passed in the starting intent, and writes
 * each edit back into that model at once. Save, cancel and the up button go through
 * clearFocusedTextEdit and then check viewModel.isDirty, so saving or asking before discarding
 * only happens when something changed. update() runs once in onCreate and again on every state
 * change; it toggles the spinner, rebuilds the menu, redraws the avatar and shows per-field server
 * errors. Avatar pictures come from a popup menu that clears, takes or picks an image, and picked
 * images go through loadBitmap to undo their EXIF orientation.
 */
package com.galvira.auroraboard.controller

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.AvatarClear
import com.galvira.auroraboard.model.AvatarDoNotChange
import com.galvira.auroraboard.model.AvatarUpload
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ServerValidationError
import com.galvira.auroraboard.view.AvatarView

/**
 * Listens to the privacy switch itself through onCheckedChanged; all other views get their own
 * anonymous listeners in onCreate.
 */
class EditProfileActivity : AppCompatActivity(), CompoundButton.OnCheckedChangeListener {
    /**
     * Built on first access, which is the setText on nameInput in onCreate, so the intent must
     * already carry a Profile by then. ViewModelProvider hands back an existing model for this
     * activity if one is kept, so the factory and its profile only matter the first time and edits
     * outlive recreation.
     */
    private val viewModel: EditProfileViewModel by lazy {
        val profile = profile(intent)
        val factory = EditProfileViewModel.Factory(profile)
        ViewModelProvider(this, factory)[EditProfileViewModel::class.java]
    }

    /**
     * Shown only while the model is in State.SAVING; update() hides it in every other state.
     */
    private lateinit var spinner: View

    /**
     * The avatar image, the button that opens the avatar popup and the label for avatar validation
     * errors; all three are read by updateAvatar.
     */
    private lateinit var avatarView: AvatarView
    private lateinit var avatarButton: Button
    private lateinit var avatarError: TextView

    /**
     * Each input below has a matching error label that update() fills through
     * displayValidationErrors and hides when that field has no errors.
     */
    private lateinit var nameInput: EditText
    private lateinit var nameError: TextView

    private lateinit var emailAddressInput: EditText
    private lateinit var emailAddressError: TextView

    private lateinit var instagramUsernameInput: EditText
    private lateinit var instagramUsernameError: TextView

    private lateinit var isPrivateSwitch: SwitchCompat

    private lateinit var gymAddress1Input: EditText
    private lateinit var gymAddress1Error: TextView

    private lateinit var gymAddress2Input: EditText
    private lateinit var gymAddress2Error: TextView

    private lateinit var gymCityInput: EditText
    private lateinit var gymCityError: TextView

    private lateinit var gymProvinceInput: EditText
    private lateinit var gymProvinceError: TextView

    private lateinit var gymCountryInput: EditText
    private lateinit var gymCountryError: TextView

    private lateinit var gymPostalCodeInput: EditText
    private lateinit var gymPostalCodeError: TextView

    private lateinit var gymPhoneNumberInput: EditText
    private lateinit var gymPhoneNumberError: TextView

    private lateinit var gymEmailAddressInput: EditText
    private lateinit var gymEmailAddressError: TextView

    private lateinit var gymHomepageURLInput: EditText
    private lateinit var gymHomepageURLError: TextView

    private lateinit var gymLatitudeInput: EditText
    private lateinit var gymLatitudeError: TextView

    private lateinit var gymLongitudeInput: EditText
    private lateinit var gymLongitudeError: TextView

    /**
     * Hides the soft keyboard using the stack view's window token, then asks the stack view for
     * focus so the edited field loses it. Called before save, cancel and switch changes, and on a
     * confirmed single tap on the root view.
     */
    private fun clearFocusedTextEdit() {
        val stackView = findViewById<View>(R.id.stack)
        val imm = stackView.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager
        imm?.hideSoftInputFromWindow(stackView.windowToken, 0)
        stackView.requestFocus()
    }

    /**
     * Binds every view in one pass: each input is filled from the model before its TextWatcher is
     * added, then update() draws the first state and an observer repeats update() on every later
     * state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.edit_profile)
        // Uses onSingleTapConfirmed rather than a plain touch so that a drag or double tap on the
        // background does not drop focus.
        val rootGestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                clearFocusedTextEdit()
                // Returning false leaves the tap unconsumed by this listener.
                return false
            }
        })

        // The listener returns whatever the detector returns, so the root view only reports a
        // touch as handled when the detector does.
        this.findViewById<View>(R.id.root).setOnTouchListener { _, event ->
            rootGestureDetector.onTouchEvent(event)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The up arrow arrives as android.R.id.home in onOptionsItemSelected and is handled like
        // cancel, so unsaved edits still prompt.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        spinner = findViewById(R.id.spinner)

        avatarView = findViewById(R.id.avatar_view)

        avatarButton = findViewById(R.id.avatar_button)
        avatarButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                onChangeAvatarButtonClicked()
            }
        })

        avatarError = findViewById(R.id.avatar_error)
        
        nameInput = findViewById(R.id.name_input)
        // The text is set before the watcher is added, so filling the field does not write back
        // into the model.
        nameInput.setText(viewModel.name)
        nameInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Every keystroke stores the trimmed text, so typing "  Ada " stores "Ada" while
                // the field still shows the spaces.
                viewModel.name = nameInput.text.toString().trim()
            }
        })
        nameError = findViewById(R.id.name_error)

        emailAddressInput = findViewById(R.id.email_address_input)
        emailAddressInput.setText(viewModel.emailAddress)
        emailAddressInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.emailAddress = emailAddressInput.text.toString().trim()
            }
        })
        emailAddressError = findViewById(R.id.email_address_error)

        instagramUsernameInput = findViewById(R.id.instagram_username_input)
        instagramUsernameInput.setText(viewModel.instagramUsername)
        instagramUsernameInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.instagramUsername = instagramUsernameInput.text.toString().trim()
            }
        })
        // Error label for the username field, filled from validationErrors.instagramUsername in
        // update().
        instagramUsernameError = findViewById(R.id.instagram_username_error)

        isPrivateSwitch = findViewById<SwitchCompat>(R.id.is_private)
        // The switch shows the opposite of isPublic: a public profile starts unchecked, a private
        // one checked.
        isPrivateSwitch.isChecked = !viewModel.isPublic
        // Added after the initial isChecked assignment, so setting the start value does not run
        // onCheckedChanged.
        isPrivateSwitch.setOnCheckedChangeListener(this)

        gymAddress1Input = findViewById(R.id.gym_address1_input)
        gymAddress1Input.setText(viewModel.gymAddress1)
        gymAddress1Input.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.gymAddress1 = gymAddress1Input.text.toString().trim()
            }
        })
        gymAddress1Error = findViewById(R.id.gym_address1_error)

        gymAddress2Input = findViewById(R.id.gym_address2_input)
        gymAddress2Input.setText(viewModel.gymAddress2)
        gymAddress2Input.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.gymAddress2 = gymAddress2Input.text.toString().trim()
            }
        })
        gymAddress2Error = findViewById(R.id.gym_address2_error)

        gymCityInput = findViewById(R.id.gym_city_input)
        gymCityInput.setText(viewModel.gymCity)
        gymCityInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.gymCity = gymCityInput.text.toString().trim()
            }
        })
        gymCityError = findViewById(R.id.gym_city_error)

        gymProvinceInput = findViewById(R.id.gym_province_input)
        gymProvinceInput.setText(viewModel.gymProvince)
        gymProvinceInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.gymProvince = gymProvinceInput.text.toString().trim()
            }
        })
        gymProvinceError = findViewById(R.id.gym_province_error)

        gymCountryInput = findViewById(R.id.gym_country_input)
        gymCountryInput.setText(viewModel.gymCountry)
        gymCountryInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.gymCountry = gymCountryInput.text.toString().trim()
            }
        })
        gymCountryError = findViewById(R.id.gym_country_error)

        gymPostalCodeInput = findViewById(R.id.gym_postal_code_input)
        gymPostalCodeInput.setText(viewModel.gymPostalCode)
        gymPostalCodeInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.gymPostalCode = gymPostalCodeInput.text.toString().trim()
            }
        })
        gymPostalCodeError = findViewById(R.id.gym_postal_code_error)

        gymPhoneNumberInput = findViewById(R.id.gym_phone_number_input)
        gymPhoneNumberInput.setText(viewModel.gymPhoneNumber)
        gymPhoneNumberInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.gymPhoneNumber = gymPhoneNumberInput.text.toString().trim()
            }
        })
        gymPhoneNumberError = findViewById(R.id.gym_phone_number_error)

        gymEmailAddressInput = findViewById(R.id.gym_email_address_input)
        gymEmailAddressInput.setText(viewModel.gymEmailAddress)
        gymEmailAddressInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.gymEmailAddress = gymEmailAddressInput.text.toString().trim()
            }
        })
        gymEmailAddressError = findViewById(R.id.gym_email_address_error)

        gymHomepageURLInput = findViewById(R.id.gym_homepage_url_input)
        gymHomepageURLInput.setText(viewModel.gymHomepageURL)
        gymHomepageURLInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.gymHomepageURL = gymHomepageURLInput.text.toString().trim()
            }
        })
        gymHomepageURLError = findViewById(R.id.gym_homepage_url_error)

        gymLatitudeInput = findViewById(R.id.gym_latitude_input)
        gymLatitudeInput.setText(viewModel.gymLatitude)
        gymLatitudeInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.gymLatitude = gymLatitudeInput.text.toString().trim()
            }
        })
        gymLatitudeError = findViewById(R.id.gym_latitude_error)

        gymLongitudeInput = findViewById(R.id.gym_longitude_input)
        gymLongitudeInput.setText(viewModel.gymLongitude)
        gymLongitudeInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                viewModel.gymLongitude = gymLongitudeInput.text.toString().trim()
            }
        })
        gymLongitudeError = findViewById(R.id.gym_longitude_error)

        val gymInfo = findViewById<View>(R.id.gym_info)

        // Only hides the gym section; the gym fields are still bound and synced to the model
        // whether or not they are visible.
        gymInfo.visibility = if (viewModel.isGym) View.VISIBLE else View.GONE

        // Draws the current state at once, since the observer below may not fire before the first
        // frame.
        update()

        // Tied to this activity's lifecycle, so update() runs only while the activity is active
        // and stops after it is destroyed.
        viewModel.state.observe(this, object: Observer<EditProfileViewModel.State> {
            override fun onChanged(state: EditProfileViewModel.State) {
                update()
            }
        })
    }

    /**
     * Rebuilt on each invalidateOptionsMenu() call in update(), so the Save item vanishes while
     * saving and returns when the state changes.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Hiding Save during SAVING keeps a second save from being started while one is in
        // progress.
        if (viewModel.state.value != EditProfileViewModel.State.SAVING) {
            val item: MenuItem

            item = menu.add(Menu.NONE, MENU_SAVE, 0, R.string.Save)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        return true
    }

    /**
     * Save and the up arrow are handled here; any other item falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SAVE->{
                onSaveClicked()
                return true
            }
            android.R.id.home->{
                onCancelClicked()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun onCancelClicked() {
        clearFocusedTextEdit()
        confirmCancel()
    }

    /**
     * With no changes the screen closes at once; with changes a dialog asks first.
     */
    private fun confirmCancel() {
        if (viewModel.isDirty) {
            val alertDialog = AlertDialog.Builder(this).create()

            alertDialog.setTitle(getString(R.string.confirm))
            alertDialog.setMessage(getString(R.string.confirm_lose_changes))

            // Keep editing has an empty listener, so the dialog just closes and the edits stay.
            alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.keep_editing),
                DialogInterface.OnClickListener { _, _ -> }
            )

            // Discard changes is the only path from the dialog that closes the screen.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.discard_changes),
                object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        onCancelConfirmed()
                    }
                }
            )
            alertDialog.show()
        } else {
            onCancelConfirmed()
        }
    }

    private fun onCancelConfirmed() {
        finish()
    }

    private fun onSaveClicked() {
        clearFocusedTextEdit()
        // An untouched form closes without a save request; otherwise closing waits for update() to
        // see State.SAVED.
        if (viewModel.isDirty) {
            viewModel.save()
        } else {
            finish()
        }
    }

    /**
     * Builds a fresh popup on every click, anchored to the avatar button, with clear, take and
     * choose items.
     */
    fun onChangeAvatarButtonClicked() {
        val TAG = "<AuroraBoard>"
        Log.d(TAG, "<EditProfileActivity><onChangeAvatarButtonClicked> BEGIN")
        val context = avatarButton.context
        val popup = PopupMenu(context, avatarButton)

        val popupMenu = popup.getMenu()
        popupMenu.add(Menu.NONE, MENU_CLEAR_AVATAR, 0, R.string.Clear_Avatar)
        popupMenu.add(Menu.NONE, MENU_TAKE_AVATAR, 0, R.string.Take_Avatar)
        popupMenu.add(Menu.NONE, MENU_CHOOSE_AVATAR, 0, R.string.Choose_Avatar)
        // Routes the chosen item to onAvatarMenuItemClicked, whose return value tells the popup
        // whether the click was handled.
        popup.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                return onAvatarMenuItemClicked(item)
            }
        })
        popup.show()
        Log.d(TAG, "<EditProfileActivity><onChangeAvatarButtonClicked> END")
    }

    /**
     * Returns true for the three avatar item ids and false for anything else, so unknown items
     * stay unhandled.
     */
    private fun onAvatarMenuItemClicked(menuItem: MenuItem): Boolean {
        var result: Boolean
        when (menuItem.itemId) {
            MENU_CLEAR_AVATAR->{
                result = true
                onClearAvatarButtonClicked()
            }
            MENU_TAKE_AVATAR->{
                result = true
                onTakeAvatarButtonClicked()
            }
            MENU_CHOOSE_AVATAR->{
                result = true
                onChooseAvatarButtonClicked()
            }
            else->{
                result = false
            }
        }

        return result
    }

    private fun onClearAvatarButtonClicked() {
        // Clearing only changes the pending action in the model; updateAvatar then shows an empty
        // avatar, and nothing is sent until save.
        viewModel.avatarAction = AvatarClear()
        updateAvatar()
    }

    private fun onTakeAvatarButtonClicked() {
        val intent: Intent
        // No output location is given, so the camera app returns its picture as a small bitmap in
        // the result extras, read in onActivityResult.
        intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can take pictures, the exception is swallowed and the tap has no effect.
        try {
            startActivityForResult(intent, REQUEST_TAKE_AVATAR)
        } catch (e: ActivityNotFoundException) {
        }
    }

    private fun onChooseAvatarButtonClicked() {
        val intent = Intent()

        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Photo"), REQUEST_CHOOSE_AVATAR)
    }

    /**
     * Handles the two avatar request codes; each check that fails logs and returns, leaving the
     * current avatarAction and avatar unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val TAG = "<AuroraBoard>"
        Log.d(TAG, "<EditProfileActivity><onActivityResult> BEGIN")
        if (requestCode == REQUEST_TAKE_AVATAR) {
            Log.d(TAG, "<EditProfileActivity><onActivityResult> REQUEST_TAKE_AVATAR")
            if (resultCode != RESULT_OK) {
                Log.d(TAG, "<EditProfileActivity><onActivityResult> END " +
                        "Result code not ok. Bailing out.")
                return
            }

            if (data == null) {
                Log.d(TAG, "<EditProfileActivity><onActivityResult> END " +
                        "Data is null. Bailing out.")
                return
            }

            val extras = data.extras
            if (extras == null) {
                Log.d(TAG, "<EditProfileActivity><onActivityResult> END " +
                        "Extras is null. Bailing out.")
                return
            }

            // The camera app puts its picture under the "data" key; a missing key ends the
            // handling here.
            val dataObject = extras.get("data")?: run {
                Log.d(TAG, "<EditProfileActivity><onActivityResult> END " +
                        "Extra data is null. Bailing out.")
                return
            }

            // A value of any type other than Bitmap under "data" is rejected the same way as a
            // missing one.
            val bitmap = dataObject as? Bitmap ?: run {
                Log.d(TAG, "<EditProfileActivity><onActivityResult> END " +
                        "Extra data is not bitmap. Bailing out.")
                return
            }

            // Wraps the picture as a pending upload; the model is only changed, and it is sent
            // with the rest on save.
            viewModel.avatarAction = AvatarUpload(bitmap)
            updateAvatar()
            Log.d(TAG, "<EditProfileActivity><onActivityResult> END")
            return
        }
        if (requestCode == REQUEST_CHOOSE_AVATAR) {
            Log.d(TAG, "<EditProfileActivity><onActivityResult> REQUEST_CHOOSE_AVATAR")
            if (resultCode != RESULT_OK) {
                Log.d(TAG, "<EditProfileActivity><onActivityResult> END " +
                        "Result code not ok. Bailing out.")
                return
            }

            if (data == null) {
                Log.d(TAG, "<EditProfileActivity><onActivityResult> END " +
                        "Data is null. Bailing out.")
                return
            }

            // The picker returns the chosen image as a content Uri in the intent data, not as a
            // bitmap.
            val uri = data.data ?: run {
                Log.d(TAG, "<EditProfileActivity><onActivityResult> END " +
                        "Uri null. Bailing out.")
                return
            }
            // loadBitmap decodes the Uri and undoes any EXIF rotation; it returns null only when
            // the Uri cannot be opened.
            val bitmap = loadBitmap(this, uri) ?: run {
                Log.d(TAG, "<EditProfileActivity><onActivityResult> END " +
                        "Bitmap is null. Bailing out.")
                return
            }

            viewModel.avatarAction = AvatarUpload(bitmap)
            updateAvatar()
            Log.d(TAG, "<EditProfileActivity><onActivityResult> END")
            return
        }
        // Codes other than the two avatar requests go to the superclass untouched.
        Log.d(TAG, "<EditProfileActivity><onActivityResult> END Will call super.")
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs only for user changes, since the listener is added after the initial state is set in
     * onCreate.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        clearFocusedTextEdit()
        if (buttonView == isPrivateSwitch) {
            // Checking the switch makes the profile private: checked true stores isPublic false.
            viewModel.isPublic = !isChecked
        }
    }

    /**
     * Picks what to draw from the pending avatar action, then shows or hides the avatar error
     * label.
     */
    private fun updateAvatar() {
        // AvatarDoNotChange reloads the avatar from the reference profile, AvatarClear loads
        // nothing, and AvatarUpload shows the resized image held by the action.
        when (val action = viewModel.avatarAction) {
            is AvatarDoNotChange ->
                avatarView.load(viewModel.reference.avatar)

            is AvatarClear ->
                avatarView.load(null)

            is AvatarUpload ->
                avatarView.display(action.resizedImage)
        }
        // Same display rule as displayValidationErrors, applied here to the avatar label.
        val validationErrors = viewModel.validationErrors.avatar
        if (validationErrors.isNotEmpty()) {
            avatarError.text = translateServerValidationErrors(validationErrors).joinToString(", ")
            avatarError.visibility = View.VISIBLE
        } else {
            avatarError.visibility = View.GONE
            avatarError.text = ""
        }
    }

    /**
     * Called on every state change; redraws all parts from the model instead of applying only what
     * changed.
     */
    private fun update() {
        when (viewModel.state.value) {
            // Once saved, the screen closes and the return skips redrawing views that are going
            // away.
            EditProfileViewModel.State.SAVED -> {
                finish()
                return
            }
            EditProfileViewModel.State.SAVING -> {
                spinner.visibility = View.VISIBLE
            }
            else -> {
                spinner.visibility = View.GONE
            }
        }

        // Makes onCreateOptionsMenu run again, so the Save item follows the current state.
        invalidateOptionsMenu()  // Update the state of the save button.

        updateAvatar()

        // Each field's error list is written on every update, so errors from an earlier save
        // vanish once the model's lists are empty.
        displayValidationErrors(viewModel.validationErrors.name, nameError)
        displayValidationErrors(viewModel.validationErrors.emailAddress, emailAddressError)
        displayValidationErrors(viewModel.validationErrors.instagramUsername, instagramUsernameError)
        displayValidationErrors(viewModel.validationErrors.gym.address1, gymAddress1Error)
        displayValidationErrors(viewModel.validationErrors.gym.address2, gymAddress2Error)
        displayValidationErrors(viewModel.validationErrors.gym.city, gymCityError)
        displayValidationErrors(viewModel.validationErrors.gym.province, gymProvinceError)
        displayValidationErrors(viewModel.validationErrors.gym.country, gymCountryError)
        displayValidationErrors(viewModel.validationErrors.gym.postalCode, gymPostalCodeError)
        displayValidationErrors(viewModel.validationErrors.gym.phoneNumber, gymPhoneNumberError)
        displayValidationErrors(viewModel.validationErrors.gym.emailAddress, gymEmailAddressError)
        displayValidationErrors(viewModel.validationErrors.gym.homepageURL, gymHomepageURLError)
        displayValidationErrors(viewModel.validationErrors.gym.latitude, gymLatitudeError)
        displayValidationErrors(viewModel.validationErrors.gym.longitude, gymLongitudeError)

        // A failed save shows a one-button alert; the form keeps its edits so the user can try
        // again.
        if (viewModel.state.value == EditProfileViewModel.State.FAILED) {
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle("Alert")
            alertDialog.setMessage("Could not save data.")
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", DialogInterface.OnClickListener { _, _ -> })
            alertDialog.show()
            // Called right after show(), so the model leaves FAILED while the alert is still on
            // screen.
            viewModel.clearFailed()
        }
    }

    companion object {
        /**
         * Reads the Profile stored by startIntent; a missing extra or one of another type throws,
         * so the activity cannot start without a profile.
         */
        private fun profile(intent: Intent): Profile {
            return intent.getSerializableExtra(EXTRA_PROFILE) as? Profile
                ?: throw NullPointerException("<EditProfileActivity> No tprofileitle resource in intent extras.")
        }

        /**
         * Builds an explicit intent naming this activity's class, with the profile serialized
         * under EXTRA_PROFILE for profile() to read back.
         */
        fun startIntent(profile: Profile): Intent {
            val extras: Bundle
            val intent: Intent

            intent = Intent()
            intent.setClassName("com.galvira.decoyboard", EditProfileActivity::class.java.canonicalName.toString())
            extras = Bundle()
            extras.putSerializable(EXTRA_PROFILE, profile)
            intent.putExtras(extras)

            return intent
        }
    }
}

/**
 * Extra key shared by startIntent, which writes the profile, and profile(), which reads it.
 */
internal const val EXTRA_PROFILE = "com.galvira.decoyboard.profile"

/**
 * Ids for the Save item and the three avatar popup items; they only need to differ inside the menu
 * each one is added to.
 */
internal const val MENU_SAVE = 1
internal const val MENU_CLEAR_AVATAR = 2
internal const val MENU_TAKE_AVATAR = 3
internal const val MENU_CHOOSE_AVATAR = 4

/**
 * Request codes that onActivityResult uses to tell a camera result from a picker result.
 */
internal const val REQUEST_TAKE_AVATAR = 1
internal const val REQUEST_CHOOSE_AVATAR = 2

internal const val nameDefault = ""
internal const val instagramUsernameDefault = ""
internal const val emailAddressDefault = ""
/**
 * With isPublic true by default, the privacy switch starts unchecked, since onCreate checks it
 * only when isPublic is false.
 */
internal const val isPublicDefault = true
internal const val gymEmailAddressDefault = ""
internal const val gymHomepageURLDefault = ""
internal const val gymAddress1Default = ""
internal const val gymAddress2Default = ""
internal const val gymCityDefault = ""
internal const val gymProvinceDefault = ""
internal const val gymPostalCodeDefault = ""
internal const val gymCountryDefault = ""
internal const val gymLatitudeDefault = ""
internal const val gymLongitudeDefault = ""
internal const val gymPhoneNumberDefault = ""

/**
 * Turns each error into its message in the same order, keeping duplicates; for example REQUIRED,
 * TOO_LONG gives "Required." and "Too long.".
 */
internal fun translateServerValidationErrors(errors: List<ServerValidationError>): List<String> =
	errors.fold(
		ArrayList<String>(),
		{ result, error ->
			result.add(
				when (error) {
					// The when has no else branch, so it must cover every ServerValidationError
					// value and a new value needs a branch here.
					ServerValidationError.REQUIRED -> "Required."
					ServerValidationError.TOO_LONG -> "Too long."
					ServerValidationError.TOO_LARGE -> "Too large."
					ServerValidationError.OUT_OF_RANGE -> "Out of range."
					ServerValidationError.INVALID -> "Invalid."
					ServerValidationError.UNKNOWN -> "Unknown error."
				}
			)
			// Fold keeps adding to and returning the same list, so the result is one list that
			// holds every message.
			result
		}
	)

/**
 * Joins the messages with ", ", so REQUIRED and INVALID show as "Required., Invalid."; an empty
 * list hides the label and clears its text.
 */
internal fun displayValidationErrors(validationErrors: List<ServerValidationError>,
									 errorLabel: TextView) {

	if (validationErrors.count() > 0) {
		errorLabel.text =
			translateServerValidationErrors(validationErrors).joinToString(", ")
		errorLabel.visibility = View.VISIBLE
	} else {
		errorLabel.visibility = View.GONE
		errorLabel.text = ""
	}
}

/*
	Convenience function for loading and potentially rotating a bitmap from a Uri according
	to that stored in its EXIF data.
 */
fun loadBitmap(context: Context, uri: Uri): Bitmap? {

	Log.d("<AuroraBoard>", "<loadBitmap> BEGIN")

	// openInputStream returns null if the provider gives no stream for the Uri, and the caller
	// then treats the image as missing.
	val inputStream = context.contentResolver.openInputStream(uri)
	if (inputStream == null) {
		Log.d("<AuroraBoard>", "<loadBitmap> END Input stream is null. Bailing out!")
		return null
	}
	// use closes the stream even if decoding throws.
	val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }

	// decoding used up the first stream, so the EXIF data is read from a fresh one
	val orientation = context.contentResolver.openInputStream(uri)?.use {
		// A missing orientation tag reads as ORIENTATION_NORMAL, the same as when the second
		// stream cannot be opened.
		ExifInterface(it).getAttributeInt(
			ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
		)
	} ?: ExifInterface.ORIENTATION_NORMAL
	// Built only for the orientations that need a change; normal and unknown values return the
	// decoded bitmap as it is.
	val matrix = Matrix()
	when (orientation) {

		ExifInterface.ORIENTATION_NORMAL -> {
			return bitmap
		}

		ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
			// A horizontal flip is a mirror on the x axis only, with no rotation.
			matrix.setScale(-1f, 1f)
		}

		ExifInterface.ORIENTATION_ROTATE_180 -> {
			matrix.setRotate(180f)
		}

		ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
			// A vertical flip is done as a 180 degree turn followed by a horizontal mirror.
			matrix.setRotate(180f)
			matrix.postScale(-1f, 1f)
		}

		ExifInterface.ORIENTATION_TRANSPOSE -> {
			// Transpose is a 90 degree turn and then a mirror, reflecting the image across its
			// main diagonal.
			matrix.setRotate(90f)
			matrix.postScale(-1f, 1f)
		}

		ExifInterface.ORIENTATION_ROTATE_90 -> {
			// A quarter turn swaps the sides once drawn, so a 400 by 300 image becomes 300 by 400.
			matrix.setRotate(90f)
		}

		ExifInterface.ORIENTATION_TRANSVERSE -> {
			// Transverse is a -90 degree turn and then a mirror, reflecting across the other
			// diagonal.
			matrix.setRotate(-90f)
			matrix.postScale(-1f, 1f)
		}

		ExifInterface.ORIENTATION_ROTATE_270 -> {
			matrix.setRotate(-90f)
		}

		else -> {
			return bitmap
		}
	}

	try {
		// Draws the whole decoded image through the matrix with filtering on, which smooths the
		// rotated or mirrored pixels.
		val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
		// The source is only freed once the new bitmap exists; every failure path below returns it
		// unrecycled.
		bitmap.recycle()
		Log.d("<AuroraBoard>", "<rotateImageIfRequired> END")
		return result
	} catch (e: IllegalArgumentException) {
		// On any failure the decoded image is still returned, so the avatar shows with its
		// original orientation instead of not at all.
		Log.d("<AuroraBoard>", "<rotateImageIfRequired> END Will return unmanipulated image. IllegalArgumentException: $e")
		return bitmap
	} catch (e: OutOfMemoryError) {
		Log.d("<AuroraBoard>", "<rotateImageIfRequired> END Will return unmanipulated image. OutOfMemoryError: $e")
		return bitmap
	} catch (t: Throwable) {
		Log.d("<AuroraBoard>", "<rotateImageIfRequired> END Will return unmanipulated image. Throwable: $t")
		return bitmap
	}
}

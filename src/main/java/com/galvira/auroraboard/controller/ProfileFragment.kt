/*
 * Shows a user profile as one RecyclerView whose rows are the heterogeneous objects in
 * ProfileViewModel.items: a header, logbook and beta-link counts, circuits, walls, exhibits and
 * section titles. The view model is built lazily, either from a "profile" argument or from the
 * signed-in user, and its state LiveData drives update(). update() rebinds every row and reports
 * load or save failures in a dialog. onResume decides whether to reload. The header holder renders
 * follow, edit, gym contact and social controls and routes taps to fragment methods that start
 * external intents or navigate. List rows navigate with generated argument classes through the
 * fragment's NavController.
 */
package com.galvira.auroraboard.controller

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ProfileBetaLinks
import com.galvira.auroraboard.model.ProfileCircuit
import com.galvira.auroraboard.model.ProfileExhibitsItem
import com.galvira.auroraboard.model.ProfileItem
import com.galvira.auroraboard.model.ProfileLogbook
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.view.AvatarView
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import com.google.android.material.chip.Chip

import java.net.URL

class ProfileFragment : Fragment() {

    /**
     * Set from the toolbar in onCreateView. They are nullable and used with safe calls, so
     * update() does nothing to them when there is no view.
     */
    private var usernameView: TextView? = null
    private var verifiedView: ImageView? = null

    private val adapter = ProfileAdapter()

    /**
     * Precondition: either a serializable "profile" argument is present, or a session and that
     * session's cached user both exist; otherwise the first access throws. The provider is scoped
     * to this fragment, so the factory's profile is used only when the view model is first
     * created, and a recreated fragment gets the existing instance back.
     */
    private val viewModel by lazy {
        val profile = if (arguments?.containsKey("profile") == true) {
            arguments?.getSerializable("profile") as Profile
        } else {
            val session = AllServices.readSession() ?: throw Exception("<ProfileFragment><viewModel> Could not find session.")
            val user = AllServices.readUser(session.userId) ?: throw Exception("<ProfileFragment><viewModel> Could not find user.")
            Profile(user.id, user.username)
        }
        val factory = ProfileViewModel.Factory(profile)
        ViewModelProvider(this, factory).get(ProfileViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The observer's owner is the fragment rather than its view. Every state change runs
        // update(), which refreshes the header and may show a failure dialog.
        val stateObserver = Observer<ProfileViewModel.State> { update() }
        viewModel.state.observe(this, stateObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        usernameView = toolbar.findViewById(R.id.username)
        verifiedView = toolbar.findViewById(R.id.verified)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        // The Up arrow appears only when another user's profile was passed in, not on the
        // signed-in user's own tab.
        if (arguments?.containsKey("profile") == true) {
            (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Row heights differ by type and change with content, for example when gym lines appear,
        // so the size is not fixed.
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        return view
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<ProfileFragment><onResume> BEGIN")
        super.onResume()

        // Renders the current state before any reload, so a returning user sees existing data
        // immediately.
        update()

        val session = AllServices.readSession()
        // Reloads when the view model asks for it, or on every resume when the profile is the
        // signed-in user's own, so edits made in other screens show up. The flag is cleared before
        // load(). Without a session nothing loads.
        if (session != null && (viewModel.requiresDataLoad || session.userId == viewModel.profile.id)) {
            viewModel.requiresDataLoad = false
            viewModel.load()
        }

        Log.d("<AuroraBoard>", "<ProfileFragment><onResume> END")
    }

    private fun update() {
        usernameView?.text = viewModel.profile.username
        verifiedView?.visibility = if (viewModel.profile.isVerified == true) View.VISIBLE else View.GONE

        // Rebinds all rows, including the header, whose follow button and spinner read the view
        // model's state.
        adapter.notifyDataSetChanged()

        // The two failure states get their own message. After the dialog is shown, clearError is
        // called on the view model.
        if (viewModel.state.value == ProfileViewModel.State.LOAD_FAILED) {
            val dialog = AlertDialog.Builder(requireContext()).create()
            dialog.setTitle("Alert")
            dialog.setMessage("Could not load data.")
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { dialogInterface, _ -> dialogInterface.dismiss() }
            dialog.show()
            viewModel.clearError()
        }

        if (viewModel.state.value == ProfileViewModel.State.SAVE_FOLLOW_FAILED) {
            val dialog = AlertDialog.Builder(requireContext()).create()
            dialog.setTitle("Alert")
            dialog.setMessage("Could not save data.")
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { dialogInterface, _ -> dialogInterface.dismiss() }
            dialog.show()
            viewModel.clearError()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.fragment_profile, menu)

        val session = AllServices.readSession()
        // The create-circuit and settings items are removed unless the signed-in user is the
        // profile being shown, which also covers being signed out.
        if (session == null || session.userId != viewModel.profile.id) {
            menu.removeItem(R.id.create_circuit)
            menu.removeItem(R.id.settings)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.create_circuit -> {
                onCreateCircuitClicked()
                return true
            }
            R.id.settings -> {
                onSettingsClicked()
                return true
            }
        }
        // Items not handled here fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    fun onEditClicked() {
        // Reached from the header through EditProfileClickListener; that button is only visible on
        // the user's own loaded profile.
        val intent = EditProfileActivity.startIntent(viewModel.profile)
        startActivity(intent)
    }

    private fun onCreateCircuitClicked() {
        val intent = EditCircuitActivity.startIntent(R.string.Create_Circuit, CircuitDetails())
        startActivity(intent)
    }

    private fun onSettingsClicked() {
        val intent = SettingsActivity.startIntent()
        startActivity(intent)
    }

    fun onLocationClicked() {
        Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> BEGIN")

        // Each contact handler rereads the gym from the view model at tap time. If the gym or the
        // needed field is null, it logs and returns without starting anything.
        val gym = viewModel.profile.gym
        if (gym == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> END Gym is null. Bailing out.")
            return
        }
        val location = gym.location
        if (location == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> END Gym location is null. Bailing out.")
            return
        }

        // coordinates fall back to 0,0 unless both are known
        var latitude = 0.0
        var longitude = 0.0
        if (gym.latitude != null && gym.longitude != null) {
            latitude = gym.latitude
            longitude = gym.longitude
        }
        val name = viewModel.profile.name
        // For example, name "Main Hall", location "Springfield" and no coordinates give
        // "geo:0.0,0.0?q=Main%20Hall%2C%20Springfield". A blank or null name leaves only the
        // location in the query.
        val mapQueryValue = if (name.isNullOrBlank()) location else "${name}, $location"
        val gmmIntentUri = Uri.parse("geo:${latitude},${longitude}?q=${Uri.encode(mapQueryValue)}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // The intent is limited to one package; if that app is missing, startActivity throws
        // ActivityNotFoundException and a toast is shown instead.
        mapIntent.setPackage("com.google.android.apps.maps")

        try {
            startActivity(mapIntent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.Could_not_open_map, Toast.LENGTH_LONG).show()
        }

        Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> END")
    }

    fun onPhoneNumberClicked() {
        Log.d("<AuroraBoard>", "<ProfileFragment><onPhoneNumberClicked> BEGIN")

        val gym = viewModel.profile.gym
        if (gym == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onPhoneNumberClicked> END Gym is null. Bailing out.")
            return
        }
        val phoneNumber = gym.phoneNumber
        if (phoneNumber == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onPhoneNumberClicked> END Gym phone number is null. Bailing out.")
            return
        }

        val dialIntentUri = Uri.parse("tel:${phoneNumber}")
        // ACTION_DIAL opens a dialer with the number filled in and does not place the call.
        val dialIntent = Intent(Intent.ACTION_DIAL, dialIntentUri)

        try {
            startActivity(dialIntent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.Could_not_dial_phone, Toast.LENGTH_LONG).show()
        }

        Log.d("<AuroraBoard>", "<ProfileFragment><onPhoneNumberClicked> END")
    }

    fun onEmailAddressClicked() {
        Log.d("<AuroraBoard>", "<ProfileFragment><onEmailAddressClicked> BEGIN")

        val gym = viewModel.profile.gym
        if (gym == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onEmailAddressClicked> END Gym is null. Bailing out.")
            return
        }
        val emailAddress = gym.emailAddress
        if (emailAddress == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onEmailAddressClicked> END Gym email address is null. Bailing out.")
            return
        }

        // The recipient is inserted as stored, and the subject is the app name, percent-encoded.
        val uri = Uri.parse("mailto:${emailAddress}?subject=${Uri.encode(getString(R.string.app_name))}")
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.Could_not_compose_email, Toast.LENGTH_LONG).show()
        }

        Log.d("<AuroraBoard>", "<ProfileFragment><onEmailAddressClicked> END")
    }

    fun onHomepageURLClicked() {
        Log.d("<AuroraBoard>", "<ProfileFragment><onHomepageURLClicked> BEGIN")

        val gym = viewModel.profile.gym
        if (gym == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onHomepageURLClicked> END Gym is null. Bailing out.")
            return
        }
        val homepageURL = gym.homepageURL
        if (homepageURL == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onHomepageURLClicked> END Gym homepage URL is null. Bailing out.")
            return
        }

        // The stored URL is opened as it is, even though the header shows only its host.
        val uri = Uri.parse(homepageURL)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.Could_not_open_web_page, Toast.LENGTH_LONG).show()
        }

        Log.d("<AuroraBoard>", "<ProfileFragment><onHomepageURLClicked> END")
    }

    fun onInstagramClicked() {
        Log.d("<AuroraBoard>", "<ProfileFragment><onInstagramClicked> BEGIN")

        val instagramUsername = viewModel.profile.instagramUsername
        if (instagramUsername == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onInstagramClicked> END Instagram username is null. Bailing out.")
            return
        }

        // The username is appended to the profile URL path without encoding.
        val uri = Uri.parse("https://www.instagram.com/${instagramUsername}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.Could_not_open_web_page, Toast.LENGTH_LONG).show()
        }

        Log.d("<AuroraBoard>", "<ProfileFragment><onInstagramClicked> END")
    }

    internal fun onFollowersClicked() {
        // A null isVerified is passed as false, because the argument class takes a non-null
        // Boolean; onFolloweesClicked differs only in FollowsType.
        val args = FollowsFragmentArgs(FollowsType.FOLLOWERS, viewModel.profile.id, viewModel.profile.username, viewModel.profile.isVerified ?: false)
        findNavController().navigate(R.id.follows_action, args.toBundle())
    }

    internal fun onFolloweesClicked() {
        val args = FollowsFragmentArgs(FollowsType.FOLLOWEES, viewModel.profile.id, viewModel.profile.username, viewModel.profile.isVerified ?: false)
        findNavController().navigate(R.id.follows_action, args.toBundle())
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These three fields record what a tap on the follow button should save. bind sets them
         * together, or clears them all when the button is hidden, and FollowClickListener reads
         * them.
         */
        var followeeID: Int? = null
        var followerID: Int? = null
        var followState: Follow.State? = null
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val privacy: TextView = itemView.findViewById(R.id.privacy)
        private val follow: Button = itemView.findViewById(R.id.follow)
        private val followSpinner: ProgressBar = itemView.findViewById(R.id.follow_spinner)
        private val social = itemView.findViewById<View>(R.id.social)
        private val followers = itemView.findViewById<TextView>(R.id.followers)
        private val followees = itemView.findViewById<TextView>(R.id.followees)
        private val editProfile = itemView.findViewById<Button>(R.id.edit_profile)
        private val gym = itemView.findViewById<View>(R.id.gym)
        private val gymLocation = itemView.findViewById<TextView>(R.id.gym_location)
        private val gymPhoneNumber = itemView.findViewById<TextView>(R.id.gym_phone_number)
        private val gymEmailAddress = itemView.findViewById<TextView>(R.id.gym_email_address)
        private val gymHomepageURL = itemView.findViewById<TextView>(R.id.gym_homepage_url)
        private val instagramUsername = itemView.findViewById<TextView>(R.id.instagram_username)
        private val spinner = itemView.findViewById<ProgressBar>(R.id.spinner)

        init {
            // Listeners are attached once per holder, so they capture the holder and read its
            // fields at click time rather than the values at bind time.
            follow.setOnClickListener(FollowClickListener(this))
            followers.setOnClickListener(FollowersClickListener(this))
            followees.setOnClickListener(FolloweesClickListener(this))
            editProfile.setOnClickListener(EditProfileClickListener(this))
            gymLocation.setOnClickListener(GymLocationClickListener(this))
            gymPhoneNumber.setOnClickListener(GymPhoneNumberClickListener(this))
            gymEmailAddress.setOnClickListener(GymEmailAddressClickListener(this))
            gymHomepageURL.setOnClickListener(GymHomepageUrlClickListener(this))
            instagramUsername.setOnClickListener { onInstagramClicked() }
        }

        fun bind(profile: Profile) {
            // avatar
            if (viewModel.showAvatar) {
                // Whether to show an avatar is decided by the view model, not by the profile.
                avatar.load(profile.avatar)
            } else {
                avatar.clear()
            }

            // name
            val names = mutableListOf<String>()
            // At most one part is collected, so the joined text is the trimmed-in name itself; a
            // null or blank name hides the view.
            profile.name?.takeIf { it.isNotBlank() }?.let { names.add(it) }
            if (names.size > 0) {
                name.text = names.joinToString(" ")
                name.visibility = View.VISIBLE
            } else {
                name.text = ""
                name.visibility = View.GONE
            }

            // privacy
            if (profile.isPublic == false) {
                // Only an explicit false shows the private label; a null isPublic is treated like
                // public.
                privacy.visibility = View.VISIBLE
            } else {
                privacy.visibility = View.GONE
            }

            // follow
            if (viewModel.state.value == ProfileViewModel.State.SAVING_FOLLOW) {
                // While a follow is saving, the spinner replaces the button and the follow fields
                // keep their earlier values, so a tap cannot fire because the button is gone.
                followSpinner.visibility = View.VISIBLE
                follow.visibility = View.GONE
            } else {
                followSpinner.visibility = View.GONE
                val session = AllServices.readSession()
                val sessionUserID = session?.userId
                val title: Int?
                val visibility: Int
                // Cleared first so values from an earlier bind of this reused holder cannot be
                // saved by mistake.
                followeeID = null
                followerID = null
                followState = null
                // The button is hidden before the first load, when signed out, and on the user's
                // own profile.
                if (!viewModel.hasLoaded || sessionUserID == null || sessionUserID == profile.id) {
                    title = null
                    visibility = View.GONE
                } else if (profile.followeeState == Follow.State.NONE || profile.followeeState == Follow.State.UNFOLLOWED) {
                    // Not followed
                    title = if (profile.followerState == Follow.State.ACCEPTED) R.string.Follow_Back else R.string.Follow
                    // Not followed yet: a tap requests the follow by saving PENDING. The label
                    // reads "Follow Back" when this user already has an accepted follow of the
                    // viewer.
                    followeeID = profile.id
                    followerID = sessionUserID
                    followState = Follow.State.PENDING
                    visibility = View.VISIBLE
                } else if (profile.followeeState == Follow.State.PENDING || profile.followeeState == Follow.State.ACCEPTED) {
                    // Requested or following
                    title = if (profile.followeeState == Follow.State.PENDING) R.string.Requested else R.string.Following
                    // Requested or following: a tap saves UNFOLLOWED. For example, followeeState
                    // ACCEPTED shows "Following", and a tap sends (profile.id, sessionUserID,
                    // UNFOLLOWED). Any other state hides the button.
                    followeeID = profile.id
                    followerID = sessionUserID
                    followState = Follow.State.UNFOLLOWED
                    visibility = View.VISIBLE
                } else {
                    title = null
                    visibility = View.GONE
                }
                val followLabel = if (title != null) getString(title) else ""
                follow.text = followLabel
                follow.visibility = visibility
            }

            // edit profile button
            val session = AllServices.readSession()
            // Edit is offered only on the signed-in user's own profile and only after it has
            // loaded.
            val sessionUserId = session?.userId
            if (sessionUserId != null && sessionUserId == profile.id && viewModel.hasLoaded) {
                editProfile.visibility = View.VISIBLE
            } else {
                editProfile.visibility = View.GONE
            }

            // social
            if (profile.social == null) {
                // Only whether social is null decides visibility; the follower and followee labels
                // are not filled here.
                social.visibility = View.GONE
            } else {
                social.visibility = View.VISIBLE
            }

            // gym
            val gym = profile.gym
            // Each gym line is shown only when its field is non-null; the text of a hidden line is
            // left as it was.
            if (gym == null) {
                this.gym.visibility = View.GONE
            } else {
                this.gym.visibility = View.VISIBLE
                gym.location?.let {
                    gymLocation.text = it
                    gymLocation.visibility = View.VISIBLE
                } ?: run {
                    gymLocation.visibility = View.GONE
                }
                gym.phoneNumber?.let {
                    gymPhoneNumber.text = it
                    gymPhoneNumber.visibility = View.VISIBLE
                } ?: run {
                    gymPhoneNumber.visibility = View.GONE
                }
                gym.emailAddress?.let {
                    gymEmailAddress.text = it
                    gymEmailAddress.visibility = View.VISIBLE
                } ?: run {
                    gymEmailAddress.visibility = View.GONE
                }
                val visibility = if (gym.homepageURL?.let {
                        try {
                            val url = URL(it)
                            gymHomepageURL.text = url.host
                            true
                        } catch (e: Exception) {
                            Log.d("<AuroraBoard>", "<ProfileFragment><HeaderViewHolder><bind> Caught exception: ${e}")
                            false
                        }
                    } ?: false) View.VISIBLE else View.GONE
                gymHomepageURL.visibility = visibility
            }

            // instagram username
            val instagramUsername = profile.instagramUsername
            // A null or blank username hides the Instagram line.
            if (!instagramUsername.isNullOrBlank()) {
                this.instagramUsername.text = instagramUsername
                this.instagramUsername.visibility = View.VISIBLE
            } else {
                this.instagramUsername.visibility = View.GONE
            }

            // spinner
            if (viewModel.state.value == ProfileViewModel.State.LOADING) {
                // The spinner follows the LOADING state only; failure states are reported by
                // update()'s dialogs instead.
                spinner.visibility = View.VISIBLE
            } else {
                spinner.visibility = View.GONE
            }
        }

    }

    private inner class LogbookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The whole row is the click target and opens the logbook for the profile's user.
         */
        private val count = itemView.findViewById<TextView>(R.id.count)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(logbook: ProfileLogbook) {
            count.text = logbook.count.toString()
        }

        override fun onClick(view: View) {
            onLogbookClicked()
        }
    }

    private inner class BetaLinksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val count = itemView.findViewById<TextView>(R.id.count)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(betaLinks: ProfileBetaLinks) {
            count.text = betaLinks.count.toString()
        }

        override fun onClick(view: View) {
            onBetaLinksClicked()
        }
    }

    private inner class CircuitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val name = itemView.findViewById<Chip>(R.id.name)
        private val description = itemView.findViewById<TextView>(R.id.description)
        private val count = itemView.findViewById<TextView>(R.id.count)

        /**
         * Kept from bind so the click opens the circuit this holder currently shows.
         */
        private var circuit: ProfileCircuit? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(circuit: ProfileCircuit) {
            this.circuit = circuit

            // name
            name.text = circuit.name
            val color = mapCircuitColorToDisplayColor(circuit.color)
            // The chip colors come from the circuit color mapped for display, together with the
            // circuit's owner id, and a fallback background is used for other users' circuits.
            setCircuitChipColors(color, circuit.userID, name, ContextCompat.getColor(requireContext(), R.color.otherUserCircuitChipBackground))

            // description
            if (circuit.isPublic) {
                // Only non-public circuits show a description, which is the "Private" label.
                description.text = ""
                description.visibility = View.GONE
            } else {
                description.text = getString(R.string.Private)
                description.visibility = View.VISIBLE
            }

            // count
            count.text = circuit.count.toString()
        }

        override fun onClick(view: View) {
            circuit?.let { onCircuitClicked(it) }
        }
    }

    private inner class WallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private var wall: Wall? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(wall: Wall) {
            // bind fills no views; it only records the wall for the click and logs its serial
            // number.
            Log.d("<AuroraBoard>", "<ProfileFragment><WallViewHolder><bind> serial number: ${wall.serialNumber}")

            this.wall = wall
        }

        override fun onClick(view: View) {
            wall?.let { onWallClicked(it) }
        }
    }

    private inner class ExhibitsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private var wall: Wall? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(profileExhibitsItem: ProfileExhibitsItem) {
            // Like WallViewHolder, bind only keeps the wall that is opened in the exhibits screen.
            Log.d("<AuroraBoard>", "<ProfileFragment><ExhibitsViewHolder><bind> serial number: ${profileExhibitsItem.wall.serialNumber}")

            this.wall = profileExhibitsItem.wall
        }

        override fun onClick(view: View) {
            wall?.let { onExhibitsClicked(it) }
        }
    }

    private inner class ProfileAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // The list is read live from the view model, so notifyDataSetChanged in update() is
            // what makes new items appear.
            return viewModel.items.size
        }

        @Suppress("RedundantIf")
        override fun getItemViewType(position: Int): Int {
            val item = viewModel.items[position]
            if (item is Profile) {
                return HOLDER_HEADER
            } else if (item is ProfileLogbook) {
                return HOLDER_LOGBOOK
            } else if (item is ProfileBetaLinks) {
                return HOLDER_BETA_LINKS
            } else if (item is ProfileCircuit) {
                return HOLDER_CIRCUIT
            } else if (item is Wall) {
                return HOLDER_WALL
            } else if (item is ProfileExhibitsItem) {
                return HOLDER_EXHIBITS
            } else if (item is SectionTitle) {
                return HOLDER_SECTION_TITLE
            } else {
                throw RuntimeException("ProfileAdapter: getItemViewType: Could not determine view type for position $position.")
            }
        }

        /**
         * Inflates one layout per view type code returned by getItemViewType; an unknown code
         * throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when {
                viewType == HOLDER_HEADER -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_header, parent, false)
                    HeaderViewHolder(view)
                }
                viewType == HOLDER_LOGBOOK -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_logbook, parent, false)
                    LogbookViewHolder(view)
                }
                viewType == HOLDER_BETA_LINKS -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_beta_links, parent, false)
                    BetaLinksViewHolder(view)
                }
                viewType == HOLDER_CIRCUIT -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_circuit, parent, false)
                    CircuitViewHolder(view)
                }
                viewType == HOLDER_WALL -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_wall, parent, false)
                    WallViewHolder(view)
                }
                viewType == HOLDER_EXHIBITS -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_profile_exhibits, parent, false)
                    ExhibitsViewHolder(view)
                }
                viewType == HOLDER_SECTION_TITLE -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_header, parent, false)
                    SectionTitleViewHolder(view)
                }
                else -> {
                    throw RuntimeException("ProfileAdapter: onCreateViewHolder: There is no type that matches the type $viewType.")
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = viewModel.items[position]
            // Both the holder type and the item type must match. A mismatch throws instead of
            // binding a row with the wrong data.
            when {
                holder is HeaderViewHolder && item is Profile -> {
                    holder.bind(item)
                }
                holder is LogbookViewHolder && item is ProfileLogbook -> {
                    holder.bind(item)
                }
                holder is BetaLinksViewHolder && item is ProfileBetaLinks -> {
                    holder.bind(item)
                }
                holder is CircuitViewHolder && item is ProfileCircuit -> {
                    holder.bind(item)
                }
                holder is WallViewHolder && item is Wall -> {
                    holder.bind(item)
                }
                holder is ExhibitsViewHolder && item is ProfileExhibitsItem -> {
                    holder.bind(item)
                }
                holder is SectionTitleViewHolder && item is SectionTitle -> {
                    holder.bind(item)
                }
                else -> {
                    throw RuntimeException("ProfileAdapter: onBindViewHolder: Holder of unknown type or holder result type mismatch.")
                }
            }
        }
    }

    private fun onLogbookClicked() {
        // Passes the user's id, username and verified flag, with null verified sent as false.
        val args = LogbookMasterFragmentArgs(viewModel.profile.id, viewModel.profile.username, viewModel.profile.isVerified ?: false)
        findNavController().navigate(R.id.logbook_action, args.toBundle())
    }

    private fun onBetaLinksClicked() {
        // Unlike the other rows, this navigates directly to a destination id and also passes the
        // possibly null Instagram username.
        val args = UserBetaLinksFragmentArgs(viewModel.profile.id, viewModel.profile.username, viewModel.profile.isVerified ?: false, viewModel.profile.instagramUsername)
        findNavController().navigate(R.id.user_beta_links_destination, args.toBundle())
    }

    private fun onCircuitClicked(circuit: ProfileCircuit) {
        val args = CircuitFragmentArgs(circuit.uuid)
        findNavController().navigate(R.id.circuit_action, args.toBundle())
    }

    private fun onWallClicked(wall: Wall) {
        AllServices.cacheRecentlyUsedWall(wall)
        // The new view model is stored in ViewModelCache, and only its key goes in the arguments;
        // the wall climbs screen has to look it up by that key.
        val key = ViewModelCache.cacheViewModel(WallClimbsViewModel(wall))
        findNavController().navigate(R.id.wall_climbs_action, WallClimbsMasterFragmentArgs(key).toBundle())
    }

    private fun onExhibitsClicked(wall: Wall) {
        // The wall is recorded as recently used before navigating, as in onWallClicked.
        AllServices.cacheRecentlyUsedWall(wall)
        val args = ExhibitsFragmentArgs(wall)
        findNavController().navigate(R.id.exhibits_action, args.toBundle())
    }

    inner class FollowClickListener(private val holder: HeaderViewHolder) : View.OnClickListener {
        override fun onClick(view: View) {
            // A null followeeID means bind hid the button or cleared the fields, and the tap is
            // ignored. The `!!` calls rely on bind setting all three fields together.
            val followeeID = holder.followeeID ?: return
            viewModel.saveFollow(followeeID, holder.followerID!!, holder.followState!!)
        }
    }

    inner class FollowersClickListener(private val holder: HeaderViewHolder) : View.OnClickListener {
        override fun onClick(view: View) = onFollowersClicked()
    }

    inner class FolloweesClickListener(private val holder: HeaderViewHolder) : View.OnClickListener {
        override fun onClick(view: View) = onFolloweesClicked()
    }

    inner class EditProfileClickListener(private val holder: HeaderViewHolder) : View.OnClickListener {
        override fun onClick(view: View) = onEditClicked()
    }

    inner class GymLocationClickListener(private val holder: HeaderViewHolder) : View.OnClickListener {
        override fun onClick(view: View) = onLocationClicked()
    }

    inner class GymPhoneNumberClickListener(private val holder: HeaderViewHolder) : View.OnClickListener {
        override fun onClick(view: View) = onPhoneNumberClicked()
    }

    inner class GymEmailAddressClickListener(private val holder: HeaderViewHolder) : View.OnClickListener {
        override fun onClick(view: View) = onEmailAddressClicked()
    }

    inner class GymHomepageUrlClickListener(private val holder: HeaderViewHolder) : View.OnClickListener {
        override fun onClick(view: View) = onHomepageURLClicked()
    }

    /**
     * View type codes must stay distinct, because getItemViewType returns them and
     * onCreateViewHolder compares against them.
     */
    companion object {
        private const val HOLDER_HEADER = 0
        private const val HOLDER_LOGBOOK = 1
        private const val HOLDER_BETA_LINKS = 2
        private const val HOLDER_CIRCUIT = 3
        private const val HOLDER_WALL = 4
        private const val HOLDER_EXHIBITS = 5
        private const val HOLDER_SECTION_TITLE = 6
    }
}

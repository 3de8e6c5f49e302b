/*
 * A list screen that loads one user's follows and shows them. onCreate starts the server read on a
 * worker thread before any view exists, so the loading flag, not the spinner, records that it is
 * pending; onCreateView fills the toolbar from the arguments and sets the spinner from that flag.
 * The callbacks post to the main thread, store the profiles or show a toast, and refresh the
 * adapter, which reads the shared profiles list directly.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.remote.ReadUserFollowsCallbacks
import com.galvira.auroraboard.service.AllServices

/**
 * The people who follow a user (FOLLOWERS) or whom the user follows (FOLLOWEES), accepted follows
 * only, as the server lists them; a tap opens that person's profile.
 */
class FollowsFragment : Fragment(), ReadUserFollowsCallbacks {

    /**
     * Parsed on first use; fromBundle throws if a required argument is missing.
     */
    private val args by lazy { FollowsFragmentArgs.fromBundle(requireArguments()) }
    private var profiles: List<Profile> = listOf()
    private var loading = false
    private val adapter = Adapter()
    private var spinner: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loading = true
        // The enum name in lower case, so FOLLOWERS is sent as "followers".
        val type = args.type.name.lowercase()
        Thread { AllServices.readUserFollows(args.userID, type, this) }.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_follows, container, false)

        // With as?, a host that is not an AppCompatActivity skips the action bar setup, while the
        // toolbar text below is still filled.
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowTitleEnabled(false)
        val title = if (args.type == FollowsType.FOLLOWERS) R.string.Followers else R.string.Following
        toolbar.findViewById<TextView>(R.id.title).setText(title)
        toolbar.findViewById<TextView>(R.id.username).text = args.username
        toolbar.findViewById<View>(R.id.verified).visibility = if (args.isVerified) View.VISIBLE else View.GONE

        spinner = view.findViewById(R.id.spinner)
        // A load that finished before the view was created has already cleared loading, so the
        // spinner starts hidden.
        spinner?.visibility = if (loading) View.VISIBLE else View.GONE

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so a callback arriving after the view is gone touches no detached view; the
        // spinner?. calls then do nothing.
        spinner = null
    }

    override fun onReadUserFollowsSuccess(profiles: List<Profile>) {
        Log.d("<AuroraBoard>", "<FollowsFragment><onReadUserFollowsSuccess> ${profiles.size} profiles")
        Handler(Looper.getMainLooper()).post {
            // The list is replaced on the main thread, the thread the adapter reads it from.
            this.profiles = profiles
            loading = false
            spinner?.visibility = View.GONE
            adapter.notifyDataSetChanged()
        }
    }

    override fun onReadUserFollowsFailure() {
        Log.d("<AuroraBoard>", "<FollowsFragment><onReadUserFollowsFailure>")
        Handler(Looper.getMainLooper()).post {
            loading = false
            spinner?.visibility = View.GONE
            // context is null once the fragment is detached, and then no toast is shown.
            context?.let { Toast.makeText(it, R.string.Could_not_load, Toast.LENGTH_LONG).show() }
        }
    }

    private fun onProfileClicked(profile: Profile) {
        findNavController().navigate(R.id.boards_user_action, ProfileFragmentArgs(profile).toBundle())
    }

    private inner class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val username = itemView.findViewById<TextView>(R.id.title)
        private val name = itemView.findViewById<TextView>(R.id.subtitle)
        /**
         * Set on each bind because recycled holders serve other positions; the click listener
         * reads it at tap time.
         */
        private var profile: Profile? = null

        init {
            itemView.setOnClickListener { profile?.let { onProfileClicked(it) } }
        }

        fun bind(profile: Profile) {
            this.profile = profile
            username.text = profile.username
            name.text = profile.name ?: ""
            // A null or blank name hides the second line instead of leaving an empty gap.
            name.visibility = if (profile.name.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    private inner class Adapter : RecyclerView.Adapter<ProfileViewHolder>() {
        override fun getItemCount() = profiles.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ProfileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_two_lines, parent, false))

        override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) = holder.bind(profiles[position])
    }
}

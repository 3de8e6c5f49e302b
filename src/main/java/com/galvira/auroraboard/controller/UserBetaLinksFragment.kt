/*
 * Shows a user's beta-video links in a three-column grid, under a toolbar that carries the title
 * and, when there is one, the username with an optional verified badge. The ViewModel is built
 * lazily from the fragment's arguments and owns the link list. The inner adapter reads that list
 * for both its item count and its bindings. Tapping a thumbnail opens the link through an external
 * view intent, while tapping a climb name navigates to that climb inside the app.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices

private const val HOLDER_BETA_LINK = 1

class UserBetaLinksFragment : Fragment(), OnBetaLinkClickedListener {

    /**
     * Built on first access, so the arguments must already be set. A missing userID, username or
     * isVerified fails its non-null cast, while instagramUsername may be absent or null. Going
     * through ViewModelProvider keeps the same ViewModel when the view is recreated.
     */
    private val viewModel: UserBetaLinksViewModel by lazy {
        val args = arguments as Bundle
        val userID = args.getSerializable("userID") as Int
        val username = args.getSerializable("username") as String
        val isVerified = args.getSerializable("isVerified") as Boolean
        val instagramUsername = args.getSerializable("instagramUsername") as? String
        val factory = UserBetaLinksViewModel.Factory(userID, username, isVerified, instagramUsername)
        ViewModelProvider(this, factory).get(UserBetaLinksViewModel::class.java)
    }

    /**
     * Created along with the fragment, but as an inner class it reads viewModel.betaLinks only
     * when the RecyclerView asks for counts or bindings.
     */
    private val adapter = Adapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        /* Fragment view. */
        val fragmentView = inflater.inflate(R.layout.fragment_user_beta_links, container, false)

        /* Toolbar. */
        val toolbar = fragmentView.findViewById<Toolbar>(R.id.toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.findViewById<TextView>(R.id.title).text = getString(R.string.Beta_Videos)
        val username = viewModel.username
        // A null, empty or whitespace-only username hides the whole username block, including the
        // verified badge.
        if (username.isNullOrBlank()) {
            toolbar.findViewById<View>(R.id.username_wrapper).visibility = View.GONE
        } else {
            toolbar.findViewById<TextView>(R.id.username).text = username.trim()
            toolbar.findViewById<View>(R.id.verified).visibility = if (viewModel.isVerified) View.VISIBLE else View.GONE
            toolbar.findViewById<View>(R.id.username_wrapper).visibility = View.VISIBLE
        }

        /* RecyclerView. */
        val spanCount = 3
        val layoutManager = GridLayoutManager(requireContext(), spanCount)
        with (fragmentView.findViewById<RecyclerView>(R.id.recycler_view)) {
            setLayoutManager(layoutManager)
            adapter = this@UserBetaLinksFragment.adapter
        }

        return fragmentView
    }

    override fun onThumbnailClicked(betaLink: BetaLink) {
        // Hands the raw link string to whichever app handles ACTION_VIEW for that URI.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(betaLink.link))
        startActivity(intent)
    }

    /**
     * Extends the top-level BetaLinkViewHolder of the same name, passing this fragment in as the
     * listener that receives thumbnail clicks.
     */
    inner class BetaLinkViewHolder(itemView: View) : com.galvira.auroraboard.controller.BetaLinkViewHolder(itemView) {

        private val label = itemView.findViewById<TextView>(R.id.climb_name)

        /**
         * Holds the last bound link so that the click listener, set once in init, acts on whatever
         * this recycled holder shows now.
         */
        var betaLink: BetaLink? = null

        fun bind(betaLink: BetaLink) {
            this.betaLink = betaLink
            super.setBetaLink(betaLink, this@UserBetaLinksFragment, requireContext())
            // Falls back to an empty label when no climb name is found for the UUID.
            label.text = AllServices.readClimbName(betaLink.climbUUID) ?: ""
        }

        init {
            label.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val link = betaLink
                    if (link != null) onClimbClicked(link)
                }
            })
        }

    }

    /**
     * Sends the climb UUID as the navigation arguments of the action from this screen to the climb
     * screen.
     */
    fun onClimbClicked(betaLink: BetaLink) {
        val args = SimpleClimbFragmentArgs(climbUUID = betaLink.climbUUID)
        findNavController().navigate(R.id.user_beta_links_climb_action, args.toBundle())
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            // Every row uses the same holder, so the else branches below fire only for an
            // unexpected type.
            return HOLDER_BETA_LINK
        }
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                HOLDER_BETA_LINK -> {
                    val layoutInflater = LayoutInflater.from(viewGroup.context)
                    val view = layoutInflater.inflate(R.layout.user_beta_link, viewGroup, false)
                    return BetaLinkViewHolder(view)
                }
                else -> throw RuntimeException("<AuroraBoard><UserBetaLinksFragment><UserBetaLinksAdapter><onCreateViewHolder> There is no type that matches the type $viewType.")
            }
        }
        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            when (viewHolder) {
                is BetaLinkViewHolder -> {
                    val betaLink = viewModel.betaLinks[position]
                    viewHolder.bind(betaLink)
                }
                else -> throw RuntimeException("<AuroraBoard><UserBetaLinksFragment><UserBetaLinksAdapter><onBindViewHolder> Holder of unknown type or holder event type mismatch for position $position.")
            }
        }
        /**
         * The first call triggers the lazy load of the links in the ViewModel.
         */
        override fun getItemCount(): Int {
            return viewModel.betaLinks.size
        }
    }

}

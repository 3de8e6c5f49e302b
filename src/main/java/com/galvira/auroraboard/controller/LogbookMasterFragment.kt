/*
 * Shows the user's logbook as a scrolling list: a header with session, ascent and climb counts
 * plus a difficulty bar chart, then the view model's rows (session summaries, ascent listings and
 * bid listings), then a footer showing loading or failure. Tabs pick a time range, which becomes a
 * new filter on the view model. Every change in the view model's loading state calls update(),
 * which redraws the whole list and may scroll back to the row last opened. Tapping a row stores
 * the selection in the view model and navigates to the detail screen. The row menus start edit or
 * delete activities for a result, and onActivityResult redraws the list when one succeeds.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.model.AscentsFilter
import com.galvira.auroraboard.model.Bid
import com.galvira.auroraboard.model.BidSeeds
import com.galvira.auroraboard.model.LogbookListing
import com.galvira.auroraboard.model.LogbookRange
import com.galvira.auroraboard.model.WorkoutSummary
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.viewmodel.LogbookViewModel
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.tabs.TabLayout
import java.text.DateFormat
import java.text.SimpleDateFormat

/**
 * Owns no logbook data of its own; every count, row and selection is read from viewModel, so the
 * adaptor and holders always render whatever the view model currently exposes.
 */
class LogbookMasterFragment : Fragment() {
  //
  //
  // MARK: - Private Attributes
  //
  //
  /** Layout manager that aligns contents in the recycler view. */
  private lateinit var layoutManager: LinearLayoutManager
  /** Recycler view that displays the logbook entries. */
  private lateinit var recyclerView: RecyclerView
  /** All the different time ranges the user can refine their filter with. */
  private val segments = listOf(
    LogbookSegment("Day", LogbookRange.DAY),
    LogbookSegment("Week", LogbookRange.WEEK),
    LogbookSegment("Month", LogbookRange.MONTH),
    LogbookSegment("Year", LogbookRange.YEAR),
    LogbookSegment("All", LogbookRange.ALL)
  )
  /** Adaptor that creates views for logbook entries. */
  private val adaptor = LogbookAdaptor()
  /** The view model for this fragment. */
  private val viewModel: LogbookViewModel by LogbookViewModelDelegate()
  /** The color for star ratings. */
  private val starColor by lazy { ContextCompat.getColor(requireContext(), R.color.yellowStar)}
  //
  //
  // MARK: - Lifecycle Functions
  //
  //
  override fun onCreate(savedInstanceState: Bundle?) {
    // The observer is registered against the fragment itself rather than its view, so it lasts for
    // the fragment's whole lifetime; update() relies on layoutManager, which is only assigned in
    // onCreateView.
    Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreate> BEGIN")
    super.onCreate(savedInstanceState)
    //Update the interface whenever the loading state changes.
    viewModel.state.observe(this, { update() })
    Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreate> END")
  }
  
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreateView> BEGIN")
    //Generate view.
    val view = inflater.inflate(R.layout.fragment_logbook_master, container, false)
    //Enable action bar.
    val appCompatActivity = activity as? AppCompatActivity
    // When the host is not an AppCompatActivity, the safe cast yields null and the toolbar is left
    // without action bar wiring.
    appCompatActivity?.setSupportActionBar(view.findViewById(R.id.toolbar))
    appCompatActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    //Display username at the top of screen.
    val username = viewModel.username
    // A null or blank name hides the whole wrapper; otherwise the name is shown trimmed and the
    // verified badge follows isVerified.
    if (username.isNullOrBlank())
      view.findViewById<View>(R.id.username_wrapper).visibility = View.GONE   //Logged out.
    else {                                                                    //Logged in.
      view.findViewById<TextView>(R.id.username).text = username.trim()
      val verifiedVisibility = if (viewModel.isVerified) View.VISIBLE else View.GONE
      view.findViewById<View>(R.id.verified).visibility = verifiedVisibility
      view.findViewById<View>(R.id.username_wrapper).visibility = View.VISIBLE
    }
    //Configure tabs.
    val tabs = view.findViewById<TabLayout>(R.id.tabs)
    // Tabs are added in the same order as segments, so a tab's position indexes segments directly
    // in the listener below; the tab whose range equals the current filter is added as selected,
    // so a recreated view shows the active range.
    segments.forEach { segment ->
      val tab = tabs.newTab()
      tab.text = segment.name
      val selected = segment.range == viewModel.filter.range
      tabs.addTab(tab, selected)
    }
    // The listener is attached only after all tabs are added, so selecting the initial tab while
    // adding does not call setFilter again.
    tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab == null) return
        // Only the range is passed to the new filter, so each tab change replaces the previous
        // filter rather than editing it.
        val segment = segments[tab.position]
        val newFilter = AscentsFilter(segment.range)
        viewModel.setFilter(newFilter)
      }
      
      // Tapping the tab that is already selected does nothing, so it neither resets nor reloads
      // the filter.
      override fun onTabReselected(tab: TabLayout.Tab?) {}
      override fun onTabUnselected(tab: TabLayout.Tab?) {}
    })
    //Recycler stuff.
    recyclerView = view.findViewById(R.id.recycler_view)
    // Rows change height with comments, labels and extra info, so the recycler view is not told
    // its size is fixed.
    recyclerView.setHasFixedSize(false)
    // Kept in a field so update() can scroll to a position after a return from the detail screen.
    layoutManager = LinearLayoutManager(requireContext())
    recyclerView.layoutManager = layoutManager
    recyclerView.adapter = adaptor
    Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreateView> END")
    return view
  }
  
  override fun onResume() {
    Log.d("<AuroraBoard>", "<LogbookMasterFragment><onResume> BEGIN")
    super.onResume()
    // The list is redrawn first with the rows already held, then load() refreshes them; the
    // refreshed rows appear when the state observer calls update() again.
    update()
    val context = requireContext()
    viewModel.load(context)   //Refresh logbook entries.
    Log.d("<AuroraBoard>", "<LogbookMasterFragment><onResume> END")
  }
  
  private fun update() {
    Log.d("<AuroraBoard>", "<LogbookMasterFragment><update> BEGIN State is ${viewModel.state.value}")
    // The whole list is redrawn rather than single rows, because a state change can alter the
    // header counts, the footer and every row at once.
    adaptor.notifyDataSetChanged()
    //If the user returned from a detail, scroll the list to the listing.
    if (viewModel.state.value == LogbookViewModel.State.LOADED && viewModel.requiresScrollToLastViewedAscent) {
      // The flag is cleared before scrolling so the jump happens once per return from a detail. It
      // waits for LOADED so the rows exist to scroll to. Row i sits at adapter position i + 1,
      // after the header.
      viewModel.requiresScrollToLastViewedAscent = false
      // When no position is selected, nothing scrolls, but the flag above has already been
      // cleared.
      viewModel.selectedPosition?.let { layoutManager.scrollToPosition(it + 1) }
    }
    Log.d("<AuroraBoard>", "<LogbookMasterFragment><update> END")
  }
  //
  //
  // MARK: - Listing Callbacks
  //
  //
  private inner class AscentViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    //Constants.
    private val time = itemView.findViewById<TextView>(R.id.time)
    /**
     * Child views are looked up once per holder and reused each time a recycled holder is bound to
     * another row.
     */
    private val checkmark = itemView.findViewById<ImageView>(R.id.checkmark)
    private val name = itemView.findViewById<TextView>(R.id.name)
    private val difficulty = itemView.findViewById<TextView>(R.id.difficulty)
    private val benchmark = itemView.findViewById<ImageView>(R.id.benchmark)
    private val firstStar = itemView.findViewById<ImageView>(R.id.first_star)
    private val secondStar = itemView.findViewById<ImageView>(R.id.second_star)
    private val thirdStar = itemView.findViewById<ImageView>(R.id.third_star)
    private val angle = itemView.findViewById<TextView>(R.id.angle)
    private val extraInfo = itemView.findViewById<TextView>(R.id.extra_info)
    private val comment = itemView.findViewById<TextView>(R.id.comment)
    private val expand = itemView.findViewById<TextView>(R.id.expand)
    private val labelList = itemView.findViewById<ViewGroup>(R.id.circuit_list)
    private val menu = itemView.findViewById<View>(R.id.menu)
    //Variables.
    private var position: Int? = null
    /**
     * The last bound row and its index are kept so the click and menu callbacks act on whichever
     * row this holder currently shows.
     */
    private var ascent: LogbookListing? = null
    //Constructor.
    init {
      // The listeners are registered once and read position and ascent when clicked, so rebinding
      // a recycled holder changes their target without registering again.
      itemView.setOnClickListener { onClicked() }
      expand.setOnClickListener { onExpandClicked() }
      menu.setOnClickListener { onMoreClicked() }
    }
    //Functions.
    fun bindAscent(ascent: LogbookListing, position: Int) {
      // position is the row index without the header offset, which onEntryClicked passes straight
      // to viewModel.select.
      this.position = position
      this.ascent = ascent
      //Parse and display the time of the ascent.
      val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
      // climbedAt must match the pattern above or parse throws; only the time of day is displayed,
      // in the device's locale time format.
      val date = dateFormat.parse(ascent.climbedAt)
      time.text = DateFormat.getTimeInstance().format(date)
      //Display the checkmark representing the ascent.
      val checkmarkResource = when {
        ascent.isMirror -> R.drawable.ic_checkmark_mirror
        else -> R.drawable.ic_checkmark
      }
      checkmark.setImageResource(checkmarkResource)
      //Does the user own this ascent?
      val myUserId = AllServices.readSession()?.userId
      // With no session there is no user ID, so no row counts as the user's own and its menu and
      // circuit labels stay hidden.
      val isMyAscent = myUserId != null && myUserId == ascent.userID
      //Display the name.
      val climb = AllServices.readClimb(ascent.climbUUID)
      // A climb that cannot be read shows "?" in place of its name.
      name.text = climb?.name ?: "?"
      //Display the difficulty of the ascent.
      val grade = AllServices.readDifficultyGrade((ascent.item as Ascent).difficulty)
      val difficultyText = when {
        grade == null -> "?"
        // A missing grade shows "?"; otherwise a route climb uses the route name and everything
        // else, including an unreadable climb, uses the boulder name.
        climb != null && climb.isRoute -> grade.routeName
        else -> grade.boulderName
      }
      difficulty.text = "$difficultyText "
      //Display whether the ascent is a benchmark.
      val context = requireContext()
      val visibility = when {
        // The benchmark icon appears only when the benchmark setting is on and this ascent is
        // marked as a benchmark.
        AllServices.displayBenchmarks(context) && (ascent.item as Ascent).isBenchmark -> View.VISIBLE
        else -> View.GONE
      }
      benchmark.visibility = visibility
      //Display star rating.
      val quality = (ascent.item as Ascent).quality
      // A star is filled once quality reaches its rank: quality 2 fills the first and second stars
      // and leaves the third empty, and quality 0 or below leaves all three empty.
      firstStar.setImageResource(if (quality < 1) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
      secondStar.setImageResource(if (quality < 2) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
      thirdStar.setImageResource(if (quality < 3) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
      // starColor is resolved on first use, after the fragment has a context, and is applied to
      // every star on every bind.
      firstStar.setColorFilter(starColor)
      secondStar.setColorFilter(starColor)
      thirdStar.setColorFilter(starColor)
      //Display board angle.
      angle.text = " @ ${ascent.angle}°${if (ascent.isMirror) " mirror" else ""}"
      //Display any extra relevant information.
      val attempt = AllServices.readAttempt((ascent.item as Ascent).attemptId)
      // A known attempt with a non-zero ID wins: ID 1 shows "Flash⚡" when flashed and "1 try"
      // otherwise, and any other ID shows its name; the remaining cases apply only when no such
      // attempt is found.
      val extraInfoText = when {
        attempt != null && attempt.id != 0 -> {
          if (attempt.id == 1) if ((ascent.item as Ascent).flash) "Flash⚡" else "1 try" else attempt.name
        }
        // With bid display turned off, a row with no known attempt shows no extra info, even when
        // flashed.
        !AllServices.displayBids(context) -> ""
        (ascent.item as Ascent).flash -> "Flash⚡"
        (ascent.item as Ascent).sessionCount <= 0 || (ascent.item as Ascent).attemptCount <= 0 -> ""
        else -> {
          // With bidCount 3, attemptCount 5 and sessionCount 2 this produces "3 attempts" and "5
          // attempts total in 2 sessions" on a second line; with attemptCount 3 only "3 attempts"
          // is shown.
          val bids = (ascent.item as Ascent).bidCount
          val tries = (ascent.item as Ascent).attemptCount
          val sessions = (ascent.item as Ascent).sessionCount
          val triesText = "$bids ${if (bids > 1) "attempts" else "attempt"}"
          val statsText =
            if (tries <= bids) triesText else
              "${triesText}\n$tries ${if (tries > 1) "attempts" else "attempt"} total " +
                "in $sessions ${if (sessions > 1) "sessions" else "session"}"
          statsText
        }
      }
      // An empty result hides the view so the row collapses instead of leaving a blank line.
      if (extraInfoText != "") {
        extraInfo.text = extraInfoText
        extraInfo.visibility = View.VISIBLE
      } else {
        extraInfo.visibility = View.GONE
      }
      //Print the comment.
      val commentText = ascent.comment
      // An empty comment hides the view; a recycled holder gets its visibility reset on every
      // bind.
      if (commentText.length < 1) comment.visibility = View.GONE
      else {
        comment.text = commentText
        comment.visibility = View.VISIBLE
      }
      //Display circuit labels if any.
      if (labelList != null) {
        if (isMyAscent) {
          val labels = AllServices.readCircuitDetails(ascent.climbUUID)
          populateCircuitChips(labelList, labels)
        }
        else populateCircuitChips(labelList, listOf())
      }
      //Show expand button if there are similar items.
      if (ascent.items.count() > 1) {
        val count = ascent.items.count() - 1
        expand.text = "show $count similar ${if (count == 1) "attempt" else "attempts"}"
        expand.visibility = View.VISIBLE
      } else expand.visibility = View.GONE
      //Hide more button/menu if user cannot edit.
      menu.visibility = if (isMyAscent) View.VISIBLE else View.GONE
    }
    
    fun onClicked() {
      // Before the first bind, position is null and a click does nothing.
      position?.let { onEntryClicked(it) }
    }
    
    fun onMoreClicked() {
      // The popup is anchored to the holder's menu view; the local menu declared on the next line
      // shadows that field for the rest of the method.
      val popupMenu = PopupMenu(menu.context, menu)
      val menu = popupMenu.menu
      //Does the user own this ascent?
      val myUserId = AllServices.readSession()?.userId
      // Ownership is checked again when the button is clicked, because the session may have
      // changed since binding; for a row the user does not own, the popup opens with no entries.
      val isMyAscent = myUserId != null && myUserId == ascent?.userID
      //Configure the list.
      if (isMyAscent) {
        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.Edit)
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.Delete)
      }
      //Set and show the menu.
      popupMenu.setOnMenuItemClickListener { onMenuItemClicked(it) }
      popupMenu.show()
    }
    
    fun onMenuItemClicked(item: MenuItem): Boolean {
      // Returning true marks the click as handled; unknown item IDs return false so the popup can
      // pass them on.
      return when (item.itemId) {
        MENU_EDIT -> {
          onEditClicked()
          true
        }
        MENU_DELETE -> {
          onDeleteClicked()
          true
        }
        else -> false
      }
    }
    
    /**
     * The safe cast makes edit and delete do nothing unless the bound listing holds an Ascent.
     */
    private fun onEditClicked() { (ascent?.item as? Ascent)?.let { onEditAscentClicked(it) } }
    private fun onDeleteClicked() { (ascent?.item as? Ascent)?.let { onDeleteAscentClicked(it) } }
    fun onExpandClicked() { ascent?.let { onExpandListing(it) } }
  }
  
  private inner class BidViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    //Constants.
    private val time = itemView.findViewById<TextView>(R.id.time)
    /**
     * Mirrors the ascent holder with fewer views: bid rows have no grade, stars, benchmark or
     * extra info.
     */
    private val name = itemView.findViewById<TextView>(R.id.name)
    private val angle = itemView.findViewById<TextView>(R.id.angle)
    private val comment = itemView.findViewById<TextView>(R.id.comment)
    private val expand = itemView.findViewById<TextView>(R.id.expand)
    private val labelList = itemView.findViewById<ViewGroup>(R.id.circuit_list)
    private val menu = itemView.findViewById<View>(R.id.menu)
    //Variables.
    private var position: Int? = null
    private var bid: LogbookListing? = null
    //Constructor.
    init {
      itemView.setOnClickListener { onClicked() }
      expand.setOnClickListener { onExpandClicked() }
      menu.setOnClickListener { onMoreClicked() }
    }
    //Functions.
    fun bindBid(bid: LogbookListing, position: Int) {
      // position is stored without the header offset, as in the ascent holder, so a click selects
      // the matching view-model row.
      this.position = position
      this.bid = bid
      //Parse and display the time of the bid.
      val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
      val date = dateFormat.parse(bid.climbedAt)
      time.text = DateFormat.getTimeInstance().format(date)
      //Does the user own this bid?
      val myUserId = AllServices.readSession()?.userId
      val isMyBid = myUserId != null && myUserId == bid.userID
      //Display the name.
      val climb = AllServices.readClimb(bid.climbUUID)
      name.text = climb?.name ?: "?"
      //Display board angle.
      val mirror = if (bid.isMirror) " mirror" else ""
      val attempts = if (bid.bidCount > 1) "attempts" else "attempt"
      // The angle and the attempt count share one view on two lines; bidCount 1 at angle 40
      // without mirror gives "@ 40°" and then "1 attempt".
      angle.text = "@ ${bid.angle}°$mirror\n${bid.bidCount} $attempts"
      //Print the comment.
      val commentText = bid.comment
      if (commentText.length < 1) comment.visibility = View.GONE
      else {
        comment.text = commentText
        comment.visibility = View.VISIBLE
      }
      //Display circuit labels if any.
      if (labelList != null) {
        if (isMyBid) {
          // Circuit labels are read only for the user's own bids; other rows get an empty list so
          // no stale chips remain.
          val labels = AllServices.readCircuitDetails(bid.climbUUID)
          populateCircuitChips(labelList, labels)
        }
        else populateCircuitChips(labelList, listOf())
      }
      //Show expand button if there are similar items.
      if (bid.items.count() > 1) {
        val count = bid.items.count() - 1
        expand.text = "show $count similar ${if (count == 1) "attempt" else "attempts"}"
        expand.visibility = View.VISIBLE
      } else expand.visibility = View.GONE
      //Hide more button/menu if user cannot edit.
      menu.visibility = if (isMyBid) View.VISIBLE else View.GONE
    }
    
    fun onClicked() {
      position?.let { onEntryClicked(it) }
    }
    
    fun onMoreClicked() {
      val popupMenu = PopupMenu(menu.context, menu)
      val menu = popupMenu.menu
      //Does the user own this bid?
      val myUserId = AllServices.readSession()?.userId
      // Ownership is checked again when clicked; for someone else's bid the popup opens with no
      // entries.
      val isMyBid = myUserId != null && myUserId == bid?.userID
      //Configure the list.
      if (isMyBid) {
        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.Edit)
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.Delete)
      }
      //Set and show the menu.
      popupMenu.setOnMenuItemClickListener { onMenuItemClicked(it) }
      popupMenu.show()
    }
    
    fun onMenuItemClicked(item: MenuItem): Boolean {
      return when (item.itemId) {
        MENU_EDIT -> {
          onEditClicked()
          true
        }
        MENU_DELETE -> {
          onDeleteClicked()
          true
        }
        else -> false
      }
    }
    
    /**
     * Edit and delete do nothing unless the bound listing holds a Bid.
     */
    private fun onEditClicked() { (bid?.item as? Bid)?.let { onEditBidClicked(it) } }
    private fun onDeleteClicked() { (bid?.item as? Bid)?.let { onDeleteBidClicked(it) } }
    fun onExpandClicked() { bid?.let { onExpandListing(it) } }
  }
  //
  //
  // MARK: - Navigation Callback
  //
  //
  private fun onEntryClicked(position: Int) {
    // The flag is set before navigating so that, on return, update() scrolls to the selected row
    // once the rows are loaded again.
    viewModel.requiresScrollToLastViewedAscent = true
    viewModel.select(position)
    // Only the user ID is passed as an argument; the selected row is recorded through
    // viewModel.select just before.
    val args = LogbookDetailFragmentArgs(viewModel.userID).toBundle()
    findNavController().navigate(R.id.logbook_detail_action, args)
  }
  
  private fun onEditAscentClicked(ascent: Ascent) {
    //Read the climb.
    val climb = AllServices.readClimb(ascent.climbUUID)
    //Read the date.
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // parse throws if climbedAt does not match the pattern; when the climb cannot be read, the
    // edit screen is not opened.
    val date = formatter.parse(ascent.climbedAt)
    //If the climb and date can be determined, create the intent to edit.
    if (climb != null && date != null) {
      val seeds = AscentSeeds(
        ascent.uuid, climb, ascent.angle, ascent.isMirror, ascent.userID, ascent.attemptId,
        ascent.bidCount, ascent.quality, ascent.difficulty, ascent.isBenchmark, ascent.comment, date
      )
      val context = requireContext()
      val intent = CreateAscentActivity.newStartIntent(context, seeds)
      // The request code is what onActivityResult uses to decide whether to redraw the list
      // afterwards.
      startActivityForResult(intent, REQUEST_EDIT_ASCENT)
    }
  }
  
  private fun onDeleteAscentClicked(ascent: Ascent) {
    val intent = DelistAscentActivity.startIntent(ascent.uuid)
    startActivityForResult(intent, REQUEST_DELIST_ASCENT)
  }
  
  private fun onEditBidClicked(bid: Bid) {
    //Read the climb.
    val climb = AllServices.readClimb(bid.climbUUID)
    //Read the date.
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // As with ascents, an unreadable climb means the bid edit screen is never started.
    val date = formatter.parse(bid.climbedAt)
    //If the climb and date can be determined, create the intent to edit.
    if (climb != null && date != null) {
      val seeds = BidSeeds(
        bid.uuid, climb, bid.angle, bid.isMirror, bid.bidCount, bid.userID, bid.comment, date
      )
      val context = requireContext()
      val intent = CreateBidActivity.newStartIntent(context, seeds)
      startActivityForResult(intent, REQUEST_EDIT_BID)
    }
  }
  
  private fun onDeleteBidClicked(bid: Bid) {
    val intent = DelistBidActivity.startIntent(bid.uuid)
    startActivityForResult(intent, REQUEST_DELIST_BID)
  }
  
  private fun onExpandListing(listing: LogbookListing) {
    // Expansion is handled by the view model; the list shows the change only after the adaptor is
    // next told to redraw.
    viewModel.expandListing(listing)
  }
  
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> BEGIN")
    // A cancelled activity or one returning no intent leaves the list untouched, even if it
    // changed something.
    if (resultCode != Activity.RESULT_OK) {
      Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> END The resultCode was not Activity.RESULT_OK.")
      return
    }
    if (data == null) {
      Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> END The data was null.")
      return
    }
    // Each of the four request codes only calls update(), which redraws from the rows the view
    // model already holds and does not call load(); the codes are distinct, so at most one branch
    // of the two when blocks runs.
    when (requestCode) {
      REQUEST_EDIT_ASCENT -> {
        Log.d("<AuroraBoard>", "<Climb2Fragment><LogbookActivity> The requestCode was REQUEST_CREATE_ASCENT.")
        update()
      }
      REQUEST_DELIST_ASCENT -> {
        Log.d("<AuroraBoard>", "<Climb2Fragment><LogbookActivity> The requestCode was REQUEST_DELIST_ASCENT.")
        update()
      }
    }
    when (requestCode) {
      REQUEST_EDIT_BID -> {
        Log.d("<AuroraBoard>", "<Climb2Fragment><LogbookActivity> The requestCode was REQUEST_CREATE_BID.")
        update()
      }
      REQUEST_DELIST_BID -> {
        Log.d("<AuroraBoard>", "<Climb2Fragment><LogbookActivity> The requestCode was REQUEST_DELIST_BID.")
        update()
      }
    }
    // Logging only: an unknown request code changes nothing.
    if (requestCode != REQUEST_EDIT_ASCENT && requestCode != REQUEST_DELIST_ASCENT &&
        requestCode != REQUEST_EDIT_BID && requestCode != REQUEST_DELIST_BID)
      Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> No matching handler for requestCode $requestCode.")
    Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> END")
  }
  //
  //
  // MARK: - Adaptors
  //
  //
  private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    //Widgets.
    private val sessions = view.findViewById<TextView>(R.id.sessions)
    private val ascents = view.findViewById<TextView>(R.id.ascents)
    private val climbs = view.findViewById<TextView>(R.id.climbs)
    private val difficultyChart = view.findViewById<BarChart>(R.id.difficulty_chart)
    //Constructor.
    init {
      val context = requireContext()
      // The chart is configured once per holder; only its data is replaced on each bind.
      configDifficultyChart(difficultyChart, context)
    }
    //Functions.
    fun bind() {
      val viewModel = viewModel
      // Counts the view model has not computed yet are shown as empty text rather than zero.
      sessions.text = viewModel.sessionCount?.toString() ?: ""
      ascents.text = viewModel.ascentCount?.toString() ?: ""
      climbs.text = viewModel.climbCount?.toString() ?: ""
      val context = requireContext()
      // The chart data is read from viewModel.difficultyBars on every bind.
      setDifficultyChartData(difficultyChart, viewModel.difficultyBars, false, context)
    }
  }
  
  private inner class SessionSummaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val label = view.findViewById<TextView>(R.id.label)
    
    fun bindSummary(sessionSummary: WorkoutSummary) {
      // A summary row shows only its date string.
      label.text = sessionSummary.date
    }
  }
  
  private inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    //Widgets.
    private val spinner: ProgressBar = view.findViewById(R.id.spinner)
    private val error: TextView = view.findViewById(R.id.error)
    //Functions.
    fun bind() {
      // The spinner shows only while LOADING and the error only when FAILED, so in any other state
      // the footer takes no visible space.
      spinner.visibility = if (viewModel.state.value == LogbookViewModel.State.LOADING) View.VISIBLE else View.GONE
      error.visibility = if (viewModel.state.value != LogbookViewModel.State.FAILED) View.GONE else View.VISIBLE
    }
  }

  /** Recycler view adaptor for rendering logbook entries. */
  private inner class LogbookAdaptor : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
      // Two extra positions hold the header and footer; with no rows the list still has 2 items.
      return viewModel.rowsCount() + 2
    }
    
    override fun getItemViewType(position: Int): Int {
      // Position 0 is the header and the last position is the footer; with 3 rows the count is 5,
      // positions 1 to 3 map to rows 0 to 2, and position 4 is the footer.
      if (position < 1) return HOLDER_HEADER
      else if (position >= itemCount - 1) return HOLDER_FOOTER
      val listingIndex = position - 1
      val row = viewModel.row(listingIndex)
        ?: throw RuntimeException("LogbookAdaptor: getItemViewType: Could not load logbook entry for index $listingIndex.")
      // A null row or a listing holding neither an Ascent nor a Bid throws, rather than falling
      // back to a default row.
      if (row is WorkoutSummary) return HOLDER_SESSION_SUMMARY
      else if (row is LogbookListing) {
        if (row.item is Ascent) return HOLDER_ASCENT
        else if (row.item is Bid) return HOLDER_BID
      }
      throw RuntimeException("LogbookAdaptor: getItemViewType: Could not determine view type for position $position.")
    }
  
    /**
     * Each view type from getItemViewType is matched to its own layout and holder class; a type
     * outside the companion constants throws.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      //Header view holder:
      if (viewType == HOLDER_HEADER) {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.logbook_header, viewGroup, false)
        return HeaderViewHolder(itemView)
      }
      //Session summary holder:
      else if (viewType == HOLDER_SESSION_SUMMARY) {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_header, viewGroup, false)
        return SessionSummaryViewHolder(itemView)
      }
      //Ascent view holder.
      else if (viewType == HOLDER_ASCENT) {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_ascent, viewGroup, false)
        return AscentViewHolder(itemView)
      }
      //Bid view holder.
      else if (viewType == HOLDER_BID) {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_bid, viewGroup, false)
        return BidViewHolder(itemView)
      }
      //Footer view holder.
      else if (viewType == HOLDER_FOOTER) {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.logbook_footer, viewGroup, false)
        return FooterViewHolder(itemView)
      }
      //Default:
      else throw RuntimeException("LayoutAdaptor: onCreateViewHolder: There is no type that matches the type $viewType.")
    }
  
    /**
     * Header and footer read the view model directly; other holders bind the row at position minus
     * 1, and a holder whose row type does not match is left as it was.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      if (holder is HeaderViewHolder) holder.bind()
      else if (holder is FooterViewHolder) holder.bind()
      else {
        val listingIndex = position - 1
        val row = viewModel.row(listingIndex)
          ?: throw RuntimeException("LogbookAdaptor: onBindViewHolder: Could not load logbook entry for index $listingIndex.")
        when (holder) {
          is AscentViewHolder ->
            if (row is LogbookListing && row.item is Ascent) holder.bindAscent(row, listingIndex)
          is BidViewHolder ->
            if (row is LogbookListing && row.item is Bid) holder.bindBid(row, listingIndex)
          is SessionSummaryViewHolder ->
            if (row is WorkoutSummary) holder.bindSummary(row)
          else ->
            throw RuntimeException("LogbookAdaptor: onBindViewHolder: Holder of unknown type or holder logbook entry type mismatch.")
        }
      }
    }
  }

  companion object {
    /**
     * The view types must stay distinct, since getItemViewType and onCreateViewHolder match on
     * them.
     */
    private const val HOLDER_HEADER = 0
    private const val HOLDER_SESSION_SUMMARY = 1
    private const val HOLDER_ASCENT = 2
    private const val HOLDER_BID = 3
    private const val HOLDER_FOOTER = 4
    /**
     * Menu IDs are only compared within onMenuItemClicked, so they may share values with the
     * request codes.
     */
    private const val MENU_EDIT = 1
    private const val MENU_DELETE = 2
    /**
     * These codes are passed to startActivityForResult and matched again in onActivityResult.
     */
    private const val REQUEST_EDIT_ASCENT = 1
    private const val REQUEST_DELIST_ASCENT = 2
    private const val REQUEST_EDIT_BID = 3
    private const val REQUEST_DELIST_BID = 4
  }
}

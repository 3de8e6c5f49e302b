/*
 * Loads one user's logbook on a background thread and turns it into the rows, counts and selection
 * that a logbook screen shows. When the read succeeds, each attempt and tick gets attempt, session
 * and flash values, and same-day bids are folded into listings. The result is handed to the main
 * thread, where setData filters it by the saved date range and builds rows with a WorkoutSummary
 * header before each climbing day. The row list, the selected position and the selected climb UUID
 * are shared by the previous/next navigation methods. Tag and mirror calls are forwarded to helper
 * objects.
 */
package com.galvira.auroraboard.viewmodel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.AscentsFilter
import com.galvira.auroraboard.model.Bid
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbInfoBar
import com.galvira.auroraboard.model.LogbookItem
import com.galvira.auroraboard.model.LogbookListing
import com.galvira.auroraboard.model.LogbookRange
import com.galvira.auroraboard.model.LogbookRow
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WorkoutSummary
import com.galvira.auroraboard.remote.ReadLogbookCallbacks
import com.galvira.auroraboard.service.AllServices

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class LogbookViewModel(val userID: Int) : ViewModel(),
    Climb2ViewModel,
    ReadLogbookCallbacks
{
    // The filter saved for this user is restored on creation, and a listing range of ALL is used
    // when none was saved.
    private var _filter: AscentsFilter = AllServices.readAscentsFilter(userID) ?: AscentsFilter(LogbookRange.ALL)
    val filter: AscentsFilter
        get() = _filter

    // Lets the first load run whichever user owns the session; after that, load only re-reads when
    // the session user is this userID.
    private var requiresDataLoad = true

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    var requiresScrollToLastViewedAscent = false

    // The unfiltered listings are kept so that a filter change or an expanded listing can rebuild
    // the rows without reading the logbook again.
    private var ascentsAndBids: List<LogbookListing> = listOf()
    private fun setData(newAscentsAndBids: List<LogbookListing>) {
        ascentsAndBids = newAscentsAndBids

        var fromDate: String? = null
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd")
        val filterCal = Calendar.getInstance()
        filterCal.time = Date()

        // Sets fromDate to the formatted day one day, week, month or year before now; ALL leaves
        // it null, so nothing is filtered out.
        when (filter.range) {
            LogbookRange.ALL -> {
            }
            LogbookRange.DAY -> {
                filterCal.add(Calendar.DAY_OF_YEAR, -1)
                fromDate = dateFormatter.format(filterCal.time)
            }
            LogbookRange.WEEK -> {
                filterCal.add(Calendar.DAY_OF_YEAR, -7)
                fromDate = dateFormatter.format(filterCal.time)
            }
            LogbookRange.MONTH -> {
                filterCal.add(Calendar.MONTH, -1)
                fromDate = dateFormatter.format(filterCal.time)
            }
            LogbookRange.YEAR -> {
                filterCal.add(Calendar.YEAR, -1)
                fromDate = dateFormatter.format(filterCal.time)
            }
        }

        // Keep only the listings climbed after the start of the selected range.
        val filteredAscentsAndBids = ascentsAndBids.filter {
            // Compares strings, not dates, so a climbedOn exactly equal to fromDate is dropped,
            // while one that starts with fromDate and goes on is kept.
            fromDate == null || fromDate < it.climbedOn
        }

        val logbookRows = mutableListOf<LogbookRow>()
        var numberOfWorkouts = 0
        // mutableMapOf keeps insertion order, so the bars come out in the order each difficulty
        // first appears in the newest-first list.
        val climbInfoBars = mutableMapOf<Any?, ClimbInfoBar>()
        var climbUUIDs = mutableSetOf<String?>()

        var previousClimbedOn: String? = null
        for (entry in filteredAscentsAndBids) {
            val climbedOn = entry.climbedOn
            // The input is newest first, so a header is added only when the day changes; for days
            // A, A, B the rows are [Summary A, A1, A2, Summary B, B1] and the session count is 2.
            if (previousClimbedOn == null || previousClimbedOn != climbedOn) {
                logbookRows.add(WorkoutSummary(climbedOn))
                numberOfWorkouts += 1
                previousClimbedOn = climbedOn
            }
            logbookRows.add(entry)

            val item = entry.item
            // Only ascents count toward the difficulty bars and distinct climbs; bids still get a
            // row.
            if (item is Ascent) {
                climbUUIDs.add(entry.climbUUID)
                var climbInfoBar = climbInfoBars[item.difficulty]
                if (climbInfoBar == null) {
                    climbInfoBar = ClimbInfoBar(item.difficulty, 0)
                }
                climbInfoBar.increment()
                climbInfoBars[item.difficulty] = climbInfoBar
            }
        }

        // After each rebuild the selection moves to the first listing, which is index 1 whenever
        // any row exists, because a header comes first.
        val selectedIndex = logbookRows.indexOfFirst { it is LogbookListing }
        if (0 <= selectedIndex) {
            val entry = logbookRows.get(selectedIndex) as LogbookListing
            selectedPosition = selectedIndex
            selectedClimbUUID = entry.climbUUID
        }
        else {
            selectedPosition = null
            selectedClimbUUID = null
        }

        _logbookRows = logbookRows
        _sessionCount = numberOfWorkouts
        // Counts ascent listings, while climbCount counts distinct climb UUIDs among them, so two
        // ticks of one climb give 2 and 1.
        _ascentCount = filteredAscentsAndBids.count { it.item is Ascent }
        _climbCount = climbUUIDs.size
        _difficultyBars = climbInfoBars.values.toList()
    }

    fun setFilter(filter: AscentsFilter) {
        // Only a filter that differs under equalTo is saved and applied; setting the state to its
        // own value makes observers redraw with the new rows.
        if (!_filter.equalTo(filter)) {
            _filter = filter
            AllServices.saveAscentsFilter(userID, filter)
            setData(ascentsAndBids)
            _state.value = state.value
        }
    }

    private var _logbookRows = listOf<LogbookRow>()
    fun rowsCount(): Int {
        return _logbookRows.size
    }
    fun row(position: Int): LogbookRow? {
        return if (position >= 0 && position < _logbookRows.size) _logbookRows[position] else null
    }

    private var _sessionCount: Int? = null
    val sessionCount: Int?
        get() = _sessionCount

    private var _ascentCount: Int? = null
    val ascentCount: Int?
        get() = _ascentCount

    private var _climbCount: Int? = null
    val climbCount: Int?
        get() = _climbCount

    private var _difficultyBars: List<ClimbInfoBar> = listOf()
    val difficultyBars: List<ClimbInfoBar>
        get() = _difficultyBars

    var selectedPosition: Int? = null
        private set
    override var selectedClimbUUID: String? = null
        private set

    var isVerified = false

    var username: String? = null

    fun load(context: Context) {
        Log.d("<AuroraBoard>", "<LogbookViewModel><load> BEGIN")

        val session = AllServices.readSession()

        // Without a session nothing is loaded and the state stays as it was.
        if (session != null && (requiresDataLoad || session.userId == userID)) {
            Log.d("<AuroraBoard>", "<LogbookViewModel><load> Will reload logbook data.")
            requiresDataLoad = false
            _state.value = State.LOADING

            // The read runs off the main thread, and its result comes back through the
            // ReadLogbookCallbacks methods of this object.
            val readLogbookThread = Thread {
                AllServices.readLogbook(context, userID, this)
            }
            readLogbookThread.start()
        }

        Log.d("<AuroraBoard>", "<LogbookViewModel><load> END")
    }

    override fun onReadLogbookSuccess(entries: List<LogbookItem>) {
        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadLogbookSuccess> BEGIN")

        // Put the raw logbook in descending climbedAt order.
        val sortedRawLogbook = entries.sortedByDescending { it.climbedAt }

        // Walk the logbook oldest first, counting attempts and sessions
        // per climb, angle and mirroring.
        val bidsIdx = mutableMapOf<String, LogbookItem>()

        // Walks the newest-first list backwards, so each item sees the older item for the same
        // climb, angle and mirroring through bidsIdx. Example: bids of 2 tries on day 1 and 3
        // tries on day 2, then an ascent with bidCount 1 on day 2, get attempt counts 2, 5, 6 and
        // session counts 1, 2, 2. The ascent is not a flash, because an earlier bid exists.
        for (i in sortedRawLogbook.size - 1 downTo 0) {
            val item = sortedRawLogbook.get(i)
            if (item is Ascent || item is Bid) {
                // Build a key for searching, look up prior item.
                val key = "climb_" + item.climbUUID + "_angle_" + item.angle + (if (item.isMirror) "_mirror" else "")
                val prior = bidsIdx.get(key)

                // First ascent is flash if it's the only bid.
                if (item is Ascent && prior == null && item.bidCount == 1) {
                    item.flash = true
                }

                // Set the attempt and session counts.
                if (prior is Bid) {
                    item.attemptCount = prior.attemptCount + item.bidCount
                    item.sessionCount = prior.sessionCount + (if (item.climbedOn != prior.climbedOn) 1 else 0)
                }
                else {
                    item.attemptCount = item.bidCount
                    item.sessionCount = 1
                }

                // Track the most recent attempt and/or tick.
                bidsIdx[key] = item
            }
        }

        // Now build up a list of the listings; a bid on the same climb, angle,
        // mirroring and day as the previous listing is appended to it.
        val listings = mutableListOf<LogbookListing>()
        for (item in sortedRawLogbook) {
            val lastListing = listings.lastOrNull()
            // Only a Bid is merged, and only into the listing just before it, which is newer, on
            // the same climb, angle, mirroring and day; an Ascent always starts a new listing, so
            // older same-day bids gather under it.
            if (lastListing != null && item is Bid && (lastListing.item is Bid || lastListing.item is Ascent) && item.climbUUID == lastListing.climbUUID && item.angle == lastListing.angle && item.isMirror == lastListing.isMirror && item.climbedOn == lastListing.climbedOn) {
                lastListing.append(item)
            }
            else {
                listings.add(LogbookListing(item))
            }
        }

        // MutableLiveData.setValue must run on the main thread, so the rows are built and the
        // state is changed in a post to the main looper.
        Handler(Looper.getMainLooper()).post {
            setData(listings)
            _state.value = State.LOADED
        }

        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadLogbookSuccess> END")
    }

    override fun onReadLogbookFailure() {
        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadLogbookFailure> BEGIN")
        // purgeData sets the state to INITIAL first; FAILED is set after it, so that is the value
        // observers end with.
        Handler(Looper.getMainLooper()).post {
            purgeData()
            _state.value = State.FAILED
        }
        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadLogbookFailure> END")
    }

    // Replaces the matching listing with one listing per item it holds, keeping its place in the
    // order; setData then moves the selection back to the first listing.
    fun expandListing(listing: LogbookListing) {
        val newAscentsAndBids = mutableListOf<LogbookListing>()
        for (entry in ascentsAndBids) {
            if (entry.uuid == listing.uuid) {
                newAscentsAndBids.addAll(entry.items.map { LogbookListing(it) })
            }
            else {
                newAscentsAndBids.add(entry)
            }
        }
        setData(newAscentsAndBids)
        _state.value = State.LOADED
    }


    // Selecting a header row keeps its position but leaves selectedClimbUUID null; an index out of
    // range clears both.
    fun select(position: Int) {
        if (0 <= position && position < _logbookRows.size) {
            selectedPosition = position
            val row = _logbookRows[position]
            selectedClimbUUID = if (row is LogbookListing) row.climbUUID else null
        }
        else {
            selectedPosition = null
            selectedClimbUUID = null
        }
    }

    private fun purgeData() {
        selectedPosition = null
        selectedClimbUUID = null
        ascentsAndBids = listOf()
        _logbookRows = listOf()
        _sessionCount = null
        _ascentCount = null
        _climbCount = null
        _difficultyBars = listOf()
        _state.value = State.INITIAL
    }


    enum class State {
        INITIAL, LOADING, LOADED, FAILED
    }

    @Suppress("UNCHECKED_CAST")
    class Factory(val userID: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds the view model through its constructor that takes a primitive int; a class
            // without one makes getConstructor throw NoSuchMethodException.
            return modelClass.getConstructor(Int::class.java).newInstance(userID)
        }
    }


    // Climb2ViewModel

    override fun selectFirstClimb() {
        // Does nothing when there are no listing rows, which leaves the selection as it was.
        for (index in 0..<_logbookRows.size) {
            if (_logbookRows[index] is LogbookListing) {
                select(index)
                return
            }
        }
    }

    override fun selectLastClimb() {
        for (index in _logbookRows.size - 1 downTo 0) {
            if (_logbookRows[index] is LogbookListing) {
                select(index)
                return
            }
        }
    }

    // Listings with the same climb UUID as the selected row are skipped wherever they are, so
    // repeated listings of one climb count as a single climb. When a header is selected, its UUID
    // is null and any listing counts.
    override fun isPreviousClimb(): Boolean {
        if (selectedPosition != null) {
            val index = selectedPosition ?: 0
            val currentUUID = (_logbookRows[index] as? LogbookListing)?.climbUUID

            for (backIndex in index - 1 downTo 0) {
                val row = _logbookRows[backIndex]
                if (row is LogbookListing && (null == currentUUID || currentUUID != row.climbUUID)) {
                    return true
                }
            }
        }
        return false
    }

    // Uses the same test as selectNextClimb, so a true result here means that call will move the
    // selection.
    override fun isNextClimb(): Boolean {
        if (selectedPosition != null) {
            val index = selectedPosition ?: 0
            val currentUUID = (_logbookRows[index] as? LogbookListing)?.climbUUID

            for (forwardIndex in index + 1..<_logbookRows.size) {
                val row = _logbookRows[forwardIndex]
                if (row is LogbookListing && (null == currentUUID || currentUUID != row.climbUUID)) {
                    return true
                }
            }
        }
        return false
    }

    // Moves to the nearest earlier listing of a different climb, and returns false without
    // changing the selection when there is none.
    override fun selectPreviousClimb(): Boolean {
        if (selectedPosition != null) {
            val index = selectedPosition ?: 0
            val currentUUID = (_logbookRows[index] as? LogbookListing)?.climbUUID

            for (backIndex in index - 1 downTo 0) {
                val row = _logbookRows[backIndex]
                if (row is LogbookListing && (null == currentUUID || currentUUID != row.climbUUID)) {
                    select(backIndex)
                    return true
                }
            }
        }
        return false
    }

    // Moves to the nearest later listing of a different climb, with the same rules as
    // selectPreviousClimb, but searching forward.
    override fun selectNextClimb(): Boolean {
        if (selectedPosition != null) {
            val index = selectedPosition ?: 0
            val currentUUID = (_logbookRows[index] as? LogbookListing)?.climbUUID

            for (forwardIndex in index + 1..<_logbookRows.size) {
                val row = _logbookRows[forwardIndex]
                if (row is LogbookListing && (null == currentUUID || currentUUID != row.climbUUID)) {
                    select(forwardIndex)
                    return true
                }
            }
        }
        return false
    }

    // Wall lookup goes to AllServices, which picks the wall to show for the climb.
    override fun getWall2(climb: Climb): Wall? {
        return AllServices.giveMeWallToDisplay(climb)
    }

    private val tagStuff = TagStuff()

    // Annotatable

    override fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        tagStuff.observeWarning(owner, observer)
    }
    override fun clearWarning() {
        tagStuff.clearWarning()
    }
    override fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>) {
        tagStuff.observeChanged(owner, observer)
    }
    override fun clearChanged() {
        tagStuff.clearChanged()
    }
    override fun toggleTag(entityUUID: String, name: String) {
        tagStuff.toggleTag(entityUUID, name)
    }

    private val mirrorStuff = MirrorStuff()

    // Mirrorable

    override val mirrored: Boolean
        get() = mirrorStuff.mirrored
    override fun toggleMirrored() {
        mirrorStuff.toggleMirrored()
    }

    override fun addNewlySetClimb(climbUUID: String) {
        // no-op
    }
    override fun canReconfigureWall(): Boolean {
        return true
    }
    override fun canSetClimb(): Boolean {
        // This view model lists climbs already climbed, so setting a climb and jumping to one by
        // UUID are both refused.
        return false
    }
    override fun goToClimb(climbUUID: String): Boolean {
        return false
    }

    override fun reloadClimb(uuid: String) {
    }
    override fun removeClimb(uuid: String) {
    }

}

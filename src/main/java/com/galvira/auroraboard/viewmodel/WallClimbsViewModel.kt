/*
 * Holds the climbs of one wall for paging, browsing and editing screens. loadMore fetches filtered
 * pages of summaries into an ordered list and a UUID set that is kept in step with it, while a
 * State value stops overlapping or needless reads. Selection moves by index through that list and
 * is saved through AllServices as the wall's last viewed climb, which is what the next and
 * previous checks read back. Reload, remove and add-newly-set keep the list and set consistent
 * without refetching, and clearCache resets both so paging starts again from offset zero. Tag,
 * warning and mirror calls are handed to helper objects.
 */
package com.galvira.auroraboard.viewmodel

import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

class WallClimbsViewModel(val wall: Wall)
    : ViewModel(), Climb2ViewModel {

    /**
     * INITIAL before any page or after clearCache, LOADING while a read runs, LOADED after a full
     * page and FULLY_LOADED after a short one; loadMore ends only in one of the last two.
     */
    @Suppress("EnumEntryName")
    enum class State {
        INITIAL,
        LOADING,
        LOADED,
        FULLY_LOADED,
    }

    private var state : State = State.INITIAL
    /**
     * Ordered list shown to the UI; climbUUIDs holds the same membership for lookups by UUID, and
     * each add or remove below updates both.
     */
    private val _climbSummaries: MutableList<ClimbSummary> by lazy { mutableListOf<ClimbSummary>() }
    private val climbUUIDs: MutableSet<String> by lazy { mutableSetOf<String>() }
    /**
     * Counts every row a page returned, including rows dropped as duplicates, so it tracks the
     * server's offset rather than the list size.
     */
    private var readCount = 0
    /**
     * Set by the select, step and goTo methods; cleared when the only climb is removed or on
     * clearCache.
     */
    override var selectedClimbUUID: String? = null
        private set

    fun getState(): State {
        return state
    }

    /**
     * Returns the live backing list typed as read-only, so callers see later loads and removals.
     */
    fun getClimbSummaries(): List<ClimbSummary> {
        return _climbSummaries
    }

    /**
     * Pages of 1000 are read from an offset equal to the summaries read so far, whatever was added
     * or removed since. For example, after two full pages the next read starts at 2000. A final page
     * of exactly 1000 leaves the state LOADED, so one more call returns an empty page and only then
     * sets FULLY_LOADED.
     */
    fun loadMore(displayBids: Boolean) {
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> BEGIN")

        // Calls made while LOADING, and any call after FULLY_LOADED, return without reading;
        // INITIAL and LOADED go on to fetch.
        if (state == State.LOADING) {
            Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> END Already loading. Bailing out.")

            return
        }

        if (state == State.FULLY_LOADED) {
            Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> END Already fully loaded. Bailing out.")

            return
        }

        Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> View model will load more.")

        state = State.LOADING

        // The filter and the angle are read again for every page rather than kept here.
        val filter = AllServices.readWallClimbFilter(wall.uuid)
        val newClimbSummaries = AllServices.readClimbSummaries(
            wall,
            angle,
            true,
            filter.climbName,
            filter.setterName,
            filter.minDifficulty,
            filter.maxDifficulty,
            filter.includeBoulders,
            filter.includeRoutes,
            filter.includeEstablisheds,
            filter.includeProjects,
            filter.includeDrafts,
            filter.includeClimbedClimbs,
            filter.includeAttemptedClimbs,
            filter.includeUnattemptedClimbs,
            filter.requireLike,
            filter.includeBlocked,
            filter.requireBetaLinks,
            filter.requireTall,
            filter.requireBenchmark,
            filter.anyOfCircuitUUIDs,
            filter.allOfCircuitUUIDs,
            filter.noneOfCircuitUUIDs,
            filter.sort,
            1000,
            readCount,
            displayBids)

        // For example, a page of 1000 in which 3 UUIDs are already present adds 997 summaries but
        // still moves readCount by 1000.
        readCount += newClimbSummaries.size
        // A climb added here since the last page is not listed twice.
        _climbSummaries.addAll(newClimbSummaries.filterNot { climbUUIDs.contains(it.uuid) })
        climbUUIDs.addAll(newClimbSummaries.map { it.uuid })

        // A page shorter than the page size means there is nothing more to load.
        state = if (newClimbSummaries.size < 1000) {
            State.FULLY_LOADED
        } else {
            State.LOADED
        }

        Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> END")
    }

    override fun reloadClimb(uuid: String) {
        if (!climbUUIDs.contains(uuid)) {
            // A non-loaded climb can't be reloaded, of course.
            // Also, the cached climb UUIDs and current angle are still valid.
            return
        }

        // Returns with nothing changed if the summary can't be read or the climb isn't in the
        // list; otherwise it is replaced in place, so it keeps its position.
        val newClimbSummary = AllServices.readClimbSummary(uuid) ?: return

        val index = getIndexOfClimb(uuid) ?: return

        _climbSummaries[index] = newClimbSummary

        // The cached climb UUIDs are still valid.
        // The current angle is still valid.
    }

    override fun removeClimb(uuid: String) {
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><removeClimb> BEGIN")

        val currentIndex = getIndexOfClimb(uuid) ?: run {
            // The climb is not loaded.
            // The cached climb UUIDs and current angle are still valid.
            Log.d("<AuroraBoard>", "<WallClimbsViewModel><removeClimb> END Climb not loaded. Bailing out.")

            return
        }

        // Move the selection forward one climb, or backward one if
        // the climb being removed is the last one. If it is the only
        // climb, clear the selection.
        if (currentIndex + 1 < _climbSummaries.size) {
            // The selection is changed before removeAt, while the list still holds the removed
            // climb at currentIndex.
            selectNextClimb()
        }
        else if (currentIndex - 1 >= 0) {
            selectPreviousClimb()
        }
        else {
            selectedClimbUUID = null

            AllServices.saveLastViewedWallClimbUUID(wall.uuid, null)
        }

        // Now remove the climb from the climbs' array and the cached climb UUIDs.
        _climbSummaries.removeAt(currentIndex)
        climbUUIDs.remove(uuid)

        // The current angle is still valid.

        Log.d("<AuroraBoard>", "<WallClimbsViewModel><removeClimb> END")
    }

    fun clearCache() {
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><clearCache> BEGIN")

        // With readCount at 0 and state INITIAL, the next loadMore fetches the first page again;
        // the saved last-viewed UUID is left as it was.
        state = State.INITIAL

        // Clear the cache to force reload on next read.
        _climbSummaries.clear()
        climbUUIDs.clear()
        readCount = 0
        selectedClimbUUID = null

        // The current angle is still valid.

        Log.d("<AuroraBoard>", "<WallClimbsViewModel><clearCache> END")
    }

    private fun getIndexOfClimb(climbUUID: String): Int? {
        // Maps indexOfFirst's -1 to null so callers can use the elvis operator.
        val index = _climbSummaries.indexOfFirst { it.uuid == climbUUID }

        return if (index < 0) {
            null
        } else {
            index
        }
    }

    fun containsClimb(uuid: String): Boolean {
        return climbUUIDs.contains(uuid)
    }

    fun getLastViewedClimbUUID(): String? {
        return AllServices.readLastViewedWallClimbUUID(wall.uuid)
    }

    /**
     * Position of the climb saved as last viewed for this wall, or null when none is saved or it
     * isn't in the loaded list.
     */
    fun getIndexOfLastViewedClimb(): Int? {
        val climbUUID = getLastViewedClimbUUID() ?: return null

        return getIndexOfClimb(climbUUID)
    }

    fun getLastViewedClimbSummary(): ClimbSummary? {
        val climbUUID = getLastViewedClimbUUID() ?: return null
        val index = getIndexOfClimb(climbUUID) ?: return null

        return _climbSummaries[index]
    }

    /**
     * Steps from the saved last-viewed climb, not from selectedClimbUUID. Example: last viewed at
     * index 4 of 5 with delta 1 gives 5, which is out of range, so it returns false and saves
     * nothing.
     */
    private fun changeCurrentClimb(delta: Int): Boolean {
        val currentIndex = getIndexOfLastViewedClimb() ?: return false
        val newIndex = currentIndex + delta

        if (newIndex < 0 || newIndex >= _climbSummaries.size) {
            return false
        }

        selectedClimbUUID = _climbSummaries[newIndex].uuid

        AllServices.saveLastViewedWallClimbUUID(wall.uuid, selectedClimbUUID)

        return true
    }

    override fun selectFirstClimb() {
        if (_climbSummaries.size > 0) {
            selectedClimbUUID = _climbSummaries[0].uuid

            AllServices.saveLastViewedWallClimbUUID(wall.uuid, selectedClimbUUID)
        }
    }

    override fun selectLastClimb() {
        if (_climbSummaries.size > 0) {
            selectedClimbUUID = _climbSummaries[_climbSummaries.size - 1].uuid

            AllServices.saveLastViewedWallClimbUUID(wall.uuid, selectedClimbUUID)
        }
    }

    /**
     * Like changeCurrentClimb, these read the saved last-viewed position, and both return false
     * when that climb isn't loaded.
     */
    override fun isNextClimb(): Boolean {
        val currentIndex = getIndexOfLastViewedClimb() ?: return false

        return currentIndex < _climbSummaries.size - 1
    }

    override fun isPreviousClimb(): Boolean {
        val currentIndex = getIndexOfLastViewedClimb() ?: return false

        return currentIndex > 0
    }

    override fun selectPreviousClimb(): Boolean {
        return changeCurrentClimb(-1)
    }

    override fun selectNextClimb(): Boolean {
        return changeCurrentClimb(1)
    }

    /**
     * Only a climb already in the list can be selected; otherwise it returns false and the
     * selection stays as it was.
     */
    override fun goToClimb(climbUUID: String): Boolean {
        getIndexOfClimb(climbUUID) ?: return false

        selectedClimbUUID = climbUUID

        AllServices.saveLastViewedWallClimbUUID(wall.uuid, selectedClimbUUID)

        return true
    }

    /**
     * A new climb is appended at the end whatever filter.sort is, and readCount doesn't move, so
     * if a later page returns it, loadMore's UUID check drops it.
     */
    override fun addNewlySetClimb(climbUUID: String) {
        Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> BEGIN")

        if (climbUUIDs.contains(climbUUID)) {
            Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> The climb is already loaded. Reloading.")

            reloadClimb(climbUUID)

            Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> END")

            return
        }

        Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> Loading the climb.")

        val climbSummary = AllServices.readClimbSummary(climbUUID)

        if (climbSummary == null) {
            Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> END Could not load newly set climb's summary. Bailing out.")

            return
        }

        _climbSummaries.add(climbSummary)
        climbUUIDs.add(climbSummary.uuid)

        Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> END")

    }

    /**
     * Read through AllServices on every access.
     */
    val angle: Int
        get() = AllServices.readCurrentAngle(wall)

    fun setAngle(angle: Int) {
        AllServices.saveLocalAngle(angle, wall.uuid)
    }

    /**
     * Tag toggling, warning and change observation are delegated to this helper.
     */
    private val tagStuff = TagStuff()

    @Suppress("UNUSED")
    override fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        tagStuff.observeWarning(owner, observer)
    }

    @Suppress("UNUSED")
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

    /**
     * Every climb maps to this view model's wall; the argument is not used.
     */
    override fun getWall2(climb: Climb): Wall {
        return wall
    }

    private val mirrorStuff = MirrorStuff()

    override val mirrored: Boolean
        get() = mirrorStuff.mirrored

    /**
     * Fixed answers: this screen can set climbs but not reconfigure the wall.
     */
    override fun canReconfigureWall(): Boolean {
        return false
    }

    override fun canSetClimb(): Boolean {
        return true
    }

    override fun toggleMirrored() {
        mirrorStuff.toggleMirrored()
    }
}

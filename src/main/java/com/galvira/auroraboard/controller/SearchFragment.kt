/*
 * Lets the user edit the stored climb filter for the current wall and shows how many climbs match
 * it. onCreateView builds a vertical list of rows in a fixed order: a count row, detail rows that
 * open pickers, switches, circuit chip groups and a sort row. The filter saved through AllServices
 * for the wall's UUID is the only source of truth. Every change, whether a switch toggle, a picker
 * result or the clear menu item, reads that filter, writes back a modified copy and then calls
 * update(), which re-reads it and redraws every control and the match count.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import com.google.android.material.chip.ChipGroup

/**
 * One listener instance serves every switch: onCheckedChanged tells them apart by comparing the
 * event's button with the stored switch fields. Pickers return through onActivityResult, keyed by
 * the REQUEST_ constants.
 */
class SearchFragment : Fragment(),
    CompoundButton.OnCheckedChangeListener {
    /**
     * Supplies the wall and angle. Every filter read and write below is keyed by
     * viewModel.wall.uuid, so all of them act on the same stored filter.
     */
    private val viewModel: WallClimbsViewModel by WallClimbsViewModelDelegate()
    /**
     * Cache keys of picker option lists put into ViewModelCache. All of them are released together
     * at the start of the next onActivityResult, whatever its result code. Being a set, a repeated
     * key is kept only once.
     */
    private val viewModelKeysToClearOnResult = mutableSetOf<String>()

    /**
     * Container that onCreateView appends rows to. The order of addView calls is the on-screen
     * order.
     */
    private lateinit var list: ViewGroup
    /**
     * Detail text views (count, setter, difficulties, sort) are captured in onCreateView and
     * rewritten only by update().
     */
    private lateinit var climbCount: TextView
    private lateinit var setterDetail: TextView
    private lateinit var maxDifficultyDetail: TextView
    private lateinit var minDifficultyDetail: TextView
    /**
     * The lateinit switches are assigned in onCreateView. update() and onCheckedChanged read them,
     * so neither may run before the view is built, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var includeBouldersSlider: SwitchCompat
    private lateinit var includeRoutesSlider: SwitchCompat
    private lateinit var includeEstablishedsSlider: SwitchCompat
    private lateinit var includeProjectsSlider: SwitchCompat
    private lateinit var includeDraftsSlider: SwitchCompat
    private lateinit var includeClimbedClimbsSlider: SwitchCompat
    /**
     * Nullable rather than lateinit because this switch is created only when
     * AllServices.displayBids is true. Every use goes through a safe call or a nullable
     * comparison.
     */
    private var includeAttemptedClimbsSlider: SwitchCompat? = null
    private lateinit var includeUnattemptedClimbsSlider: SwitchCompat
    private lateinit var requireLikeSlider: SwitchCompat
    private lateinit var includeBlockedSlider: SwitchCompat
    private lateinit var requireBetaLinksSlider: SwitchCompat
    private lateinit var requireTallSlider: SwitchCompat
    private lateinit var requireBenchmarkSlider: SwitchCompat
    /**
     * Chip groups for the any-of, all-of and none-of circuit sets. Each is refilled from the
     * filter on every update().
     */
    private lateinit var anyOfCircuitUUIDsChipGroup: ChipGroup
    private lateinit var allOfCircuitUUIDsChipGroup: ChipGroup
    private lateinit var noneOfCircuitUUIDsChipGroup: ChipGroup
    private lateinit var sortDetail: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment is not offered the menu, and onCreateOptionsMenu and
        // onOptionsItemSelected are not called.
        setHasOptionsMenu(true)
    }

    /**
     * Each row follows the same steps: inflate a row layout, append it to list, set its label,
     * then keep its detail view or switch and wire its click or checked listener. update() runs
     * once at the end to fill every control from the stored filter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.fragment_search, container, false)

        val list = rootView.findViewById<ViewGroup>(R.id.list)
        this.list = list

        // Inflated with a null parent, so any layout params on the XML root are ignored. addView
        // gives the row the container's default params.
        val climbCountItem = inflater.inflate(R.layout.list_item_detail, null)
        list.addView(climbCountItem)
        climbCountItem.findViewById<TextView>(R.id.label).setText(R.string.Climbs)
        climbCount = climbCountItem.findViewById(R.id.detail)

        val setterHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(setterHeader)
        setterHeader.findViewById<TextView>(R.id.label).setText(R.string.SETTER)

        val setterNameItem = inflater.inflate(R.layout.list_item_detail, null)
        list.addView(setterNameItem)
        // Tapping the whole row, not just its detail text, launches the setter picker activity.
        setterNameItem.setOnClickListener { _ -> onSetterNameClicked() }
        setterNameItem.findViewById<TextView>(R.id.label).setText(R.string.Username)
        setterDetail = setterNameItem.findViewById(R.id.detail)

        val difficultyHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(difficultyHeader)
        difficultyHeader.findViewById<TextView>(R.id.label).setText(R.string.DIFFICULTY)

        val minDifficultyItem = inflater.inflate(R.layout.list_item_detail, null)
        list.addView(minDifficultyItem)
        minDifficultyItem.setOnClickListener { _ -> onMinDifficultyClicked() }
        minDifficultyItem.findViewById<TextView>(R.id.label).setText(R.string.MinDifficulty)
        minDifficultyDetail = minDifficultyItem.findViewById(R.id.detail)

        val maxDifficultyItem = inflater.inflate(R.layout.list_item_detail, null)
        list.addView(maxDifficultyItem)
        maxDifficultyItem.setOnClickListener { _ -> onMaxDifficultyClicked() }
        maxDifficultyItem.findViewById<TextView>(R.id.label).setText(R.string.MaxDifficulty)
        maxDifficultyDetail = maxDifficultyItem.findViewById(R.id.detail)

        // The benchmark row is always inflated and its switch always wired, but it is added to the
        // list only when displayBenchmarks is true. Because of that, requireBenchmarkSlider is
        // always initialized and update() can set it even when the row is hidden.
        val requireBenchmarkItem = inflater.inflate(R.layout.list_item_slider, null)
        if (AllServices.displayBenchmarks(requireContext())) {
            list.addView(requireBenchmarkItem)
        }
        requireBenchmarkItem.findViewById<TextView>(R.id.label).setText(R.string.RequireBenchmark)
        requireBenchmarkSlider = requireBenchmarkItem.findViewById(R.id.slider)
        requireBenchmarkSlider.setOnCheckedChangeListener(this)

        val climbTypesHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(climbTypesHeader)
        climbTypesHeader.findViewById<TextView>(R.id.label).setText(R.string.CLIMB_TYPES)

        val includeBouldersItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeBouldersItem)
        includeBouldersItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeBoulders)
        includeBouldersSlider = includeBouldersItem.findViewById(R.id.slider)
        includeBouldersSlider.setOnCheckedChangeListener(this)

        val includeRoutesItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeRoutesItem)
        includeRoutesItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeRoutes)
        includeRoutesSlider = includeRoutesItem.findViewById(R.id.slider)
        includeRoutesSlider.setOnCheckedChangeListener(this)

        val statusHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(statusHeader)
        statusHeader.findViewById<TextView>(R.id.label).setText(R.string.STATUS)

        val includeEstablishedsItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeEstablishedsItem)
        includeEstablishedsItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeEstablisheds)
        includeEstablishedsSlider = includeEstablishedsItem.findViewById(R.id.slider)
        includeEstablishedsSlider.setOnCheckedChangeListener(this)

        val includeProjectsItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeProjectsItem)
        includeProjectsItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeProjects)
        includeProjectsSlider = includeProjectsItem.findViewById(R.id.slider)
        includeProjectsSlider.setOnCheckedChangeListener(this)

        val includeDraftsItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeDraftsItem)
        includeDraftsItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeDrafts)
        includeDraftsSlider = includeDraftsItem.findViewById(R.id.slider)
        includeDraftsSlider.setOnCheckedChangeListener(this)

        val logbookHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(logbookHeader)
        logbookHeader.findViewById<TextView>(R.id.label).setText(R.string.LOGBOOK)

        val includeClimbedClimbsItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeClimbedClimbsItem)
        includeClimbedClimbsItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeClimbedClimbs)
        includeClimbedClimbsSlider = includeClimbedClimbsItem.findViewById(R.id.slider)
        includeClimbedClimbsSlider.setOnCheckedChangeListener(this)

        // When bids are not displayed, this row is never built and includeAttemptedClimbsSlider
        // stays null.
        if (AllServices.displayBids(requireContext())) {
            val includeAttemptedClimbsItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(includeAttemptedClimbsItem)
            includeAttemptedClimbsItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeAttemptedClimbs)
            val includeAttemptedClimbsSlider =
                includeAttemptedClimbsItem.findViewById<SwitchCompat>(R.id.slider)
            includeAttemptedClimbsSlider.setOnCheckedChangeListener(this)
            this.includeAttemptedClimbsSlider = includeAttemptedClimbsSlider
        }

        val includeUnattemptedClimbsItem = inflater.inflate( R.layout.list_item_slider, null)
        list.addView(includeUnattemptedClimbsItem)
        // Same switch and same filter field in both cases; only the label wording changes with
        // displayBids.
        includeUnattemptedClimbsItem.findViewById<TextView>(R.id.label).setText(
            if (AllServices.displayBids(requireContext())) R.string.IncludeUnattemptedClimbs
            else R.string.IncludeUnclimbedClimbs
        )
        includeUnattemptedClimbsSlider = includeUnattemptedClimbsItem.findViewById(R.id.slider)
        includeUnattemptedClimbsSlider.setOnCheckedChangeListener(this)

        val otherHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(otherHeader)
        otherHeader.findViewById<TextView>(R.id.label).setText(R.string.OTHER)

        val requireLikeItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(requireLikeItem)
        requireLikeItem.findViewById<TextView>(R.id.label).setText(R.string.RequireLike)
        val requireLikeSlider = requireLikeItem.findViewById<SwitchCompat>(R.id.slider)
        requireLikeSlider.setOnCheckedChangeListener(this)
        this.requireLikeSlider = requireLikeSlider

        val includeBlockedItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(includeBlockedItem)
        includeBlockedItem.findViewById<TextView>(R.id.label).setText(R.string.IncludeBlocked)
        val blockedSlider = includeBlockedItem.findViewById<SwitchCompat>(R.id.slider)
        blockedSlider.setOnCheckedChangeListener(this)
        includeBlockedSlider = blockedSlider

        val requireBetaLinksItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(requireBetaLinksItem)
        requireBetaLinksItem.findViewById<TextView>(R.id.label).setText(R.string.RequireBetaLinks)
        requireBetaLinksSlider = requireBetaLinksItem.findViewById(R.id.slider)
        requireBetaLinksSlider.setOnCheckedChangeListener(this)

        val requireTallItem = inflater.inflate(R.layout.list_item_slider, null)
        list.addView(requireTallItem)
        requireTallItem.findViewById<TextView>(R.id.label).setText(R.string.RequireTall)
        requireTallSlider = requireTallItem.findViewById(R.id.slider)
        requireTallSlider.setOnCheckedChangeListener(this)

        val circuitsHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(circuitsHeader)
        circuitsHeader.findViewById<TextView>(R.id.label).setText(R.string.CIRCUITS)

        // Circuit rows use a chip-group layout and set their label through getString. The click
        // listener sits on the whole row item, so tapping anywhere on it opens the circuit picker
        // for that set.
        val anyOfCircuitUUIDsItem = inflater.inflate(R.layout.list_item_chip_group, null)
        list.addView(anyOfCircuitUUIDsItem)
        val anyOfCircuitUUIDsLabel = anyOfCircuitUUIDsItem.findViewById<TextView>(R.id.label)
        anyOfCircuitUUIDsLabel.text = this.getString(R.string.Any_of)
        val anyOfCircuitUUIDsChipGroup = anyOfCircuitUUIDsItem.findViewById<ChipGroup>(R.id.circuit_list)
        anyOfCircuitUUIDsItem.setOnClickListener { _ -> onAnyOfCircuitUUIDsClicked() }
        this.anyOfCircuitUUIDsChipGroup = anyOfCircuitUUIDsChipGroup

        val allOfCircuitUUIDsItem = inflater.inflate(R.layout.list_item_chip_group, null)
        list.addView(allOfCircuitUUIDsItem)
        val allOfCircuitUUIDsLabel = allOfCircuitUUIDsItem.findViewById<TextView>(R.id.label)
        allOfCircuitUUIDsLabel.text = this.getString(R.string.All_of)
        val allOfCircuitUUIDsChipGroup = allOfCircuitUUIDsItem.findViewById<ChipGroup>(R.id.circuit_list)
        allOfCircuitUUIDsItem.setOnClickListener { onAllOfCircuitUUIDsClicked() }
        this.allOfCircuitUUIDsChipGroup = allOfCircuitUUIDsChipGroup

        val noneOfCircuitUUIDsItem = inflater.inflate(R.layout.list_item_chip_group, null)
        list.addView(noneOfCircuitUUIDsItem)
        val noneOfCircuitUUIDsLabel = noneOfCircuitUUIDsItem.findViewById<TextView>(R.id.label)
        noneOfCircuitUUIDsLabel.text = this.getString(R.string.None_of)
        val noneOfCircuitUUIDsChipGroup = noneOfCircuitUUIDsItem.findViewById<ChipGroup>(R.id.circuit_list)
        noneOfCircuitUUIDsItem.setOnClickListener { onNoneOfCircuitUUIDsClicked() }
        this.noneOfCircuitUUIDsChipGroup = noneOfCircuitUUIDsChipGroup

        val sortHeader = inflater.inflate(R.layout.list_item_header, null)
        list.addView(sortHeader)
        sortHeader.findViewById<TextView>(R.id.label).setText(R.string.SORT)

        val sortItem = inflater.inflate(R.layout.list_item_detail, null)
        list.addView(sortItem)
        sortItem.setOnClickListener { _ -> onSortClicked() }
        sortItem.findViewById<TextView>(R.id.label).setText(R.string.Order)
        sortDetail = sortItem.findViewById(R.id.detail)

        // Must come after every field above is assigned, because update() touches all of them.
        update()

        return rootView
    }

    /**
     * Both handled items return true to mark the event consumed. Any other id goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> { onBackPressed(); true}
            // The clear item comes from R.menu.fragment_search, inflated in onCreateOptionsMenu.
            R.id.clear -> { onClearPressed(); true}
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_search, menu)
    }

    /**
     * Redraws the whole screen from storage rather than from the widgets. It reads the filter
     * fresh, recomputes the match count, then sets each detail, switch, chip group and the sort
     * label. Every change path calls it after saving, so the screen always shows what was stored.
     */
    private fun update() {
        val wallUUID = viewModel.wall.uuid
        val wall = viewModel.wall
        val angle = viewModel.angle
        // Read once here and used for every control below, so all of them reflect the same
        // snapshot.
        val filter = AllServices.readWallClimbFilter(wallUUID)
        // Passes every filter field together with the wall, the angle and the displayBids flag.
        // The resulting integer is what the Climbs row shows, e.g. 37 becomes the text "37".
        val climbsCount: Int = AllServices.readClimbsCount(
            wall, angle, true,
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
            AllServices.displayBids(requireContext())
        )
        climbCount.text = climbsCount.toString()

        // context is null while the fragment is detached. The text is still set in that case, but
        // every colour change below is skipped.
        val context = context

        val setterName = filter.setterName
        // A null setter shows the none string in greyStar, and a set name shows in
        // listItemAccessory. Difficulty and sort below use the same two-colour rule.
        if (setterName == null) {
            setterDetail.text = this.getText(R.string.none)
            if (context != null) {
                setterDetail.setTextColor(ContextCompat.getColor(context, R.color.greyStar))
            }
        } else {
            setterDetail.text = setterName
            if (context != null) {
                setterDetail.setTextColor(ContextCompat.getColor(context,R.color.listItemAccessory))
            }
        }

        // Null when the filter has no max, or when readDifficultyGrade returns null for it; both
        // cases render as none. For example, maxDifficulty = null shows "none" in grey.
        val maxDifficultyGrade = filter.maxDifficulty?.let { AllServices.readDifficultyGrade(it) }
        if (maxDifficultyGrade == null) {
            maxDifficultyDetail.text = this.getText(R.string.none)
            if (context != null) {
                maxDifficultyDetail.setTextColor(ContextCompat.getColor(context, R.color.greyStar))
            }
        } else {
            // Two-line label, boulder grade over route grade. It is the same format the difficulty
            // pickers use for their option labels.
            maxDifficultyDetail.text = maxDifficultyGrade.boulderName + "\n" + maxDifficultyGrade.routeName
            if (context != null) {
                maxDifficultyDetail.setTextColor(ContextCompat.getColor(context, R.color.listItemAccessory))
            }
        }

        val minDifficultyGrade = filter.minDifficulty?.let { AllServices.readDifficultyGrade(it) }
        if (minDifficultyGrade == null) {
            minDifficultyDetail.text = this.getText(R.string.none)
            if (context != null) {
                minDifficultyDetail.setTextColor(ContextCompat.getColor(context,R.color.greyStar))
            }
        } else {
            minDifficultyDetail.text = minDifficultyGrade.boulderName + "\n" + minDifficultyGrade.routeName
            if (context != null) {
                minDifficultyDetail.setTextColor(ContextCompat.getColor(context, R.color.listItemAccessory))
            }
        }

        // CompoundButton notifies its listener only when the checked state actually changes. So a
        // switch that differs from the filter triggers onCheckedChanged, which saves the value
        // just read and calls update() again.
        includeBouldersSlider.isChecked = filter.includeBoulders
        this.includeRoutesSlider.isChecked = filter.includeRoutes
        this.includeEstablishedsSlider.isChecked = filter.includeEstablisheds
        this.includeProjectsSlider.isChecked = filter.includeProjects
        this.includeDraftsSlider.isChecked = filter.includeDrafts
        this.includeClimbedClimbsSlider.isChecked = filter.includeClimbedClimbs
        // A no-op when the bids row was never created.
        this.includeAttemptedClimbsSlider?.isChecked = filter.includeAttemptedClimbs
        this.includeUnattemptedClimbsSlider.isChecked = filter.includeUnattemptedClimbs
        this.requireLikeSlider.isChecked = filter.requireLike
        this.includeBlockedSlider.isChecked = filter.includeBlocked
        this.requireBetaLinksSlider.isChecked = filter.requireBetaLinks
        this.requireTallSlider.isChecked = filter.requireTall
        this.requireBenchmarkSlider.isChecked = filter.requireBenchmark

        // Circuit details are read once and shared by all three chip groups. Each group gets only
        // its own UUID list from the filter.
        val circuitDetails = AllServices.readCircuitDetails()
        populateSomeCircuitChips(anyOfCircuitUUIDsChipGroup, circuitDetails, filter.anyOfCircuitUUIDs)
        populateSomeCircuitChips(allOfCircuitUUIDsChipGroup, circuitDetails, filter.allOfCircuitUUIDs)
        populateSomeCircuitChips(noneOfCircuitUUIDsChipGroup, circuitDetails, filter.noneOfCircuitUUIDs)

        val sort = filter.sort
        if (sort == null) {
            sortDetail.text = this.getText(R.string.none)
            if (context != null) {
                sortDetail.setTextColor(ContextCompat.getColor(context,R.color.greyStar))
            }
        } else {
            // mapSort turns the stored key, such as "newest", into the text shown; onSortClicked
            // uses it for option labels too.
            sortDetail.text = mapSort(sort, resources)
            if (context != null) {
                sortDetail.setTextColor(ContextCompat.getColor(context,R.color.listItemAccessory))
            }
        }
    }

    /**
     * Launches a SinglePickerFragment dialog whose choice comes back to this fragment's
     * onActivityResult with requestCode. If fragmentManager is null the dialog is not shown, but
     * its cache key stays recorded until the next result.
     */
    private fun showSinglePicker(title: String,
                                 pickerOptions: ArrayList<SinglePickerOption>,
                                 currentlySelectedValue: String?,
                                 requestCode: Int,
                                 buttonText: String?) {
        // The option list travels to the dialog through ViewModelCache by key rather than in the
        // fragment arguments. The key is recorded so onActivityResult can release the list.
        val viewModelCacheKey = ViewModelCache.cacheViewModel(pickerOptions)
        viewModelKeysToClearOnResult.add(viewModelCacheKey)
        val dialog = SinglePickerFragment.newInstance(
            title,
            viewModelCacheKey,
            currentlySelectedValue,
            buttonText
        )
        // Makes this fragment the target, tagging the result with requestCode, which
        // onActivityResult uses to pick the branch.
        dialog.setTargetFragment(this, requestCode)
        fragmentManager?.let { fragmentManager ->
            dialog.show(fragmentManager, "SinglePickerFragment")
        }
    }

    /**
     * Unlike the difficulty and sort pickers, the setter picker is a separate activity started for
     * a result. It uses the same cache-and-record pattern as showSinglePicker, written out inline.
     */
    private fun onSetterNameClicked() {
        val wall = viewModel.wall

        val setters = AllServices.readSetters(wall, true)
        // Options are ordered by username ascending. Each option uses the username as both value
        // and label, plus the setter's climb count as text, e.g. "42".
        val sortedSetters = setters.sortedBy { it.username }
        val pickerOptions = ArrayList<SinglePickerOption>()
        for (setter in sortedSetters) {
            pickerOptions.add(
                SinglePickerOption(
                    setter.username,
                    setter.username,
                    setter.countOfClimbs.toString()
                )
            )
        }
        val viewModelCacheKey = ViewModelCache.cacheViewModel(pickerOptions)
        viewModelKeysToClearOnResult.add(viewModelCacheKey)

        val wallUUID = wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val currentSetterName = filter.setterName
        // Starting the activity needs a context. When the fragment is detached this throws instead
        // of failing silently.
        val activity = context ?:
            throw NullPointerException("SearchFragment: onSetterNameClicked: context is null. Cannot start activity.")
        val title = getString(R.string.Setter)
        val buttonText = getString(R.string.clear)
        val useButton = true
        val intent = SinglePickerActivity.newStartIntent(
            activity,
            title,
            viewModelCacheKey,
            currentSetterName,
            buttonText,
            useButton
        )
        // The chosen username returns in onActivityResult under REQUEST_SETTER_NAME as the "value"
        // extra.
        startActivityForResult(intent, REQUEST_SETTER_NAME)
    }

    companion object {
        /**
         * Builds the fragment with the given cache key stored as a serializable argument named
         * "viewModelCacheKey".
         */
        fun newInstance(viewModelCacheKey: String): Fragment {
            val fragment = SearchFragment()
            Bundle().apply {
                putSerializable("viewModelCacheKey", viewModelCacheKey)
                fragment.arguments = this
            }
            return fragment
        }
    }

    /**
     * Each option value is the grade's integer difficulty as a string, so onActivityResult can
     * parse it back with toInt. For example, difficulty 12 becomes the value "12" and returns as
     * 12. The label is the two-line boulder/route name.
     */
    private fun onMinDifficultyClicked() {
        val wallUUID = viewModel.wall.uuid

        val pickerOptions = ArrayList<SinglePickerOption>()
        for (difficultyGrade in AllServices.readListedDifficultyGrades()) {
            pickerOptions.add(
                SinglePickerOption(
                    difficultyGrade.difficulty.toString(),
                    difficultyGrade.boulderName + "\n" + difficultyGrade.routeName
                )
            )
        }

        val filter = AllServices.readWallClimbFilter(wallUUID)
        val title = getString(R.string.MinDifficulty)
        // With no min set this is null, so the picker opens with nothing preselected.
        val currentlySelectedValue = filter.minDifficulty?.toString()
        val buttonText = getString(R.string.clear)
        showSinglePicker(title, pickerOptions, currentlySelectedValue, REQUEST_MIN_DIFFICULTY, buttonText)
    }

    /**
     * Mirrors onMinDifficultyClicked. Only the title, the current value read from the filter and
     * the request code differ.
     */
    private fun onMaxDifficultyClicked() {
        val wallUUID = viewModel.wall.uuid

        val pickerOptions = ArrayList<SinglePickerOption>()
        for (difficultyGrade in AllServices.readListedDifficultyGrades()) {
            pickerOptions.add(
                SinglePickerOption(
                    difficultyGrade.difficulty.toString(),
                    difficultyGrade.boulderName + "\n" + difficultyGrade.routeName
                )
            )
        }

        val filter = AllServices.readWallClimbFilter(wallUUID)
        val title = getString(R.string.MaxDifficulty)
        val currentlySelectedValue = filter.maxDifficulty?.toString()
        val buttonText = getString(R.string.clear)
        showSinglePicker(title, pickerOptions, currentlySelectedValue, REQUEST_MAX_DIFFICULTY, buttonText)
    }

    /**
     * Matches the event's button against each stored switch and saves that field with the new
     * state. Boulders, routes, established and projects are tested by separate ifs, and from
     * drafts onward by one else-if chain. Since the switches are distinct objects, at most one
     * test matches either way.
     */
    override fun onCheckedChanged(slider: CompoundButton?, isChecked: Boolean) {
        if (slider == this.includeBouldersSlider) {
            saveIncludeBoulders(isChecked)
        }
        if (slider == this.includeRoutesSlider) {
            saveIncludeRoutes(isChecked)
        }
        if (slider == this.includeEstablishedsSlider) {
            saveIncludeEstablisheds(isChecked)
        }
        if (slider == this.includeProjectsSlider) {
            saveIncludeProjects(isChecked)
        }
        if (slider == this.includeDraftsSlider) {
            saveIncludeDrafts(isChecked)
        } else if (slider == this.includeClimbedClimbsSlider) {
            saveIncludeClimbedClimbs(isChecked)
        } else if (slider == this.includeAttemptedClimbsSlider) {
            saveIncludeAttemptedClimbs(isChecked)
        } else if (slider == this.includeUnattemptedClimbsSlider) {
            saveIncludeUnattemptedClimbs(isChecked)
        } else if (slider == this.requireLikeSlider) {
            saveRequireLike(isChecked)
        } else if (slider == this.includeBlockedSlider) {
            saveIncludeBlocked(isChecked)
        } else if (slider == this.requireBetaLinksSlider) {
            saveRequireBetaLinks(isChecked)
        } else if (slider == this.requireTallSlider) {
            saveRequireTall(isChecked)
        } else if (slider == this.requireBenchmarkSlider) {
            saveRequireBenchmark(isChecked)
        }
        // Runs after every toggle so the match count reflects the change that was just saved.
        update()
    }

    /**
     * Turns the list into a set before handing it to the picker, so repeated UUIDs collapse: [a,
     * b, a] becomes {a, b}. title is a string resource id, not text.
     */
    private fun showCircuitPickerActivity(requestCode: Int, title: Int, selectedUUIDs: List<String>) {
        val selectedUUIDSet = selectedUUIDs.toSet()
        val intent = CircuitPickerActivity.startIntent(title, selectedUUIDSet)
        startActivityForResult(intent, requestCode)
    }

    /**
     * The any-of, all-of and none-of handlers differ only in request code, title resource and
     * which filter list is preselected.
     */
    private fun onAnyOfCircuitUUIDsClicked() {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val requestCode = REQUEST_ANY_OF_CIRCUIT_UUIDS
        val title = R.string.Circuits_Any_of
        val selectedUUIDs = filter.anyOfCircuitUUIDs
        showCircuitPickerActivity(requestCode, title, selectedUUIDs)
    }

    private fun onAllOfCircuitUUIDsClicked() {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val requestCode = REQUEST_ALL_OF_CIRCUIT_UUIDS
        val title = R.string.Circuits_All_of
        val selectedUUIDs = filter.allOfCircuitUUIDs
        showCircuitPickerActivity(requestCode, title, selectedUUIDs)
    }

    private fun onNoneOfCircuitUUIDsClicked() {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val requestCode = REQUEST_NONE_OF_CIRCUIT_UUIDS
        val title = R.string.Circuits_None_of
        val selectedUUIDs = filter.noneOfCircuitUUIDs
        showCircuitPickerActivity(requestCode, title, selectedUUIDs)
    }

    /**
     * Builds the sort picker from a fixed list of keys. The stored value is the key itself, and
     * mapSort supplies the shown label.
     */
    private fun onSortClicked() {
        val wallUUID = viewModel.wall.uuid

        val filter = AllServices.readWallClimbFilter(wallUUID)

        val resources = resources
        val pickerOptions = ArrayList<SinglePickerOption>()
        // Eight keys. "random" also triggers a shuffle in onBackPressed when the user leaves the
        // screen.
        for (sort in listOf("best", "newest", "oldest", "easiest", "hardest",
                            "most_repeats", "least_repeats", "random")) {
            pickerOptions.add(
                SinglePickerOption(
                    sort,
                    mapSort(sort, resources)
                )
            )
        }

        val title = getString(R.string.Sort)
        val currentlySelectedValue = filter.sort
        // Passes null button text, whereas the setter and difficulty pickers pass the clear
        // string.
        showSinglePicker(title, pickerOptions, currentlySelectedValue, REQUEST_SORT, null)
    }

    /**
     * Handles results from both the dialog pickers and the activities. Each branch saves one
     * filter field and then calls update().
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Released before the result-code check, so cancelled pickers also free their cached
        // option lists.
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()
        // A cancelled picker, or one with no data, leaves the filter untouched.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (data == null) {
            return
        }
        if (requestCode == REQUEST_SETTER_NAME) {
            // A missing or non-string "value" becomes null, which saves a null setter and so
            // clears the setter filter.
            val setterName = data.getSerializableExtra("value") as? String
            saveSetterName(setterName)
            update()
        } else if (requestCode == REQUEST_MIN_DIFFICULTY) {
            val difficulty = data.getSerializableExtra("value") as? String
            // Values come from difficulty.toString(), so they parse back to the same integer. A
            // null value clears the minimum.
            saveMinDifficulty(difficulty?.toInt())
            update()
        } else if (requestCode == REQUEST_MAX_DIFFICULTY) {
            val difficulty = data.getSerializableExtra("value") as? String
            saveMaxDifficulty(difficulty?.toInt())
            update()
        } else if (requestCode == REQUEST_ANY_OF_CIRCUIT_UUIDS) {
            // The picker returns a set of UUIDs, stored as a list. An empty set stores an empty
            // list for that circuit condition.
            val uuids = CircuitPickerActivity.selectedUUIDs(data)
            saveAnyOfCircuitUUIDs(uuids.toList())
            update()
        } else if (requestCode == REQUEST_ALL_OF_CIRCUIT_UUIDS) {
            val uuids = CircuitPickerActivity.selectedUUIDs(data)
            saveAllOfCircuitUUIDs(uuids.toList())
            update()
        } else if (requestCode == REQUEST_NONE_OF_CIRCUIT_UUIDS) {
            val uuids = CircuitPickerActivity.selectedUUIDs(data)
            saveNoneOfCircuitUUIDs(uuids.toList())
            update()
        } else if (requestCode == REQUEST_SORT) {
            @Suppress("UNCHECKED_CAST")
            val sort = data.getSerializableExtra("value") as? String
            // A null sort is ignored rather than saved, so the sort can be reset only through the
            // clear menu item.
            if (sort != null) {
                saveSort(sort)
                update()
            }
        }
    }

    /**
     * Leaves the screen with RESULT_OK and an empty Intent. When the saved sort is "random", the
     * climbs are reshuffled first.
     */
    private fun onBackPressed() {
        // Special case for shuffle.
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        if (filter.sort == "random") {
            // The shuffle is keyed by the wall's layoutId, while the filter itself is keyed by the
            // wall's UUID.
            AllServices.shuffleClimbs(viewModel.wall.layoutId)
        }
        val data = Intent()
        val activity = requireActivity()
        activity.setResult(Activity.RESULT_OK, data)
        activity.finish()
    }

    /**
     * Resets the stored filter to its advanced defaults, then redraws so every control shows the
     * reset values.
     */
    private fun onClearPressed() {
        saveDefaults()
        update()
    }

    /**
     * Every save method has the same read-modify-write shape: read the current filter for the
     * wall, copy it with one field changed, and save it back under the same UUID. Because each one
     * re-reads first, an earlier save is never overwritten with stale values.
     */
    private fun saveSetterName(setterName: String?) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingSetterName(setterName)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    /**
     * A null argument stores no minimum, which update() then shows as none.
     */
    private fun saveMinDifficulty(minDifficulty: Int?) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingMinDifficulty(minDifficulty)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveMaxDifficulty(maxDifficulty: Int?) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingMaxDifficulty(maxDifficulty)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveIncludeBoulders(includeBoulders: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingIncludeBoulders(includeBoulders)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveIncludeRoutes(includeRoutes: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingIncludeRoutes(includeRoutes)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveIncludeEstablisheds(includeEstablisheds: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingIncludeEstablisheds(includeEstablisheds)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveIncludeProjects(includeProjects: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingIncludeProjects(includeProjects)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveIncludeDrafts(includeDrafts: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingIncludeDrafts(includeDrafts)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveIncludeClimbedClimbs(includeClimbedClimbs: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingIncludeClimbedClimbs(includeClimbedClimbs)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    /**
     * Reached only from the attempted-climbs switch, which exists only when bids are displayed.
     */
    private fun saveIncludeAttemptedClimbs(includeAttemptedClimbs: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingIncludeAttemptedClimbs(includeAttemptedClimbs)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveIncludeUnattemptedClimbs(includeUnattemptedClimbs: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingIncludeUnattemptedClimbs(includeUnattemptedClimbs)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveRequireLike(requireLike: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingRequireLike(requireLike)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveIncludeBlocked(includeBlocked: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingIncludeBlocked(includeBlocked)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveRequireBetaLinks(requireBetaLinks: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingRequireBetaLinks(requireBetaLinks)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }
    private fun saveRequireTall(requireTall: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingRequireTall(requireTall)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveRequireBenchmark(requireBenchmark: Boolean) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingRequireBenchmark(requireBenchmark)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    /**
     * Replaces the whole any-of list with the picker's selection. Nothing is merged with the
     * previous list.
     */
    private fun saveAnyOfCircuitUUIDs(anyOfCircuitUUIDs: List<String>) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingAnyOfCircuitUUIDs(anyOfCircuitUUIDs)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveAllOfCircuitUUIDs(allOfCircuitUUIDs: List<String>) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingAllOfCircuitUUIDs(allOfCircuitUUIDs)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    private fun saveNoneOfCircuitUUIDs(noneOfCircuitUUIDs: List<String>) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingNoneOfCircuitUUIDs(noneOfCircuitUUIDs)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    /**
     * Takes a non-null key because onActivityResult drops null sort results before calling this.
     */
    private fun saveSort(sort: String) {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newChangingSort(sort)
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }

    /**
     * Called only from onClearPressed. Which fields newWithAdvancedDefaults changes is decided by
     * the filter type.
     */
    private fun saveDefaults() {
        val wallUUID = viewModel.wall.uuid
        val filter = AllServices.readWallClimbFilter(wallUUID)
        val updatedFilter = filter.newWithAdvancedDefaults()
        AllServices.saveWallClimbFilter(wallUUID, updatedFilter)
    }
}

/*
 * Shows one climb at a time from a list that a subclass supplies through its Climb2ViewModel. For
 * that climb it renders header details and a drawing of its placements, and it sends the same
 * placements to a Bluetooth LED wall. The central update() re-reads the selected climb, its wall
 * and the session user on every call. It then draws either the climb or a not-found state. Swipes,
 * mirror toggles, toolbox frame changes, view-model change notifications and activity results all
 * end in update(). Menu items launch activities under request codes that onActivityResult
 * dispatches on, and views bound in onCreateView must exist before update(), stopToolbox() or
 * resetToolbox() run.
 */
package com.galvira.auroraboard.controller

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.galvira.auroraboard.R
import com.galvira.auroraboard.local.BluetoothServiceObserver
import com.galvira.auroraboard.local.ConnectionKind
import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.BidSeeds
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.DifficultyGrade
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.view.BadgeImageButton
import com.galvira.auroraboard.view.ClimbDrawingModel
import com.galvira.auroraboard.view.ClimbTouchHandler
import com.galvira.auroraboard.view.ClimbView
import com.galvira.auroraboard.view.TimerView
import com.galvira.auroraboard.view.TimerViewDelegate
import com.galvira.auroraboard.view.Toolbox
import com.galvira.auroraboard.view.ToolboxDelegate
import com.galvira.auroraboard.view.ToolboxUnits
import com.galvira.auroraboard.viewmodel.Climb2ViewModel

import java.util.Date
import java.util.UUID

/**
 * Subclasses must provide viewModel. The fragment is the climb view's touch handler, the toolbox
 * and timer delegate, and a Bluetooth service observer; it wires itself into the first three in
 * onCreateView and into the service in onStart. The lint suppression covers literal texts set
 * here, such as the "Like"/"Unlike" titles and the degree-suffixed angle title.
 */
@SuppressLint("SetTextI18n")
abstract class Climb2Fragment :  Fragment(), ClimbTouchHandler, ToolboxDelegate, TimerViewDelegate, BluetoothServiceObserver {

    // ******************************************************************
    // ****************************** CREATE ****************************
    // ******************************************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null warning string is shown as a short toast and then cleared through
        // clearWarning. A null value is skipped, so nothing is toasted for it.
        viewModel.observeWarning(this) { warning->
            if (warning != null) {
                showWarning(warning)
                viewModel.clearWarning()
            }
        }
        // Only a value of true triggers a full update() followed by clearChanged(); false and null
        // do nothing. Changes made inside the view model reach the screen through this path rather
        // than through direct calls from the fragment.
        viewModel.observeChanged(this) { changed->
            if (changed == true) {
                update()
                viewModel.clearChanged()
            }
        }
        // SAVED shows the success toast and calls update(), so the header and menu are rebuilt
        // after the quick-logged ascent. FAILED shows the failure toast without redrawing. Every
        // other state does nothing, and clearFailed() runs only after one of the two toasts.
        quickLogAscentViewModel.state.observe(this) { state ->
            var feedback: Int? = null
            if (state == QuickLogAscentViewModel.State.SAVED) {
                feedback = R.string.ascent_save_success
                update()
            } else if (state == QuickLogAscentViewModel.State.FAILED) {
                feedback = R.string.ascent_save_fail
            }
            if (feedback != null) {
                Toast.makeText(requireContext(), feedback, Toast.LENGTH_SHORT).show()
                quickLogAscentViewModel.clearFailed()
            }
        }
        // Same pattern as the ascent observer, except that SAVED does not call update(). A saved
        // bid therefore leaves the header as it was and only shows the toast.
        quickLogBidViewModel.state.observe(this) { state ->
            var feedback: Int? = null
            if (state == QuickLogBidViewModel.State.SAVED) {
                feedback = R.string.bid_save_success
            } else if (state == QuickLogBidViewModel.State.FAILED) {
                feedback = R.string.bid_save_fail
            }
            if (feedback != null) {
                Toast.makeText(requireContext(), feedback, Toast.LENGTH_SHORT).show()
                quickLogBidViewModel.clearFailed()
            }
        }
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true) //  This says that this fragment will handle its part of the menu.
    }

    /**
     * The full menu resource is inflated here once. Which items are visible, and their titles and
     * icons, are decided in onPrepareOptionsMenu, which runs again each time updateMenu()
     * invalidates the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_climb, menu)
    }

    /**
     * Binds every view the rest of the class touches. climbView, toolbox and timerView are
     * lateinit, so any update(), stopToolbox() or resetToolbox() call before this method returns
     * would throw. The nullable header views are accessed with ?. everywhere instead.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_climb, container, false)

        // Set action bar and navigation up.
        (activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById(R.id.toolbar))
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        climbNotFound = view.findViewById(R.id.climb_not_found)

        climbNameTextView = view.findViewById(R.id.climb_name)
        headerDetailsWrapper = view.findViewById(R.id.header_details_wrapper)
        climbInfoButton = view.findViewById(R.id.climb_info_button)
        // `!!` requires that the inflated layout contain climb_info_button. A tap opens the climb
        // info screen through onInfoClicked.
        climbInfoButton!!.setOnClickListener {
            onInfoClicked()
        }
        betaLinksButton = view.findViewById(R.id.beta_links_button)
        betaLinksButton!!.setOnClickListener {
            onBetaLinksButtonClicked()
        }
        climbView = view.findViewById(R.id.climb)
        // Swipes and taps on the climb drawing come back as onSwipeLeft, onSwipeRight and onTap.
        climbView.setTouchHandler(this)
        toolbox = view.findViewById(R.id.toolbox)
        toolbox.setDelegate(this)
        timerView = view.findViewById(R.id.timer_view)
        timerView.delegate = this
        // The timer stays hidden until a run interval is picked in onTimerIntervalPicked.
        hideTimerView()
        return view
    }

    /**
     * Each return to the foreground redraws the current climb and resets the toolbox to frame 0
     * with that climb's frame count and pace.
     */
    override fun onResume() {
        super.onResume()
        update()
        resetToolbox()
    }

    /**
     * Registration is paired with removal in onStop, so Bluetooth callbacks such as
     * onDidDisconnectFromWall arrive only while the fragment is started.
     */
    override fun onStart() {
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onStart> BEGIN")
        super.onStart()
        ClimbsServices.bluetoothService.addObserver(this)
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onStart> END")
    }

    override fun onStop() {
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onStop> BEGIN")
        super.onStop()
        ClimbsServices.bluetoothService.removeObserver(this)
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onStop> END")
    }

    /**
     * A disconnect only refreshes the menu, which recomputes the connect item's icon from the
     * service's current connection kind.
     */
    override fun onDidDisconnectFromWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onDidDisconnectFromWall> BEGIN")
        updateMenu()
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onDidDisconnectFromWall> END")
    }

    // ******************************************************************
    // ******************************* STATE ****************************
    // ******************************************************************
    
    private val quickLogAscentViewModel: QuickLogAscentViewModel by lazy {
        // Scoped to this fragment through ViewModelProvider(this, …) and created on first access
        // in onCreate, so a save in progress outlives configuration changes like any ViewModel.
        val factory = QuickLogAscentViewModel.Factory()
        ViewModelProvider(this, factory).get(QuickLogAscentViewModel::class.java)
    }

    /**
     * Created the same way as the ascent view model. Its state LiveData is observed in onCreate.
     */
    private val quickLogBidViewModel: QuickLogBidViewModel by lazy {
        val factory = QuickLogBidViewModel.Factory()
        ViewModelProvider(this, factory).get(QuickLogBidViewModel::class.java)
    }

    private lateinit var climbView: ClimbView
    private lateinit var toolbox: Toolbox
    private var headerDetailsWrapper: ViewGroup? = null
    private lateinit var timerView: TimerView
    /**
     * Index of the route frame currently drawn, passed to readClimbPlacementMinimalData. Swipes
     * and mirror toggles reset it to 0, and onFrameChanged sets it from the toolbox.
     */
    private var _frame: Int = 0
    private var climbInfoButton: ImageButton? = null
    private var climbNameTextView: TextView? = null
    private var betaLinksButton: BadgeImageButton? = null
    private var climbNotFound: View? = null

    /**
     * Supplies the selected climb UUID, navigation through the list, the mirror flag, wall lookup
     * and the change and warning streams observed in onCreate.
     */
    abstract val viewModel: Climb2ViewModel

    /**
     * Star tint resolved on first use. Lazy caches the first result, so if context were null at
     * that moment, 0 would stay the colour for the fragment's life.
     */
    private val grey by lazy {
        context?.let { ContextCompat.getColor(it, R.color.greyStar) } ?: 0
    }

    private val yellow by lazy {
        context?.let { ContextCompat.getColor(it, R.color.yellowStar) } ?: 0
    }

    /**
     * Uses the nullable context directly, so it relies on being called while attached.
     */
    private fun showWarning(warning: String) {
        Toast.makeText(context, warning, Toast.LENGTH_SHORT).show()
    }

    /**
     * Keys of ViewModelCache entries created for SetClimbHoldsActivity. onActivityResult clears
     * all of them on any returning result, whatever its request code.
     */
    private val viewModelKeysToClearOnResult: MutableSet<String> = mutableSetOf()

    // ******************************************************************
    // ****************************** UPDATE ****************************
    // ******************************************************************
    
    private fun update() {
        updateMenu()
        // A null selectedClimbUUID short-circuits to a null climb without reading storage.
        val climb = viewModel.selectedClimbUUID?.let { AllServices.readClimb(it) }
        if (climb != null) {
            val wall = viewModel.getWall2(climb)
            if (wall != null) {
                val sessionUserID = AllServices.readSession()?.userId
                if (sessionUserID != null) {
                    if (climbCanBeSeen(climb, sessionUserID)) {
                        climbNotFound?.visibility = View.GONE
                        displayClimbInfo(climb, wall)
                        displayClimbDrawing(climb, wall)
                        updateToolbox()
                        return
                    }
                }
            }
        }
        // Not-found state: the header is hidden, the drawing is replaced by an empty model, the
        // toolbox is hidden and the not-found view is shown.
        clearClimbInfo()
        clearClimbDrawing()
        hideToolbox()
        climbNotFound?.visibility = View.VISIBLE
    }

    /**
     * Only hides the header parts. Any header already inflated into headerDetailsWrapper stays
     * inside it until the next displayClimbInfo removes it.
     */
    private fun clearClimbInfo() {
        climbNameTextView?.visibility = View.GONE
        headerDetailsWrapper?.visibility = View.GONE
        betaLinksButton?.visibility = View.GONE
        climbInfoButton?.visibility = View.GONE
    }

    /**
     * Chooses one of four header layouts from the climb stat for the wall's current angle. No stat
     * gives the draft or project layout, depending on isDraft. A stat at exactly the current angle
     * gives the established layout with checkmark, difficulty, benchmark and yellow stars. A stat
     * at another angle gives the angle-project layout with grey stars and that stat's angle. For
     * example, a wall at 40 with only a 35 stat shows 35.
     */
    private fun displayClimbInfo(climb: Climb, wall: Wall) {
        val context = this.context
        // Colour lookups below need a context, so without one the header is hidden instead of
        // half-drawn.
        if (context == null) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><displayClimbInfo> END. Bailing out. Context is null.")
            clearClimbInfo()
            return;
        }

        // All four header parts are made visible first. The beta-links button may be hidden again
        // below when that feature is off.
        climbNameTextView?.visibility = View.VISIBLE
        headerDetailsWrapper?.visibility = View.VISIBLE
        betaLinksButton?.visibility = View.VISIBLE
        climbInfoButton?.visibility = View.VISIBLE

        // The wall's current angle decides which stat applies, both here and in the menu, the
        // ascent seeds and the info screens.
        val angle = AllServices.readCurrentAngle(wall)
        climbNameTextView?.text = climb.name
        // A description of at least one character selects the filled icon with the primary colour.
        // An empty description selects the outline icon with the grey colour.
        var infoShouldBeHighlighted = climb.description.length >= 1
        var climbInfoButtonIcon = if (infoShouldBeHighlighted) {
            R.drawable.ic_info
        } else {
            R.drawable.ic_info_outline
        }
        val infoShouldBeHighlightedColorResourceId: Int
        if (infoShouldBeHighlighted) {
            infoShouldBeHighlightedColorResourceId = R.color.colorPrimary
            climbInfoButtonIcon = R.drawable.ic_info
        } else {
            infoShouldBeHighlightedColorResourceId = R.color.greyStar
            climbInfoButtonIcon = R.drawable.ic_info_outline
        }
        climbInfoButton?.setImageResource(climbInfoButtonIcon)
        climbInfoButton?.setColorFilter(ContextCompat.getColor(context, infoShouldBeHighlightedColorResourceId))

        // Controlled by a boolean resource. When enabled, the badge shows the number of beta
        // links, and a count of 0 passes null instead of "0".
        if (resources.getBoolean(R.bool.beta_links_enabled)) {
            betaLinksButton?.setColorFilter(ContextCompat.getColor(context, R.color.greyStar))
            val betaLinksCount = AllServices.readBetaLinks(climb.uuid).size
            betaLinksButton?.setBadgeText(
                    if (betaLinksCount < 1) {
                        null
                    } else {
                        betaLinksCount.toString()
                    }
            )
        } else {
            betaLinksButton?.visibility = View.GONE
        }

        // inflate(…, headerDetailsWrapper) below attaches the new header to the wrapper. Without
        // clearing first, every update() would stack another header under the old one.
        headerDetailsWrapper?.removeAllViews()

        val inflater = LayoutInflater.from(getContext())
        val circuitDetails = AllServices.readCircuitDetails(climb.uuid)
        val climbStat = AllServices.readClosestClimbStat(climb.uuid, angle)
        if (climbStat == null) {
            // Drafts and climbs with no stat at any angle share this branch, and only the layout
            // resource differs. Neither layout gets difficulty, stars or a checkmark.
            val headerLayoutResourceID = if (climb.isDraft) R.layout.fragment_climb_header_draft else R.layout.fragment_climb_header_project
            val view = inflater.inflate(headerLayoutResourceID, headerDetailsWrapper)
            val gutter = view.findViewById<ViewGroup>(R.id.gutter)
            val likedIndicator = gutter.findViewById<View>(R.id.liked)
            val blockedIndicator = gutter.findViewById<View>(R.id.blocked)
            val hiddenIndicator = gutter.findViewById<View>(R.id.trash)
            val noMatchingIndicator = gutter.findViewById<View>(R.id.no_matching)
            val circuitListIndicator = gutter.findViewById<ViewGroup>(R.id.circuit_list)

            // Indicator views are looked up before the gutter is emptied, and the references still
            // work afterwards. Re-adding only the ones that apply fixes both which indicators show
            // and their order: liked, blocked, hidden, circuits, no-matching.
            gutter.removeAllViews()
            // "~flag" is the tag that onLikeClicked toggles, and "~block" the one onBlockClicked
            // toggles.
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~flag")) {
                gutter.addView(likedIndicator)
            }
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~block")) {
                gutter.addView(blockedIndicator)
            }
            // A climb that is not listed gets the trash indicator.
            if (!climb.isListed) {
                gutter.addView(hiddenIndicator)
            }
            // The circuit list is always added back, whatever populateCircuitChipCircles puts into
            // it.
            populateCircuitChipCircles(circuitListIndicator, circuitDetails)
            gutter.addView(circuitListIndicator)
            if (!climb.isMatching) {
                gutter.addView(noMatchingIndicator)
            }
            // Returning here keeps exactly one header inflated per update.
            return;
        }

        // Only an exact angle match counts as established. Any other stat angle falls to the last
        // branch.
        if (climbStat.angle == angle) {
            val headerLayoutResourceID = R.layout.fragment_climb_header_established
            val view = inflater.inflate(headerLayoutResourceID, headerDetailsWrapper)
            val gutter = view.findViewById<ViewGroup>(R.id.gutter)
            val ascentIndicator = gutter.findViewById<ImageView>(R.id.checkmark)
            val likedIndicator = gutter.findViewById<View>(R.id.liked)
            val blockedIndicator = gutter.findViewById<View>(R.id.blocked)
            val hiddenIndicator = gutter.findViewById<View>(R.id.trash)
            val noMatchingIndicator = gutter.findViewById<View>(R.id.no_matching)
            val circuitListIndicator = gutter.findViewById<ViewGroup>(R.id.circuit_list)

            gutter.removeAllViews()
            // The checkmark goes first in the established gutter, and displayCheckmark sets its
            // look from climbStat.
            gutter.addView(ascentIndicator)
            displayCheckmark(climbStat, ascentIndicator)
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~flag")) {
                gutter.addView(likedIndicator)
            }
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~block")) {
                gutter.addView(blockedIndicator)
            }
            if (!climb.isListed) {
                gutter.addView(hiddenIndicator)
            }
            populateCircuitChipCircles(circuitListIndicator, circuitDetails)
            gutter.addView(circuitListIndicator)
            if (!climb.isMatching) {
                gutter.addView(noMatchingIndicator)
            }

            val climbType = climb.type
            val difficultyTextView = view.findViewById<TextView>(R.id.difficulty)
            // The false argument is passed the same way in both stat-based branches.
            displayDifficulty(climbType, climbStat, false, difficultyTextView)

            val benchmarkImage = view.findViewById<ImageView>(R.id.benchmark)
            // The benchmark icon needs both the user's displayBenchmarks setting and a non-null
            // benchmarkDifficulty on the stat.
            benchmarkImage.visibility = if (AllServices.displayBenchmarks(requireContext()) && climbStat.benchmarkDifficulty != null) View.VISIBLE else View.GONE

            val firstStarImageView = view.findViewById<ImageView>(R.id.first_star)
            val secondStarImageView = view.findViewById<ImageView>(R.id.second_star)
            val thirdStarImageView = view.findViewById<ImageView>(R.id.third_star)
            // Yellow marks quality measured at the current angle. The angle-project branch passes
            // grey for the same stars.
            displayQuality(climbStat, firstStarImageView, secondStarImageView, thirdStarImageView, yellow)

            return
        }

        // Reached only when a stat exists but its angle differs from the wall's current angle.
        val headerLayoutResourceID = R.layout.fragment_climb_header_angle_project
        val view = inflater.inflate(headerLayoutResourceID, headerDetailsWrapper)
        val gutter = view.findViewById<ViewGroup>(R.id.gutter)
        val likedIndicator = gutter.findViewById<View>(R.id.liked)
        val blockedIndicator = gutter.findViewById<View>(R.id.blocked)
        val hiddenIndicator = gutter.findViewById<View>(R.id.trash)
        val noMatchingIndicator = gutter.findViewById<View>(R.id.no_matching)
        val circuitListIndicator = gutter.findViewById<ViewGroup>(R.id.circuit_list)

        gutter.removeAllViews()
        if (AllServices.readEntityHasTagWithName(climb.uuid, "~flag")) {
            gutter.addView(likedIndicator)
        }
        if (AllServices.readEntityHasTagWithName(climb.uuid, "~block")) {
            gutter.addView(blockedIndicator)
        }
        if (!climb.isListed) {
            gutter.addView(hiddenIndicator)
        }
        populateCircuitChipCircles(circuitListIndicator, circuitDetails)
        gutter.addView(circuitListIndicator)
        if (!climb.isMatching) {
            gutter.addView(noMatchingIndicator)
        }
        val climbType = climb.type
        val difficultyTextView = view.findViewById<TextView>(R.id.difficulty)
        displayDifficulty(climbType, climbStat, false, difficultyTextView)

        val benchmarkImage = view.findViewById<ImageView>(R.id.benchmark)
        benchmarkImage.visibility = if (AllServices.displayBenchmarks(requireContext()) && climbStat.benchmarkDifficulty != null) View.VISIBLE else View.GONE

        val firstStarImageView = view.findViewById<ImageView>(R.id.first_star)
        val secondStarImageView = view.findViewById<ImageView>(R.id.second_star)
        val thirdStarImageView = view.findViewById<ImageView>(R.id.third_star)
        // Grey stars signal that the quality comes from another angle's stat.
        displayQuality(climbStat, firstStarImageView, secondStarImageView, thirdStarImageView, grey)
        val angleTextView = view.findViewById<TextView>(R.id.angle)
        // Shows the stat's own angle, which by this branch always differs from the current wall
        // angle.
        displayAngle(climbStat, angleTextView)
    }
    
    /**
     * Placeholder drawing for the not-found state, with fixed edges, no hold-set images, no
     * placements, no fourth-from-last value and colour-blind mode off. It replaces whatever climb
     * was drawn before, so no stale holds remain on screen.
     */
    private fun clearClimbDrawing() {
        val model = ClimbDrawingModel(
                -48,
                48,
                0,
                144,
                "",
                setOf(),
                listOf(),
                null,
                false
        )
        climbView.setModel(model)
    }


    /**
     * Draws the climb and mirrors it to the LED wall from the same placement list, so screen and
     * wall stay in step. A missing product size returns early, which leaves the previous drawing
     * and sends nothing over Bluetooth.
     */
    private fun displayClimbDrawing(climb: Climb, wall: Wall) {
        Log.d("<AuroraBoard>", "<ClimbController><displayClimbDrawing> BEGIN")
        val productSize = AllServices.readProductSize(wall.productSizeId)
        if (productSize == null) {
            Log.d("<AuroraBoard>", "<ClimbFragment><drawClimb> END The productSize object is null. Bailing out.")
            return
        }

        // The placements depend on both the mirror flag and _frame. Changing either value
        // therefore needs a new update() to show the matching holds.
        val climbPlacementsMinPositionData = AllServices.readClimbPlacementMinimalData(
                climbUUID = climb.uuid,
                productSizeId = wall.productSizeId,
                isMirror = viewModel.mirrored,
                frame = _frame
        )

        // Edges and base image come from the product size, hold-set images from the wall, and the
        // colour-blind flag from stored preferences.
        val model = ClimbDrawingModel(
                productSize.edgeLeft,
                productSize.edgeRight,
                productSize.edgeBottom,
                productSize.edgeTop,
                productSize.imageFilename,
                AllServices.readHoldSetImageFilenames(wall),
                climbPlacementsMinPositionData,
                null,
                AllServices.readColorBlind()
        )

        climbView.setModel(model)

        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><displayClimbDrawing> Will call the bluetooth service to display the climb.")
        // The layout id and product size id together identify which connected LED wall matches
        // this wall.
        val wallMatchBits = WallMatchBits(wall.layoutId, wall.productSizeId)
        // display is called on every update that reaches this point, frame changes included,
        // whatever the connection state.
        ClimbsServices.bluetoothService.display(
                climbPlacementMinimalData = climbPlacementsMinPositionData,
                wallMatchBits = wallMatchBits,
                climbUUID = climb.uuid
        )
        // An exhibit is saved only when the connected wall matches. Every update that reaches this
        // point under that condition saves again, including frame changes.
        if (ClimbsServices.bluetoothService.getConnectionKind(wallMatchBits) == ConnectionKind.CONNECTED_DOES_MATCH) {
            AllServices.saveExhibit(climb.uuid, wall.serialNumber)
        }
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><displayClimbDrawing> Did call the bluetooth service to display the climb.")

        Log.d("<AuroraBoard>", "<ClimbController><displayClimbDrawing> END")
    }

    /**
     * Needs only a selected UUID. A RESULT_OK from the reconfigure screen leads to update() in
     * onActivityResult.
     */
    private fun onReconfigureWallClicked() {
        val climbUUID = viewModel.selectedClimbUUID
        if(climbUUID != null) {
            startActivityForResult(ReconfigureWallActivity.startIntent(climbUUID), REQUEST_RECONFIGURE_WALL)
        }
    }

    // ******************************************************************
    // ******************************* SWIPE ****************************
    // ******************************************************************

    override fun onSwipeLeft() {
        // The toolbox is stopped and _frame zeroed before the selection changes, so the new climb
        // is drawn from its first frame. At the end of the list, selection wraps to the first
        // climb. After the redraw, a playing timer restarts its countdown, and the toolbox takes
        // on the new climb's frame count and pace.
        stopToolbox()
        _frame = 0
        if (viewModel.isNextClimb()) {
            viewModel.selectNextClimb()
        } else {
            viewModel.selectFirstClimb()
        }
        update()
        resetTimeElapsed()
        resetToolbox()
    }

    /**
     * Mirror image of onSwipeLeft: moves back, wrapping from the first climb to the last.
     */
    override fun onSwipeRight() {
        stopToolbox()
        _frame = 0
        if (viewModel.isPreviousClimb()) {
            viewModel.selectPreviousClimb()
        } else {
            viewModel.selectLastClimb()
        }
        update()
        resetTimeElapsed()
        resetToolbox()
    }

    /**
     * Taps are only logged and change no state.
     */
    override fun onTap(x: Float, y: Float) {
        Log.d("<AuroraBoard>", "<touch><ClimbFragment><onTap> The real world coordinates of the tap were x = $x, y = $y")
    }

    // ******************************************************************
    // ***************************** MENU *******************************
    // ******************************************************************

    private fun updateMenu() {
        // invalidateOptionsMenu makes the host call onPrepareOptionsMenu again. With no attached
        // activity the call does nothing.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Hides every item, including ones such as timer or log_bid whose visibility
     * onPrepareOptionsMenu otherwise leaves as inflated.
     */
    private fun hideMenuItems(menu: Menu) {
        val menuCount = menu.size()
        var index = 0
        while (index < menuCount) {
            val menuItem = menu.getItem(index)
            menuItem.setVisible(false)
            index++
        }
    }

    /**
     * Follows the same gate chain as update(): session user, selected UUID, stored climb,
     * visibility, then wall. Any failure hides the whole menu, so no action can start without a
     * climb to act on. Past the gates, each item's visibility, title and icon are set from the
     * climb, the wall and the Bluetooth state.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val userID = AllServices.readSession()?.userId
        if (userID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find user ID. Bailing out.")
            hideMenuItems(menu)
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find climb UUID. Bailing out.")
            hideMenuItems(menu)
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find climb. Bailing out.")
            hideMenuItems(menu)
            return
        }

        if (!climbCanBeSeen(climb, userID)) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END User cannot see this climb. Bailing out.")
            hideMenuItems(menu)
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find wall. Bailing out.")
            hideMenuItems(menu)
            return
        }

        // Angle
        menu.findItem(R.id.angle).let{ menuItem ->
            menuItem.setVisible(true)
            // For example, a wall at 40 shows the title "40°".
            menuItem.setTitle("${AllServices.readCurrentAngle(wall)}°")
        }

        // Connect
        menu.findItem(R.id.connect).let{ menuItem ->
            menuItem.setVisible(true)
            // Three icons: filled for a matching connected wall, translucent for a connected wall
            // that does not match, plain for every other connection kind.
            when (ClimbsServices.bluetoothService.getConnectionKind(WallMatchBits(wall.layoutId, wall.productSizeId))) {
                ConnectionKind.CONNECTED_DOES_MATCH -> {
                    menuItem.setIcon(R.drawable.ic_bulb_selected)
                }
                ConnectionKind.CONNECTED_DOES_NOT_MATCH -> {
                    menuItem.setIcon(R.drawable.ic_bulb_selected_translucent)
                }
                else -> {
                    menuItem.setIcon(R.drawable.ic_bulb)
                }
            }
        }

        // Mirror
        menu.findItem(R.id.mirror).let{ menuItem ->
            val layout = AllServices.readLayout(wall.layoutId)
            // The mirror item exists only for layouts marked mirrored. A missing layout hides it
            // too.
            if (layout != null && layout.isMirrored) {
                menuItem.setVisible(true)
                if (viewModel.mirrored) {
                    menuItem.setIcon(R.drawable.ic_mirror_selected)
                } else {
                    menuItem.setIcon(R.drawable.ic_mirror)
                }
            } else {
                menuItem.setVisible(false)
            }
        }

        // Like
        menu.findItem(R.id.like).let{ menuItem ->
            menuItem.setVisible(!climb.isDraft)
            val climbIsLiked = AllServices.readEntityHasTagWithName(climbUUID, "~flag")
            // The title follows the "~flag" tag, the same tag the liked indicator in the header
            // shows.
            menuItem.setTitle(if (climbIsLiked) "Unlike" else "Like")
        }

        // Block
        menu.findItem(R.id.block).let{ menuItem ->
            val climbIsBlocked = AllServices.readEntityHasTagWithName(climbUUID, "~block")
            // Only the title is set here. Visibility is set further down, hidden for drafts.
            menuItem.setTitle(if (climbIsBlocked) "Unblock" else "Block")
        }

        // Create Ascent
        val createAscentMenuItem = menu.findItem(R.id.create_ascent)
        val createLogMenuItem = menu.findItem(R.id.create_log)
        // Both ascent entry points start hidden. Drafts keep both hidden, and the displayBids
        // setting shows one or the other.
        createAscentMenuItem.setVisible(false)
        createLogMenuItem.setVisible(false)
        // The checkmark icon has a mirrored variant so the icon reflects which side would be
        // logged.
        val checkmarkDrawableID = if (viewModel.mirrored) {
            R.drawable.ic_checkmark_mirror
        } else {
            R.drawable.ic_checkmark
        }

        val displayBids: Boolean = AllServices.displayBids(requireContext())

        if (!climb.isDraft) {
            if (displayBids) {
                createLogMenuItem.setVisible(true)
                createLogMenuItem.setIcon(checkmarkDrawableID)

                // Hide by default.
                val quickLogAscentMenuItem = menu.findItem(R.id.quick_log_ascent)
                quickLogAscentMenuItem.setVisible(false)

                // Seeds are built here only to decide whether a quick log could be saved and to
                // label the item. onQuickLogAscentClicked builds its own fresh seeds.
                val ascentSeeds = this.ascentSeeds()
                // If we have ascentSeeds, make it visible.
                if (ascentSeeds != null && ascentSeeds.isSavable()) {
                    quickLogAscentMenuItem.setVisible(true)

                    // Make a call to action from difficulty and quality.
                    val highlights = ArrayList<String>()

                    // Difficulty
                    ascentSeeds.difficulty?.let { difficulty ->
                        val difficultyGrade: DifficultyGrade? = AllServices.readDifficultyGrade(difficulty)
                        // A difficulty with no matching grade adds nothing to the title.
                        if (difficultyGrade != null) {
                            val gradeName = if (climb.isRoute) difficultyGrade.routeName else difficultyGrade.boulderName
                            highlights.add(gradeName)
                        }
                    }

                    // Quality
                    ascentSeeds.quality?.let { quality ->
                        var stars: String = ""
                        // Quality 0 yields no stars, so the check below drops it from the title.
                        for (i in 0 until quality) {
                            stars += "*"
                        }
                        if (stars != "") {
                            highlights.add(stars)
                        }
                    }

                    var title = requireContext().getString(R.string.Quick_Log_Ascent)
                    if (highlights.size > 0) {
                        title = "${title} (${highlights.joinToString(" ")})"
                    }

                    quickLogAscentMenuItem.setTitle(title)
                }

            } else {
                // Without the bids setting, a single create-ascent item opens the full editor
                // directly.
                createAscentMenuItem.setVisible(true)
                createAscentMenuItem.setIcon(checkmarkDrawableID)
            }
        }

        // Hide Climb
        menu.findItem(R.id.delist_climb).let{ menuItem ->
            val delistClimbAscensionistThreshold = resources.getInteger(R.integer.climb_delete_ascensionist_threshold)
            menuItem.setVisible(
                (climb.isListed)
                        && (
                        (userID == climb.setterId && (delistClimbAscensionistThreshold < 0 || AllServices.readClimbAscensionistCount(climb.uuid) < delistClimbAscensionistThreshold))
                                || (AllServices.canSessionUser("delist_climb")))
            )
        }

        // Set Boulder
        menu.findItem(R.id.set_boulder).isVisible = viewModel.canSetClimb()

        menu.findItem(R.id.block).isVisible = !climb.isDraft
        menu.findItem(R.id.report_climb).isVisible = !climb.isDraft
        menu.findItem(R.id.edit_climb).isVisible = climb.isDraft
        menu.findItem(R.id.publish_climb).isVisible = climb.isDraft
        // Setting a route needs the set_route permission on top of canSetClimb(). Setting a
        // boulder needs only canSetClimb().
        menu.findItem(R.id.set_route).isVisible = viewModel.canSetClimb() && AllServices.canSessionUser("set_route")
        // Sharing needs a climb that is both listed and published.
        menu.findItem(R.id.share_climb).isVisible = climb.isListed && !climb.isDraft
        menu.findItem(R.id.reconfigure_wall).isVisible = viewModel.canReconfigureWall()
    }

    /**
     * Every handled id returns true to consume the click. create_ascent and create_ascent2 share a
     * handler, and unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.angle -> {
            onChangeAngleClicked()
            true
        }
        R.id.block -> {
            onBlockClicked()
            true
        }
        R.id.connect -> {
            // The choice rests on isConnected(), so any connected wall, matching or not, leads to
            // the disconnect dialog.
            val bluetoothService = ClimbsServices.bluetoothService
            if (bluetoothService.isConnected()) {
                onDisconnectClicked()
            } else {
                onConnectClicked()
            }
            true
        }
        R.id.create_ascent,
        R.id.create_ascent2 -> {
            onCreateAscentClicked()
            true
        }
        R.id.delist_climb -> {
            onDelistClimbClicked()
            true
        }
        R.id.edit_climb -> {
            onEditClimbClicked()
            true
        }
        R.id.label_climb -> {
            onLabelClimbClicked()
            true
        }
        R.id.like -> {
            onLikeClicked()
            true
        }
        R.id.log_bid -> {
            onLogBidClicked()
            true
        }
        R.id.mirror -> {
            onMirrorClicked()
            true
        }
        R.id.publish_climb -> {
            onPublishClimbClicked()
            true
        }
        R.id.quick_log_ascent -> {
            onQuickLogAscentClicked()
            true
        }
        R.id.quick_log_bid -> {
            onQuickLogBidClicked()
            true
        }
        R.id.reconfigure_wall -> {
            onReconfigureWallClicked()
            true
        }
        R.id.report_climb -> {
            onReportClimbClicked()
            true
        }
        R.id.set_boulder -> {
            onSetBoulderClicked()
            true
        }
        R.id.set_route -> {
            onSetRouteClicked()
            true
        }
        R.id.share_climb -> {
            onShareClimbClicked()
            true
        }
        R.id.timer -> {
            onTimerClicked()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Asks for confirmation first. Only the positive button disconnects and then refreshes the
     * menu icon, and Cancel closes without side effects. Nothing happens without a host activity.
     */
    private fun onDisconnectClicked() {
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onDisconnectClicked> BEGIN")
        val hostActivity = activity
        if (hostActivity == null) {
            return
        }
        val alertDialog = AlertDialog.Builder(hostActivity).create()
        alertDialog.setTitle(getString(R.string.confirm))
        alertDialog.setMessage(getString(R.string.confirm_disconnect))
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel), DialogInterface.OnClickListener { _, _ -> })
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Disconnect), DialogInterface.OnClickListener { _, _ ->
            ClimbsServices.bluetoothService.disconnect()
            updateMenu()
        })
        alertDialog.show()
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onDisconnectClicked> END")
    }

    /**
     * Three outcomes. With no Bluetooth support, a toast is shown and nothing else. With Bluetooth
     * enabled, the connect dialog opens at once. Otherwise the system enable request starts, and a
     * RESULT_OK under REQUEST_ENABLE_BLUETOOTH in onActivityResult resumes with
     * afterBluetoothEnabled.
     */
    private fun onConnectClicked() {
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onConnectClicked> BEGIN")
        val bluetoothService = ClimbsServices.bluetoothService
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> END. Bailing out. Context is null.")
            return;
        }

        if (!bluetoothService.isBluetoothSupported(context)) {
            Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
            return;
        }

        if (bluetoothService.isBluetoothEnabled(context)) {
            afterBluetoothEnabled()
        } else {
            startActivityForResult(
                    bluetoothService.enableBluetoothIntentFactory(),
                    REQUEST_ENABLE_BLUETOOTH
            )
            return;
        }
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> END")
    }

    /**
     * Resolves the wall again, since it may run later from onActivityResult, and opens the connect
     * dialog for that wall's match bits. Results sent to this fragment under REQUEST_LED_CONNECT
     * are handled in onActivityResult by a plain update().
     */
    private fun afterBluetoothEnabled() {
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><afterBluetoothEnabled> BEGIN")
        val userID = AllServices.readSession()?.userId
        if (userID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END user ID is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END Could not climb UUID. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END Could not find climb. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END Could not find wall. Bailing out.")
            return
        }

        val dialog = LEDConnectDialogFragment.newInstance(WallMatchBits(wall.layoutId, wall.productSizeId))
        dialog.setTargetFragment(this, REQUEST_LED_CONNECT)
        dialog.show(parentFragmentManager, "LEDConnectDialogFragment")
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><afterBluetoothEnabled> END")
    }

    private fun onPublishClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> BEGIN")
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END context is null. Bailing out.")
            return;
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END climb UUID is null. Bailing out.")
            return;
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END climb is null. Bailing out.")
            return;
        }

        // The toolbox stops before leaving the screen, as it does before the other launches that
        // leave it.
        stopToolbox()

        // The result, when OK, carries climbUUID and leads to reloadClimb and update in
        // onActivityResult.
        startActivityForResult(intentForPublishClimbActivity(context, climb.uuid,  climb.type), REQUEST_PUBLISH_CLIMB)
        Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END")
    }

    private fun onChangeAngleClicked() {
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onChangeAngleClicked> END Climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onChangeAngleClicked> END climb is null. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onChangeAngleClicked> END wall is null. Bailing out.")
            return
        }

        stopToolbox()
        // The angle screen gets whether the wall is adjustable. It returns the chosen angle as the
        // "value" extra parsed in onActivityResult.
        startActivityForResult(ClimbAngleActivity.startIntent(climbUUID, wall.isAdjustable), REQUEST_ANGLE)
    }

    /**
     * Builds prefilled ascent data for the selected climb at the current angle and mirror state.
     * Quality is the user's most recent ascent's quality, or else the rounded stat average when
     * more than 99 people have climbed it, or else null. Difficulty prefers the benchmark, then
     * the most recent ascent, then the same average rule. Example: no benchmark, no prior ascent,
     * 150 ascensionists, averages 18.6 and 2.4 give difficulty 19 and quality 2.
     */
    private fun ascentSeeds(): AscentSeeds? {
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><ascentSeeds> END context is null. Bailing out.")
            return null // fail
        }

        val userID = AllServices.readSession()?.userId
        if (userID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><ascentSeeds> END user ID is null. Bailing out.")
            return null // fail
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><ascentSeeds> END climb UUID is null. Bailing out.")
            return null // fail
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><ascentSeeds> END climb is null. Bailing out.")
            return null // fail
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><ascentSeeds> END wall is null. Bailing out.")
            return null // fail
        }

        val angle = AllServices.readCurrentAngle(wall)
        val mirror = viewModel.mirrored
        // Uses readClimbStat for the exact angle, unlike the header, which uses
        // readClosestClimbStat.
        val climbStat = AllServices.readClimbStat(climbUUID, angle)
        val benchmarkDifficulty: Double? = climbStat?.benchmarkDifficulty
        val mostRecentAscent = AllServices.readMostRecentAscent(climbUUID, angle, userID)

        val startingQuality: Int? = if (mostRecentAscent != null) {
            mostRecentAscent.quality
        } else if (climbStat != null && climbStat.ascensionistCount > 99) {
            Math.round(climbStat.qualityAverage).toInt()
        } else {
            null
        }
        val startingDifficulty: Int? = if (benchmarkDifficulty != null) {
            Math.round(benchmarkDifficulty).toInt()
        } else if (mostRecentAscent != null) {
            mostRecentAscent.difficulty
        } else if (climbStat != null && climbStat.ascensionistCount > 99) {
            Math.round(climbStat.difficultyAverage).toInt()
        } else {
            null
        }

        // A random UUID with its dashes removed gives 32 hex characters.
        val uuid = UUID.randomUUID().toString().replace("-", "")
        // Fixed values fill the remaining fields, and the climbed-at time is the moment the seeds
        // are built.
        return AscentSeeds(
                uuid,
                climb,
                angle,
                mirror,
                userID,
                0,
                1,
                startingQuality,
                startingDifficulty,
                false,
                "",
                Date()
        )

    }

    /**
     * Opens the full ascent editor prefilled with the seeds. An OK result with data leads to
     * update() in onActivityResult.
     */
    private fun onCreateAscentClicked() {
        val seeds = ascentSeeds() ?: return
        stopToolbox()
        val context = requireContext()
        startActivityForResult(CreateAscentActivity.newStartIntent(context, seeds), REQUEST_CREATE_ASCENT)
    }

    /**
     * Saves without any screen, and only when the seeds are savable and both quality and
     * difficulty are present. Otherwise the click does nothing. The outcome arrives through the
     * state observer set up in onCreate.
     */
    private fun onQuickLogAscentClicked() {
        val seeds = ascentSeeds() ?: return

        if (seeds.isSavable()) {
            val quality = seeds.quality
            val difficulty = seeds.difficulty
            if (quality != null && difficulty != null) {
                // Field-by-field copy of the seeds, with quality and difficulty unwrapped to
                // non-null values.
                val ascentDetails = AscentDetails(
                        seeds.uuid,
                        seeds.climb.uuid,
                        seeds.angle,
                        seeds.isMirror,
                        seeds.userID,
                        seeds.attemptId,
                        seeds.bidCount,
                        quality,
                        difficulty,
                        seeds.isBenchmark,
                        seeds.comment,
                        seeds.climbedAt
                )
                quickLogAscentViewModel.save(ascentDetails)
            }
        }
    }

    /**
     * Same gate chain as ascentSeeds. A bid is seeded with a bid count of 1, the current angle and
     * mirror flag, and the current time.
     */
    private fun bidSeeds(): BidSeeds? {
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><bidSeeds> END context is null. Bailing out.")
            return null // fail
        }

        val userID = AllServices.readSession()?.userId
        if (userID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><bidSeeds> END user ID is null. Bailing out.")
            return null // fail
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><bidSeeds> END climb UUID is null. Bailing out.")
            return null // fail
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><bidSeeds> END climb is null. Bailing out.")
            return null // fail
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><bidSeeds> END wall is null. Bailing out.")
            return null // fail
        }

        val angle = AllServices.readCurrentAngle(wall)
        val mirror = viewModel.mirrored
        val uuid = UUID.randomUUID().toString().replace("-", "")
        return BidSeeds(
                uuid = uuid,
                climb = climb,
                angle = angle,
                isMirror = mirror,
                bidCount = 1,
                userID = userID,
                comment = "",
                climbedAt = Date()
        )
    }

    /**
     * Opens the bid editor. An OK result with data leads to update() in onActivityResult.
     */
    private fun onLogBidClicked() {
        val seeds = bidSeeds() ?: return
        stopToolbox()
        val context = requireContext()
        startActivityForResult(CreateBidActivity.newStartIntent(context, seeds), REQUEST_CREATE_BID)
    }

    /**
     * Saves the bid at once. Success or failure shows up only as a toast from the observer in
     * onCreate.
     */
    private fun onQuickLogBidClicked() {
        val seeds = bidSeeds() ?: return
        val bidDetails = BidDetails(
                seeds.uuid,
                seeds.userID,
                seeds.climb.uuid,
                seeds.angle,
                seeds.isMirror,
                seeds.bidCount,
                seeds.comment,
                seeds.climbedAt
        )
        quickLogBidViewModel.save(bidDetails)
    }

    /**
     * The session user is checked but not passed on; the circuit screen receives only the climb
     * UUID. An OK result with data leads to update().
     */
    private fun onLabelClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> BEGIN")
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END context is null. Bailing out.")
            return;
        }

        val userID = AllServices.readSession()?.userId
        if (userID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END user ID is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END climb UUID is null. Bailing out.")
            return;
        }

        stopToolbox()
        startActivityForResult(CircuitClimbActivity.startIntent(climbUUID), REQUEST_CIRCUIT_CLIMB)

        Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END")
    }

    /**
     * The report screen is started through startReportClimbActivity and gets no result handling
     * here.
     */
    private fun onReportClimbClicked() {
        Log.d("<AuroraBoard>", "<ClimbFragment><onReportClimbClicked> BEGIN")
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END context is null. Bailing out.")
            return;
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END climb UUID is null. Bailing out.")
            return;
        }


        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END climb is null. Bailing out.")
            return;
        }

        stopToolbox()
        startReportClimbActivity(context, climbUUID, climb.type)
        Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END")
    }

    /**
     * The mirror flag flips first, so the redraw and the placement lookup use the new side,
     * starting from frame 0.
     */
    private fun onMirrorClicked() {
        viewModel.toggleMirrored()
        stopToolbox()
        _frame = 0
        update()
        resetToolbox()
    }

    /**
     * The wall is needed because the info screen is opened for the wall's current angle.
     */
    private fun onInfoClicked() {
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END context is null. Bailing out.")
            return;
        }

        val userID = AllServices.readSession()?.userId
        if (userID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END user ID is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END climb UUID is null. Bailing out.")
            return;
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END Could not find climb. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END Could not find wall. Bailing out.")
            return;
        }

        val intent = ClimbInfoActivity.startIntent(climbUUID, AllServices.readCurrentAngle(wall))
        startActivity(intent)
    }

    /**
     * Same lookups as onInfoClicked. The beta-links screen also receives the current angle.
     */
    private fun onBetaLinksButtonClicked() {
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END context is null. Bailing out.")
            return;
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END climb UUID is null. Bailing out.")
            return;
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END Could not find climb. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END Could not find wall. Bailing out.")
            return;
        }

        val intent = BetaLinksActivity.startIntent(climbUUID, AllServices.readCurrentAngle(wall))

        startActivity(intent)
    }

    /**
     * The tag toggles through the view model. The screen is not redrawn here.
     */
    private fun onTagClicked(tagName: String) {
        val climbUUID = viewModel.selectedClimbUUID ?: return
        viewModel.toggleTag(climbUUID, tagName)
    }

    private fun onLikeClicked() {
        onTagClicked("~flag")
    }

    private fun onBlockClicked() {
        onTagClicked("~block")
    }

    private fun onShareClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> BEGIN")
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> END climb UUID is null. Bailing out.")
            return
        }
        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> END climb is null. Bailing out.")
            return
        }
        stopToolbox()
        // Shares the climb's deep link, built from the deep_link_host string resource, as plain
        // text through the system chooser without a chooser title.
        val intent = Intent(Intent.ACTION_SEND)
        intent.setType("text/plain")
        val host = getString(R.string.deep_link_host)
        val deepLinkUrl = climb.deepLinkURL(host)
        intent.putExtra(Intent.EXTRA_TEXT, deepLinkUrl)
        startActivity(Intent.createChooser(intent, null))
        Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> END")
    }

    /**
     * Stops the timer as well as the toolbox. A delist result removes the climb from the list and
     * may leave this screen.
     */
    private fun onDelistClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> BEGIN")
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END context is null. Bailing out.")
            return;
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END climb UUID is null. Bailing out.")
            return;
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END climb is null. Bailing out.")
            return;
        }

        stopTimerView()
        stopToolbox()

        startActivityForResult(intentForDelistClimbActivity(context, climb.uuid, climb.type), REQUEST_DELIST_CLIMB)
        Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END")
    }

    private fun onSetBoulderClicked() {
        segueToCreateClimb(ClimbType.Boulder)
    }

    private fun onSetRouteClicked() {
        segueToCreateClimb(ClimbType.Route)
    }

    /**
     * Starts the hold editor for a new climb of the given type, seeded with no placements and one
     * frame. The frame pace is 10000 for routes and 0 for boulders. The draft flag comes from a
     * boolean resource, and the per-frame hold limits come from the product, falling back to 2 and
     * 35 when the product is missing. If caching the editor state fails, nothing is launched.
     */
    private fun segueToCreateClimb(climbType: ClimbType) {
        Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> BEGIN")
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not find context. Bailing out.")
            return;
        }
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not climb UUID. Bailing out.")
            return;
        }
        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not find climb. Bailing out.")
            return;
        }
        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not find wall. Bailing out.")
            return;
        }

        stopTimerView()
        stopToolbox()

        var climbMinPositionsPerFrame: Int? = 2
        var climbMaxPositionsPerFrame: Int? = 35
        val product = AllServices.readProduct(wall.productId)
        if (product != null) {
            climbMinPositionsPerFrame = product.minCountInFrame
            climbMaxPositionsPerFrame = product.maxCountInFrame
        }

        val cacheKey = ClimbsServices.cacheSetClimbViewModel(
                climbUUID = null,
                climbType = climbType,
                name = "",
                description = "",
                climbPlacements = ArrayList<ClimbPlacement>(),
                framesCount = 1,
                framesPace = if (climbType == ClimbType.Route) 10000 else 0,
                isDraft = resources.getBoolean(R.bool.climb_save_as_draft),
                wall = wall,
                climbMinPositionsPerFrame = climbMinPositionsPerFrame,
                climbMaxPositionsPerFrame = climbMaxPositionsPerFrame
        )

        if (cacheKey == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> Could not cache view model. Bailing out.")
            return;
        }

        // The key is recorded before launch so onActivityResult can drop the cached editor state.
        viewModelKeysToClearOnResult.add(cacheKey)
        startActivityForResult(SetClimbHoldsActivity.newStartIntent(context, cacheKey), REQUEST_SET_CLIMB)
        Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END")
    }

    /**
     * Opens the same hold editor as segueToCreateClimb, but prefilled from the selected climb,
     * with its UUID, type, texts, frames and draft flag.
     */
    private fun onEditClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> BEGIN")
        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END context is null. Bailing out.")
            return;
        }
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END Could not climb UUID. Bailing out.")
            return;
        }
        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END Could not find climb. Bailing out.")
            return;
        }
        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END Could not find wall. Bailing out.")
            return;
        }

        stopTimerView()
        stopToolbox()

        // The placements go into a separate list, so edits to the list do not touch
        // climb.placements.
        val climbPlacements = ArrayList<ClimbPlacement>()
        for (climbPlacement in climb.placements) {
            climbPlacements.add(climbPlacement)
        }
        var climbMinPositionsPerFrame: Int? = 2
        var climbMaxPositionsPerFrame: Int? = 35
        val product = AllServices.readProduct(wall.productId)
        if (product != null) {
            climbMinPositionsPerFrame = product.minCountInFrame
            climbMaxPositionsPerFrame = product.maxCountInFrame
        }

        val cacheKey = ClimbsServices.cacheSetClimbViewModel(
                climbUUID = climb.uuid,
                climbType = climb.type,
                name = climb.name,
                description = climb.description,
                climbPlacements = climbPlacements,
                framesCount = climb.framesCount,
                framesPace = climb.framesPace,
                isDraft = climb.isDraft,
                wall = wall,
                climbMinPositionsPerFrame = climbMinPositionsPerFrame,
                climbMaxPositionsPerFrame = climbMaxPositionsPerFrame
        )

        if (cacheKey == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> Could not cache view model. Bailing out.")
            return;
        }

        viewModelKeysToClearOnResult.add(cacheKey)
        startActivityForResult(SetClimbHoldsActivity.newStartIntent(context, cacheKey), REQUEST_SET_CLIMB)
        Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END")
    }

    /**
     * Cached editor states are dropped first, for every result. Bluetooth-enable and reconfigure
     * results are handled before the OK check because they need no returned data. Every other
     * request needs RESULT_OK and a non-null intent before its branch runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, returningIntent: Intent?) {
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> BEGIN")

        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()

        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> The requestCode was REQUEST_ENABLE_BLUETOOTH.")
            if (resultCode == Activity.RESULT_OK) {
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END The resultCode was Activity.RESULT_OK.")
                afterBluetoothEnabled()
                return
            }
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END The resultCode was __not__ Activity.RESULT_OK.")
            return
        }

        if (requestCode == REQUEST_RECONFIGURE_WALL) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> The requestCode was REQUEST_RECONFIGURE_WALL.")
            if (resultCode == Activity.RESULT_OK) {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END The resultCode was Activity.RESULT_OK.")
                update()
                return
            }
            Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END The resultCode was __not__ Activity.RESULT_OK.")
            return
        }

        // All other scenarios require an OK result.
        if (resultCode != Activity.RESULT_OK) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END The resultCode was not Activity.RESULT_OK.")
            return
        }

        // All other scenarios require a returned Intent object.
        val intent = returningIntent
        if (intent == null) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END The data was null.")
            return
        }

        if (requestCode == REQUEST_ANGLE) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> The requestCode was REQUEST_ANGLE.")
            // The angle arrives as a string. A value that is not an integer makes parseInt throw
            // NumberFormatException.
            val angleString = intent.getSerializableExtra("value") as? String
            if (angleString == null) {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END No angle in bundle. Bailing out.")
                return
            }
            val angle = Integer.parseInt(angleString)
            val climbUUID = viewModel.selectedClimbUUID
            if (climbUUID == null) {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END Could not climb UUID. Bailing out.")
                return
            }
            val climb = AllServices.readClimb(climbUUID)
            if (climb == null) {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END Could not find climb. Bailing out.")
                return
            }
            val wall = viewModel.getWall2(climb)
            if (wall == null) {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END Could not find wall. Bailing out.")
                return
            }
            // The angle is stored per wall UUID. update() then re-reads it through
            // readCurrentAngle for the header stat and the menu title.
            AllServices.saveLocalAngle(angle, wall.uuid)
            update()
        } else if (requestCode == REQUEST_CREATE_ASCENT) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> The requestCode was REQUEST_CREATE_ASCENT.")
            update()
        } else if (requestCode == REQUEST_CREATE_BID) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> The requestCode was REQUEST_CREATE_BID.")
            update()
        } else if (requestCode == REQUEST_LED_CONNECT) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> The requestCode was REQUEST_LED_CONNECT.")
            update()
        } else if (requestCode == REQUEST_SET_CLIMB) {
            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> A climb was set!")
            val climbUUID = intent.getSerializableExtra("climbUUID") as? String
            if (climbUUID == null) {
                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                return
            }
            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> The climb's UUID is $climbUUID.")
            // The new climb joins the list first. The screen redraws only when goToClimb returns
            // true.
            viewModel.addNewlySetClimb(climbUUID)
            if (viewModel.goToClimb(climbUUID)) {
                update()
            }
        } else if (requestCode == REQUEST_PUBLISH_CLIMB) {
            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> A climb was published!")
            val climbUUID = intent.getSerializableExtra("climbUUID") as? String
            if (climbUUID == null) {
                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                return
            }
            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> The published climb's UUID is ${climbUUID}.")
            // The climb is reloaded so its changed draft state takes effect in the header and the
            // menu.
            viewModel.reloadClimb(climbUUID)
            update()
        } else if (requestCode == REQUEST_DELIST_CLIMB) {
            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> A climb delisted!")
            val climbUUID = intent.getSerializableExtra("climbUUID") as? String
            if (climbUUID == null) {
                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                return
            }
            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> The delisted climb's UUID is ${climbUUID}.")
            // After removal the view model picks what is selected. With nothing selected, there is
            // no climb to show, so navigation pops back.
            viewModel.removeClimb(climbUUID)
            if (viewModel.selectedClimbUUID != null) {
                update()
            } else {
                // No climb is left to show, so leave this screen.
                findNavController().popBackStack()
            }
        } else if (requestCode == REQUEST_CIRCUIT_CLIMB) {
            // Circuit changes only affect the header's circuit list, so a redraw is enough.
            update()
        } else {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> No matching handler for requestCode ${requestCode}.")
        }


        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END")
    }

    // ******************************************************************
    // ****************************** TIMER *****************************
    // ******************************************************************

    private fun showTimerView() {
        timerView.visibility = View.VISIBLE
    }

    private fun hideTimerView() {
        timerView.visibility = View.GONE
    }

    /**
     * A timer that is not playing is left alone, so swipes do not start it.
     */
    private fun resetTimeElapsed() {
        if (timerView.getPlaying()) {
            timerView.restart()
        }
    }

    private fun onTimerClicked() {
        StartTimerDialogFragment().show(childFragmentManager, null)
    }

    /**
     * The interval is in seconds: 30 becomes a running time of 30000.
     */
    fun onTimerIntervalPicked(interval: Int) {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerIntervalPicked> BEGIN interval: $interval")
        // Any previous countdown is cleared before the new time is set and the timer restarts.
        timerView.clearTimer()
        timerView.runningTime = interval * 1000
        showTimerView()
        timerView.restart()
        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerIntervalPicked> END")
    }

    /**
     * Hides the timer and clears its countdown, so it stays stopped until a new interval is
     * picked.
     */
    private fun stopTimerView() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><stopTimerView> BEGIN")
        hideTimerView()
        timerView.clearTimer()
        Log.d("<AuroraBoard>", "<Climb2Fragment><stopTimerView> END")
    }

    /**
     * Advances automatically when the countdown ends. On a mirrored layout each climb plays twice,
     * plain then mirrored, so climbs A and B run A, A mirrored, B, B mirrored. From mirrored, the
     * flag is turned off before swiping, so the next climb starts plain. If any lookup fails, the
     * layout counts as not mirrored and the timer simply moves to the next climb.
     */
    override fun onTimerIsUp() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerIsUp> BEGIN")
        val climbUUID = viewModel.selectedClimbUUID
        val climb = climbUUID?.let { AllServices.readClimb(it) }
        val wall = climb?.let { viewModel.getWall2(it) }
        val layout = wall?.let { AllServices.readLayout(it.layoutId) }
        var didMirror = false

        if (layout != null && layout.isMirrored) {
            didMirror = true
            if (viewModel.mirrored) {
                // Toggle mirror off, and then go to next climb.
                viewModel.toggleMirrored()
                onSwipeLeft()
            } else {
                // Toggle mirror on.
                onMirrorClicked()
            }
        }

        // Without a mirror step, go to the next climb.
        if (!didMirror) {
            onSwipeLeft()
        }
        // The countdown restarts after the switch, even though a swipe already restarts a playing
        // timer.
        timerView.restart()
        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerIsUp> END")
    }
    
    /**
     * A stop only hides the timer view.
     */
    override fun onTimerStop() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerStop> BEGIN")
        hideTimerView()
        Log.d("<AuroraBoard>", "<Climb2Fragment><onTimerStop> END")
    }

    // ******************************************************************
    // **************************** TOOLBOX *****************************
    // ******************************************************************

    private fun showToolbox() {
        toolbox.visibility = View.VISIBLE
    }

    private fun hideToolbox() {
        toolbox.visibility = View.GONE
    }

    /**
     * The toolbox is for multi-frame routes, so it shows only when the selected climb is a route.
     */
    private fun updateToolbox() {
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            hideToolbox()
            return
        }
        val climb = AllServices.readClimb(climbUUID)
        if (climb != null && climb.isRoute) {
            showToolbox()
        } else {
            hideToolbox()
        }
    }

    private fun stopToolbox() {
        Log.d("<AuroraBoard>", "<ClimbFragment><StopToolbox> BEGIN *********************")
        toolbox.stop()
        Log.d("<AuroraBoard>", "<ClimbFragment><StopToolbox> END")
    }

    /**
     * Always stops playback and returns to frame 0. A route gets its frame count, the saved
     * per-climb pace or else its own pace, its own pace as the default, and any saved units.
     * Anything else gets one frame with pace 1000.
     */
    private fun resetToolbox() {
        toolbox.stop()
        toolbox.setFrame(0)

        val climb = viewModel.selectedClimbUUID?.let { AllServices.readClimb(it) }
        if (climb != null && climb.isRoute) {
            toolbox.setFramesCount(climb.framesCount)
            val framesPace = AllServices.readPreferredFramesPace(climb.uuid)
            if (framesPace != null) {
                toolbox.setFramesPace(framesPace)
            } else {
                toolbox.setFramesPace(climb.framesPace)
            }
            toolbox.setDefaultFramesPace(climb.framesPace)
            val toolboxUnits = AllServices.readPreferredToolboxUnits()
            if (toolboxUnits != null) {
                toolbox.setUnits(toolboxUnits)
            }
        } else {
            toolbox.setFramesCount(1)
            toolbox.setFramesPace(1000)
            toolbox.setDefaultFramesPace(1000)
        }
    }

    // ToolboxDelegate
    override fun onFrameChanged(frame: Int) {
        // Redraws only when the frame actually changes. update() reads _frame for the placement
        // lookup, so the drawing and the LED wall switch to the new frame.
        if (_frame != frame) {
            _frame = frame
            update()
        }
    }

    // ToolboxDelegate
    override fun onFramesPaceChanged(framesPace: Int) {
        // Only deviations from the climb's own pace are stored. Example: climb pace 10000; picking
        // 5000 saves a preference, and returning to 10000 deletes it.
        val climb = viewModel.selectedClimbUUID?.let { AllServices.readClimb(it) }
        if (climb != null && climb.isRoute) {
            if (framesPace == climb.framesPace) {
                AllServices.deletePreferredFramesPace(climb.uuid)
            } else {
                AllServices.savePreferredFramesPace(framesPace, climb.uuid)
            }
        }
    }

    // ToolboxDelegate
    override fun onToolboxUnitsChanged(units: ToolboxUnits) {
        // Units are saved once for all climbs and applied in resetToolbox.
        AllServices.savePreferredToolboxUnits(units)
    }

}

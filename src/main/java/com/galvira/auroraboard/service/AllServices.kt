/*
 * Routes the app's data requests to three kinds of backing store: a local SQLite database,
 * per-user SharedPreferences entries, and calls to a central server. It is one singleton whose
 * lateinit handles are all filled by init, which must run before any other member, or Kotlin
 * throws UninitializedPropertyAccessException on first use. Most user-scoped methods first call
 * readSession and then either act for that session's user or fall back to a fixed default, an
 * empty result or a failure callback. Server calls come in two styles: callback-based calls that
 * take the host string, and calls that take the APIServer object and return a result directly.
 * Several writes save to the server first and copy the result into SQLite only when the server
 * reports success.
 */
package com.galvira.auroraboard.service

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.galvira.auroraboard.R
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.local.BluetoothService
import com.galvira.auroraboard.local.hcReadAutoDisconnectIntervals
import com.galvira.auroraboard.local.quickValidateAscentDetails
import com.galvira.auroraboard.local.quickValidateBidDetails
import com.galvira.auroraboard.local.quickValidateSignInDetails
import com.galvira.auroraboard.local.quickValidateSignUpDetails
import com.galvira.auroraboard.local.quickValidateWallDetails
import com.galvira.auroraboard.local.sqliteDelistClimb
import com.galvira.auroraboard.local.sqliteExpungeWall
import com.galvira.auroraboard.local.sqliteReadAngles
import com.galvira.auroraboard.local.sqliteReadLogbook
import com.galvira.auroraboard.local.sqliteReadAscentsOfClimb
import com.galvira.auroraboard.local.sqliteReadAttempt
import com.galvira.auroraboard.local.sqliteReadAttempts
import com.galvira.auroraboard.local.sqliteReadBetaLinks
import com.galvira.auroraboard.local.sqliteReadUserBetaLinks
import com.galvira.auroraboard.local.sqliteReadCircuitDetails
import com.galvira.auroraboard.local.sqliteReadCircuit
import com.galvira.auroraboard.local.sqliteReadClimbAscensionistCount
import com.galvira.auroraboard.local.sqliteReadClimbExistsWithName
import com.galvira.auroraboard.local.sqliteReadClimb
import com.galvira.auroraboard.local.sqliteReadClimbType
import com.galvira.auroraboard.local.sqliteReadClimbName
import com.galvira.auroraboard.local.sqliteReadClimbPlacementMinimalData
import com.galvira.auroraboard.local.sqliteReadClimbStat
import com.galvira.auroraboard.local.sqliteReadClimbStats
import com.galvira.auroraboard.local.sqliteReadClimbSummaries
import com.galvira.auroraboard.local.sqliteReadClimbSummary
import com.galvira.auroraboard.local.sqliteReadClimbsCount
import com.galvira.auroraboard.local.sqliteReadClosestClimbStat
import com.galvira.auroraboard.local.sqliteReadClosestPlacement
import com.galvira.auroraboard.local.sqliteReadDifficultyGrade
import com.galvira.auroraboard.local.sqliteReadDifficultyGrades
import com.galvira.auroraboard.local.sqliteReadListedDifficultyGrades
import com.galvira.auroraboard.local.sqliteReadEdges
import com.galvira.auroraboard.local.sqliteReadEntityHasTagWithName
import com.galvira.auroraboard.local.sqliteReadHSM
import com.galvira.auroraboard.local.sqliteReadHoldSets
import com.galvira.auroraboard.local.sqliteReadHole
import com.galvira.auroraboard.local.sqliteReadImageFilenames
import com.galvira.auroraboard.local.sqliteReadKit
import com.galvira.auroraboard.local.sqliteReadLayout
import com.galvira.auroraboard.local.sqliteReadLed
import com.galvira.auroraboard.local.sqliteReadListedAnglesForClimb
import com.galvira.auroraboard.local.sqliteReadListedHoldSets
import com.galvira.auroraboard.local.sqliteReadListedLayouts
import com.galvira.auroraboard.local.sqliteReadListedProductSizes
import com.galvira.auroraboard.local.sqliteReadMostRecentAscent
import com.galvira.auroraboard.local.sqliteReadPlacement
import com.galvira.auroraboard.local.sqliteReadPlacementRole
import com.galvira.auroraboard.local.sqliteReadPlacementRoles
import com.galvira.auroraboard.local.sqliteReadProduct
import com.galvira.auroraboard.local.sqliteReadProductSize
import com.galvira.auroraboard.local.sqliteReadProductSizeLayoutHoldSets
import com.galvira.auroraboard.local.sqliteReadSetters
import com.galvira.auroraboard.local.sqliteReadSharedSyncs
import com.galvira.auroraboard.local.sqliteReadUser
import com.galvira.auroraboard.local.sqliteReadUserSyncs
import com.galvira.auroraboard.local.sqliteReadWallExpungementsForSync
import com.galvira.auroraboard.local.sqliteReadWall
import com.galvira.auroraboard.local.sqliteReadListedWalls
import com.galvira.auroraboard.local.sqliteReadWallsForSync
import com.galvira.auroraboard.local.sqliteReadWhichAscents
import com.galvira.auroraboard.local.sqliteSaveAscents2
import com.galvira.auroraboard.local.sqliteSaveAttempts
import com.galvira.auroraboard.local.sqliteSaveBetaLinks
import com.galvira.auroraboard.local.sqliteSaveBids
import com.galvira.auroraboard.local.sqliteSaveCircuits
import com.galvira.auroraboard.local.sqliteSaveClimbStats2
import com.galvira.auroraboard.local.sqliteSaveClimbs
import com.galvira.auroraboard.local.sqliteSaveHoldSets
import com.galvira.auroraboard.local.sqliteSaveHolds
import com.galvira.auroraboard.local.sqliteSaveHoles
import com.galvira.auroraboard.local.sqliteSaveKits
import com.galvira.auroraboard.local.sqliteSaveLayouts
import com.galvira.auroraboard.local.sqliteSaveLeds
import com.galvira.auroraboard.local.sqliteSavePlacementRoles
import com.galvira.auroraboard.local.sqliteSavePlacements
import com.galvira.auroraboard.local.sqliteSaveProductAngles
import com.galvira.auroraboard.local.sqliteSaveProductSizeLayoutHoldSets
import com.galvira.auroraboard.local.sqliteSaveProductSizes
import com.galvira.auroraboard.local.sqliteSaveProducts
import com.galvira.auroraboard.local.sqliteSaveShapes
import com.galvira.auroraboard.local.sqliteSaveSharedSyncs
import com.galvira.auroraboard.local.sqliteSaveTags
import com.galvira.auroraboard.local.sqliteSaveUserSyncs
import com.galvira.auroraboard.local.sqliteSaveUsers
import com.galvira.auroraboard.local.sqliteSaveWallExpungements
import com.galvira.auroraboard.local.sqliteSaveWall
import com.galvira.auroraboard.local.sqliteSaveWalls
import com.galvira.auroraboard.local.sqliteShuffleClimbs
import com.galvira.auroraboard.local.sqliteSynthesizeWallsToDisplay
import com.galvira.auroraboard.local.sqliteSynthesizeWallToDisplay
import com.galvira.auroraboard.local.sqliteCanWallDisplayClimb
import com.galvira.auroraboard.local.sqliteUpdateAscents
import com.galvira.auroraboard.local.sqliteUpdateWallExpungements
import com.galvira.auroraboard.local.sqliteUpdateWalls
import com.galvira.auroraboard.local.sharedPreferencesReadAscentsFilter
import com.galvira.auroraboard.local.sharedPreferencesSaveAscentsFilter
import com.galvira.auroraboard.local.sharedPreferencesReadAutoDisconnectInterval
import com.galvira.auroraboard.local.sharedPreferencesSaveAutoDisconnectInterval
import com.galvira.auroraboard.local.sharedPreferencesReadBoardsSelectedTabKey
import com.galvira.auroraboard.local.sharedPreferencesSaveBoardsSelectedTabKey
import com.galvira.auroraboard.local.sharedPreferencesReadColorBlind
import com.galvira.auroraboard.local.sharedPreferencesSaveColorBlind
import com.galvira.auroraboard.local.sharedPreferencesDeleteSession
import com.galvira.auroraboard.local.sharedPreferencesReadHomeSelectedTabKey
import com.galvira.auroraboard.local.sharedPreferencesSaveHomeSelectedTabKey
import com.galvira.auroraboard.local.sharedPreferencesReadIsAutoConnect
import com.galvira.auroraboard.local.sharedPreferencesSaveIsAutoConnect
import com.galvira.auroraboard.local.sharedPreferencesReadLastViewedLogbookEntryUUID
import com.galvira.auroraboard.local.sharedPreferencesSaveLastViewedLogbookEntryUUID
import com.galvira.auroraboard.local.sharedPreferencesReadLastViewedPin
import com.galvira.auroraboard.local.sharedPreferencesSaveLastViewedPin
import com.galvira.auroraboard.local.sharedPreferencesClearLastViewedPin
import com.galvira.auroraboard.local.sharedPreferencesReadLastViewedWallClimbUUID
import com.galvira.auroraboard.local.sharedPreferencesSaveLastViewedWallClimbUUID
import com.galvira.auroraboard.local.sharedPreferencesReadLocalAngle
import com.galvira.auroraboard.local.sharedPreferencesSaveLocalAngle
import com.galvira.auroraboard.local.sharedPreferencesReadNotificationsFilter
import com.galvira.auroraboard.local.sharedPreferencesSaveNotificationsFilter
import com.galvira.auroraboard.local.sharedPreferencesReadRecentlyUsedWalls
import com.galvira.auroraboard.local.sharedPreferencesCacheRecentlyUsedWall
import com.galvira.auroraboard.local.sharedPreferencesReadSession
import com.galvira.auroraboard.local.sharedPreferencesSaveSession
import com.galvira.auroraboard.local.sharedPreferencesReadWallClimbFilter
import com.galvira.auroraboard.local.sharedPreferencesSaveWallClimbFilter
import com.galvira.auroraboard.local.sharedPreferencesReadToolboxUnits
import com.galvira.auroraboard.local.sharedPreferencesSaveToolboxUnits
import com.galvira.auroraboard.local.sharedPreferencesReadFramesPace
import com.galvira.auroraboard.local.sharedPreferencesSaveFramesPace
import com.galvira.auroraboard.local.sharedPreferencesDeleteFramesPace
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.AscentRejection
import com.galvira.auroraboard.model.AscentsFilter
import com.galvira.auroraboard.model.Attempt
import com.galvira.auroraboard.model.AutoDisconnectInterval
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.model.BetaLinkReport
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.model.ClimbInfo
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.ClimbReport
import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.DifficultyGrade
import com.galvira.auroraboard.model.Edges
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Hold
import com.galvira.auroraboard.model.HoldSet
import com.galvira.auroraboard.model.Hole
import com.galvira.auroraboard.model.Kit
import com.galvira.auroraboard.model.Layout
import com.galvira.auroraboard.model.Led
import com.galvira.auroraboard.model.News
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.model.Pin
import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.model.Product
import com.galvira.auroraboard.model.ProductAngle
import com.galvira.auroraboard.model.ProductSize
import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet
import com.galvira.auroraboard.model.ProfileDetails
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.Setter
import com.galvira.auroraboard.model.Shape
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.Tag
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.model.createWallDetailsFromWall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.model.WallExpungementRejection
import com.galvira.auroraboard.model.WallRejection
import com.galvira.auroraboard.model.WhichAscents
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.remote.centralServerDelistAscent
import com.galvira.auroraboard.remote.centralServerDelistBid
import com.galvira.auroraboard.remote.centralServerDelistCircuit
import com.galvira.auroraboard.remote.centralServerDelistClimb
import com.galvira.auroraboard.remote.centralServerExplore
import com.galvira.auroraboard.remote.centralServerReadLogbook
import com.galvira.auroraboard.remote.centralServerReadExhibits
import com.galvira.auroraboard.remote.centralServerReadNotifications
import com.galvira.auroraboard.remote.centralServerReadPins
import com.galvira.auroraboard.remote.centralServerReadProfile
import com.galvira.auroraboard.remote.centralServerReportBetaLink
import com.galvira.auroraboard.remote.centralServerReportClimb
import com.galvira.auroraboard.remote.centralServerSaveAscent
import com.galvira.auroraboard.remote.centralServerSaveBid
import com.galvira.auroraboard.remote.centralServerSaveCircuit
import com.galvira.auroraboard.remote.centralServerSaveCircuitClimbs
import com.galvira.auroraboard.remote.centralServerSaveClimbCircuits
import com.galvira.auroraboard.remote.centralServerSaveClimb
import com.galvira.auroraboard.remote.centralServerSaveFollow
import com.galvira.auroraboard.remote.centralServerSaveProfile
import com.galvira.auroraboard.remote.centralServerSaveTag
import com.galvira.auroraboard.remote.centralServerSignIn
import com.galvira.auroraboard.remote.centralServerSignOut
import com.galvira.auroraboard.remote.centralServerSignUp
import com.galvira.auroraboard.remote.centralServerReadUserFollows
import com.galvira.auroraboard.remote.DelistAscentCallbacks
import com.galvira.auroraboard.remote.DelistBidCallbacks
import com.galvira.auroraboard.remote.DelistCircuitCallbacks
import com.galvira.auroraboard.remote.ExploreCallbacks
import com.galvira.auroraboard.remote.ReadCircuitCallbacks
import com.galvira.auroraboard.remote.ReadExhibitsCallbacks
import com.galvira.auroraboard.remote.ReadLogbookCallbacks
import com.galvira.auroraboard.remote.ReadNotificationsCallbacks
import com.galvira.auroraboard.remote.ReadPinsCallbacks
import com.galvira.auroraboard.remote.ReadProfileCallbacks
import com.galvira.auroraboard.remote.ReadUserFollowsCallbacks
import com.galvira.auroraboard.remote.remoteReadCircuit
import com.galvira.auroraboard.remote.remoteReadClimbInfo
import com.galvira.auroraboard.remote.remoteReadNews
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.remote.SaveBidCallbacks
import com.galvira.auroraboard.remote.SaveCircuitCallbacks
import com.galvira.auroraboard.remote.SaveCircuitClimbsCallbacks
import com.galvira.auroraboard.remote.SaveClimbCircuitsCallbacks
import com.galvira.auroraboard.remote.SaveFollowCallbacks
import com.galvira.auroraboard.remote.SaveProfileCallbacks
import com.galvira.auroraboard.view.ToolboxUnits

import org.json.JSONArray

/**
 * Facade class providing a consolidated interface for services.
 */
object AllServices {

    /**
     * Holds the string map handed to init; nothing in this object reads it except
     * getStringResources.
     */
    lateinit private var _stringResources: HashMap<String, String>
    /**
     * Stores the session and every per-user setting. readSession reads it on every call, so nearly
     * every user-scoped method here depends on it, directly or through readSession.
     */
    lateinit private var _sharedPreferences: SharedPreferences
    /**
     * Bare host name, with no scheme or path. Methods build URLs by putting the https scheme
     * before it and a path after it, as readCircuit, readClimbInfo and avatarURL do.
     */
    lateinit private var _apiServerHost: String
    /**
     * Used only by the direct-return server calls: saveClimb, delistClimb, saveTag, the two report
     * methods, and sign-up, sign-in and sign-out. The callback-based calls take _apiServerHost
     * instead.
     */
    lateinit private var _apiServer: APIServer
    /**
     * Reached only through syncNow, which hands its callback to the syncer it exposes.
     */
    lateinit private var _syncServices: SyncServices
    /**
     * Internal rather than private, so other code in the same module can reach the database and
     * the Bluetooth service directly, without going through these methods.
     */
    lateinit internal var _sqliteDatabase: SQLiteDatabase
    lateinit internal var _bluetoothService: BluetoothService
    /**
     * Used only by saveExhibit, which passes it the host and the session token.
     */
    lateinit private var _exhibitLogger: ExhibitLogger
    /**
     * Returns the map stored by init. If init has not run, reading the lateinit field throws.
     */
    fun getStringResources() = _stringResources
    /**
     * Must be called once, before any other member. Each call overwrites all eight handles, so
     * calling it again switches every later call to the new instances.
     */
    fun init(stringResources: HashMap<String, String>,
             sharedPreferences: SharedPreferences,
             apiServerHost: String,
             apiServer: APIServer,
             syncServices: SyncServices,
             sqliteDatabase: SQLiteDatabase,
             bluetoothService: BluetoothService,
             exhibitLogger: ExhibitLogger) {
        _stringResources = stringResources
        _sharedPreferences = sharedPreferences
        _apiServerHost = apiServerHost
        _apiServer = apiServer
        _syncServices = syncServices
        _sqliteDatabase = sqliteDatabase
        _bluetoothService = bluetoothService
        _exhibitLogger = exhibitLogger
    }

    // ExhibitLogger API
    fun readFeedEvents(
        parameters: NotificationsFilter,
        callbacks: ReadNotificationsCallbacks
    ) {
        // With no stored session, the failure callback is called right away with the same filter,
        // and no request is made.
        val session = readSession()
        if (session != null) {
            centralServerReadNotifications(_apiServerHost, session.token, parameters, callbacks)
        } else {
            callbacks.onReadNotificationsFailure(parameters)
        }
    }
    fun readExhibits(
        parameters: ExhibitsFilter,
        callbacks: ReadExhibitsCallbacks
    ) {
        val session = readSession()
        // The check is on the token rather than the session, so a session with a null token also
        // takes the failure path.
        val token = session?.token
        if (token != null) {
            centralServerReadExhibits(_apiServerHost, token, parameters, callbacks)
        } else {
            callbacks.onReadExhibitsFailure(parameters)
        }
    }
    fun saveExhibit(climbUUID: String, serialNumber: String?) {
        // Without a session nothing happens and the caller is not told. There is no callback on
        // either path.
        val session = readSession()
        if (session != null) {
            _exhibitLogger.saveExhibit(_apiServerHost, session.token, climbUUID, serialNumber)
        }
    }
    fun syncNow(callback: ((Boolean) -> Unit)) {
        // The callback receives a Boolean from the syncer; this method adds no session check of
        // its own.
        _syncServices.syncer.syncNow(callback)
    }

    // Validator API
    fun validateAscentDetails(ascentDetails: AscentDetails): Set<ValidationIssue> {
        // These five validators only delegate. The caller receives the set of issues, and an empty
        // set means the details passed. signUp and signIn depend on that meaning to decide whether
        // to throw.
        return quickValidateAscentDetails(ascentDetails)
    }

    fun validateBidDetails(bidDetails: BidDetails): Set<ValidationIssue> {
        return quickValidateBidDetails(bidDetails)
    }

    fun validateSignInDetails(signInDetails: SignInDetails): Set<ValidationIssue> {
        return quickValidateSignInDetails(signInDetails)
    }

    fun validateSignUpDetails(signUpDetails: SignUpDetails): Set<ValidationIssue> {
        return quickValidateSignUpDetails(signUpDetails)
    }

    fun validateWallDetails(wallDetails: WallDetails): Set<ValidationIssue> {
        return quickValidateWallDetails(wallDetails)
    }

    // Central server.
    fun saveAscent(details: AscentDetails, callbacks: SaveAscentCallbacks) {
        // Passes the details, a server-event handler object and the caller's callbacks to the
        // server call. When signed out, onSaveAscentFailure is called synchronously and no request
        // is made.
        val session = readSession()
        if (session != null) {
            centralServerSaveAscent(_apiServerHost, session.token, details,
                HandleSaveAscentServerEventsImpl, callbacks)
        } else {
            callbacks.onSaveAscentFailure()
        }
    }
    fun delistAscent(ascentUUID: String, callbacks: DelistAscentCallbacks) {
        // Same pattern as saveAscent: one server call with a handler object, or an immediate
        // failure callback when there is no session.
        val session = readSession()
        if (session != null) {
            centralServerDelistAscent(_apiServerHost, session.token, ascentUUID,
                HandleDelistAscentServerEventsImpl, callbacks)
        } else {
            callbacks.onDelistAscentFailure()
        }
    }
    /**
     * Reads from the local database and is scoped to the session user, so a signed-out caller gets
     * an empty list rather than an error.
     */
    fun readCircuitDetails(): List<CircuitDetails> {
        val session = readSession()
        if (session != null) {
            return sqliteReadCircuitDetails(_sqliteDatabase, session.userId)
        }
        return emptyList()
    }
    /**
     * Same as the overload above, narrowed to one climb's UUID. It also returns an empty list when
     * signed out.
     */
    fun readCircuitDetails(climbUUID: String): List<CircuitDetails> {
        val session = readSession()
        if (session != null) {
            return sqliteReadCircuitDetails(_sqliteDatabase, session.userId, climbUUID)
        }
        return emptyList()
    }
    /**
     * Failure is reported through the callback, not by throwing, so callers handle the signed-out
     * case the same way as a server failure.
     */
    fun saveCircuit(details: CircuitDetails, callbacks: SaveCircuitCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerSaveCircuit(_apiServerHost, session.token, details,
                HandleSaveCircuitServerEventsImpl, callbacks)
        } else {
            callbacks.onSaveCircuitFailure()
        }
    }
    fun delistCircuit(circuitUUID: String, callbacks: DelistCircuitCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerDelistCircuit(_apiServerHost, session.token, circuitUUID,
                HandleDelistCircuitServerEventsImpl, callbacks)
        } else {
            callbacks.onDelistCircuitFailure()
        }
    }
    /**
     * circuitUUIDs is a Set, so duplicates cannot reach the server. Compare saveCircuitClimbs
     * below, which takes an ordered List of climb UUIDs.
     */
    fun saveClimbCircuits(
        climbUUID: String,
        circuitUUIDs: Set<String>,
        callbacks: SaveClimbCircuitsCallbacks
    ) {
        val session = readSession()
        if (session != null) {
            centralServerSaveClimbCircuits(_apiServerHost, session.token, climbUUID,
                circuitUUIDs, HandleSaveClimbCircuitsServerEventsImpl, callbacks)
        } else {
            callbacks.onSaveClimbCircuitsFailure()
        }
    }
    /**
     * The climb UUIDs are a List, so their order and any repeats are passed to the server as
     * given.
     */
    fun saveCircuitClimbs(
        circuitUUID: String,
        climbUUIDs: List<String>,
        callbacks: SaveCircuitClimbsCallbacks
    ) {
        val session = readSession()
        if (session != null) {
            centralServerSaveCircuitClimbs(_apiServerHost, session.token, circuitUUID,
                climbUUIDs, HandleSaveCircuitClimbsServerEventsImpl, callbacks)
        } else {
            callbacks.onSaveCircuitClimbsFailure()
        }
    }

    // Angles API
    fun readAngles(productId: Int): List<Int> {
        // A local read with no session check; any caller can list the angles for a product id.
        return sqliteReadAngles(_sqliteDatabase, productId)
    }
    fun readListedAnglesForClimb(climbUUID: String): List<Int> {
        return sqliteReadListedAnglesForClimb(_sqliteDatabase, climbUUID)
    }

    // Ascents API
    fun readLogbook(
        context: Context,
        userID: Int,
        callbacks: ReadLogbookCallbacks
    ) {
        // Calls AllServices.readSession, which is the same as readSession here. Logbooks are read
        // only for a signed-in viewer.
        val session = AllServices.readSession()
        if (session != null) {
            // A LinkedHashSet keeps insertion order, so the types always go out as "ascent" first
            // and then "bid", if bids are shown.
            val types = LinkedHashSet<String>()
            types.add("ascent")
            if (AllServices.displayBids(context)) {
                types.add("bid")
            }
            // Your own logbook is read from SQLite and returned synchronously through the success
            // callback. Another user's goes to the server. For example, session user 7 asking for
            // user 7 reads locally, while asking for user 12 makes a network request.
            if (session.userId == userID) {
                callbacks.onReadLogbookSuccess(sqliteReadLogbook(_sqliteDatabase, userID, types))
            } else {
                centralServerReadLogbook(_apiServerHost, session.token, userID, types, callbacks)
            }
        } else {
            // Signed-out callers get success with an empty list, not a failure, unlike most
            // callback methods here.
            callbacks.onReadLogbookSuccess(emptyList<Ascent>())
        }
    }
    /**
     * Takes an explicit userId and does no session check, so it can read any user's local ascents
     * of the climb.
     */
    fun readAscentsOfClimb(userId: Int, climbUUID: String): List<Ascent> {
        return sqliteReadAscentsOfClimb(_sqliteDatabase, userId, climbUUID)
    }
    fun readWhichAscents(climbUUID: String, angle: Int): WhichAscents {
        val session = readSession()
        if (session != null) {
            // Signed out, the answer is WhichAscents.NONE rather than null.
            return sqliteReadWhichAscents(_sqliteDatabase, session.userId, climbUUID, angle)
        }
        return WhichAscents.NONE
    }
    fun readMostRecentAscent(climbUUID: String, angle: Int, userId: Int): Ascent? {
        return sqliteReadMostRecentAscent(_sqliteDatabase, climbUUID, angle, userId)
    }
    /**
     * The stored UUID is keyed by both the viewer (the session user) and the logbook owner, so
     * each viewer remembers a separate position in each logbook.
     */
    fun readLastViewedLogbookEntryUUID(logbookUserId: Int): String? {
        val session = readSession()
        if (session != null) {
            return sharedPreferencesReadLastViewedLogbookEntryUUID(_sharedPreferences,
                session.userId, logbookUserId)
        }
        return null
    }
    fun saveLastViewedLogbookEntryUUID(logbookUserId: Int, entryUUID: String) {
        val session = readSession()
        if (session != null) {
            sharedPreferencesSaveLastViewedLogbookEntryUUID(_sharedPreferences, session.userId,
                logbookUserId, entryUUID)
        }
    }
    /**
     * Takes the raw JSONArray. Any parsing happens in the SQLite layer, not here. The `return`
     * only passes back Unit.
     */
    fun saveAscents(ascents: JSONArray) {
        return sqliteSaveAscents2(_sqliteDatabase, ascents)
    }
    /**
     * Applies rejections to stored ascents locally. No server call is made here.
     */
    fun updateAscents(ascentRejections: List<AscentRejection>) {
        return sqliteUpdateAscents(_sqliteDatabase, ascentRejections)
    }
    /**
     * Filters are stored per viewer and per logbook user. With no session the result is null, and
     * the caller must supply its own default.
     */
    fun readAscentsFilter(logbookUserID: Int): AscentsFilter? {
        val session = AllServices.readSession()
        val userId = session?.userId
        if (userId != null) {
            return sharedPreferencesReadAscentsFilter(_sharedPreferences, userId, logbookUserID)
        }
        return null
    }
    /**
     * Does nothing when signed out, so a filter chosen before sign-in is not kept.
     */
    fun saveAscentsFilter(logbookUserID: Int, filter: AscentsFilter) {
        val session = AllServices.readSession()
        val userId = session?.userId
        if (userId != null) {
            sharedPreferencesSaveAscentsFilter(_sharedPreferences, userId, logbookUserID, filter)
        }
    }

    // Attempts Service
    fun readAttempt(id: Int): Attempt? {
        // The attempt methods are unscoped local reads and writes, with no session check.
        return sqliteReadAttempt(_sqliteDatabase, id)
    }
    fun readAttempts(): List<Attempt> {
        return sqliteReadAttempts(_sqliteDatabase)
    }
    fun saveAttempts(attempts: List<Attempt>) {
        return sqliteSaveAttempts(_sqliteDatabase, attempts)
    }

    // Auto-connect Service
    fun readIsAutoConnect(): Boolean {
        // Signed-out callers get true. Auto-connect is on by default until a signed-in user saves
        // false.
        val session = readSession()
        if (session != null) {
            return sharedPreferencesReadIsAutoConnect(_sharedPreferences, session.userId)
        }
        return true
    }
    fun saveIsAutoConnect(isAutoConnect: Boolean) {
        val session = readSession()
        if (session != null) {
            sharedPreferencesSaveIsAutoConnect(_sharedPreferences, session.userId, isAutoConnect)
        }
    }

    // Auto Disconnect Intervals Service
    fun readAutoDisconnectIntervals(): List<AutoDisconnectInterval> {
        // Needs neither the database nor preferences. The list comes from the hcRead function,
        // which takes no arguments.
        return hcReadAutoDisconnectIntervals()
    }
    /**
     * A null interval is passed through to the preferences layer unchanged, and nothing is saved
     * without a session.
     */
    fun saveAutoDisconnectInterval(autoDisconnectInterval: Int?) {
        val session = readSession()
        if (session != null) {
            sharedPreferencesSaveAutoDisconnectInterval(_sharedPreferences, session.userId,
                autoDisconnectInterval)
        }
    }
    /**
     * Returns null both when signed out and when nothing has been stored.
     */
    fun readAutoDisconnectInterval(): Int? {
        val session = readSession()
        if (session != null) {
            return sharedPreferencesReadAutoDisconnectInterval(_sharedPreferences, session.userId)
        }
        return null
    }

    // Benchmarks service
    fun displayBenchmarks(context: Context): Boolean {
        // The build resource flag wins outright. If it is false, the feature shows only for a
        // signed-in user whose local user row has the "benchmark" permission.
        if (context.resources.getBoolean(R.bool.benchmarks_enabled)) {
            return true
        }
        return AllServices.canSessionUser("benchmark")
    }

    // Gyms service
    fun displayGyms(context: Context): Boolean {
        // Same two-step rule as displayBenchmarks, using the gyms_enabled flag and the "view_gyms"
        // permission.
        if (context.resources.getBoolean(R.bool.gyms_enabled)) {
            return true
        }
        return AllServices.canSessionUser("view_gyms")
    }

    // Bids service
    fun displayBids(context: Context): Boolean {
        // Same rule, using bids_enabled and "view_bids". readLogbook also uses this result to
        // decide whether to request the "bid" type.
        if (context.resources.getBoolean(R.bool.bids_enabled)) {
            return true
        }
        return AllServices.canSessionUser("view_bids")
    }

    // Beta Links Service
    fun readBetaLinks(climbUUID: String): List<BetaLink> {
        // Local read keyed by climb UUID, with no session needed.
        return sqliteReadBetaLinks(_sqliteDatabase, climbUUID)
    }
    /**
     * The username may be null and is passed as is to the SQLite query.
     */
    fun readUserBetaLinks(instagramUsername: String?): List<BetaLink> {
        return sqliteReadUserBetaLinks(_sqliteDatabase, instagramUsername)
    }
    fun saveBetaLinks(betaLinks: List<BetaLink>) {
        return sqliteSaveBetaLinks(_sqliteDatabase, betaLinks)
    }
    /**
     * The report is sent without waiting for a result: nothing is returned, and signed-out calls
     * are dropped without notice. The report carries the session user's id.
     */
    fun reportBetaLink(link: String, message: String) {
        val session = readSession()
        if (session != null) {
            val betaLinkReport = BetaLinkReport(session.userId, link, message)
            centralServerReportBetaLink(_apiServer, session.token, betaLinkReport)
        }
    }

    // Bids Service
    fun saveBids(bids: JSONArray) {
        // Stores bids from a raw JSONArray, the same way saveAscents stores ascents.
        return sqliteSaveBids(_sqliteDatabase, bids)
    }
    /**
     * Same pattern as saveAscent: one server call with a handler object, or an immediate failure
     * callback when signed out.
     */
    fun saveBid(details: BidDetails, callbacks: SaveBidCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerSaveBid(_apiServerHost, session.token, details,
                HandleSaveBidServerEventsImpl, callbacks)
        } else {
            callbacks.onSaveBidFailure()
        }
    }
    fun delistBid(bidUUID: String, callbacks: DelistBidCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerDelistBid(_apiServerHost, session.token, bidUUID,
                HandleDelistBidServerEventsImpl, callbacks)
        } else {
            callbacks.onDelistBidFailure()
        }
    }

    // Kits Service
    fun saveKits(kits: List<Kit>) {
        // Kits are written locally, and readKit below looks one up by its serial number string.
        return sqliteSaveKits(_sqliteDatabase, kits)
    }
    fun readKit(serialNumber: String): Kit? {
        return sqliteReadKit(_sqliteDatabase, serialNumber)
    }

    // Circuits Service
    fun localSaveCircuits(circuits: JSONArray) {
        // The `local` prefix marks that this writes only to SQLite. readCircuit below is the
        // method that can reach the server.
        return sqliteSaveCircuits(_sqliteDatabase, circuits)
    }
    fun readCircuit(uuid: String, callbacks: ReadCircuitCallbacks) {
        val session = readSession()
        if (session != null) {
            // Looks locally first, scoped to the session user. Only a local miss leads to a
            // network request.
            val circuit = sqliteReadCircuit(_sqliteDatabase, session.userId, uuid)
            if (circuit != null) {
                Log.d("<AuroraBoard>",
                    "<AllServices><readCircuit> Found the circuit locally for the current session user.")
                callbacks.onReadCircuitSuccess(circuit)
            } else {
                // Builds the circuit URL by hand from the host and the UUID. For a uuid of "c1",
                // the path is /v1/circuits/c1, and the session token goes along with it.
                val path = "/v1/circuits/$uuid"
                val url = "https://$_apiServerHost$path"
                remoteReadCircuit(url, session.token, callbacks)
            }
        } else {
            // When signed out, the failure callback is called before any local lookup.
            callbacks.onReadCircuitFailure()
        }
    }

    // Climb Names Service
    fun readClimbName(uuid: String): String? {
        // Returns null when no climb has that UUID locally.
        return sqliteReadClimbName(_sqliteDatabase, uuid)
    }

    // Climb Types Service
    fun readClimbType(climbUUID: String): ClimbType? {
        return sqliteReadClimbType(_sqliteDatabase, climbUUID)
    }

    // Climb Reports API
    fun reportClimb(climbUUID: String, message: String) {
        // Fire-and-forget, like reportBetaLink. The ClimbReport carries the session user's id, and
        // a signed-out call sends nothing.
        val session = readSession()
        if (session != null) {
            val climbReport = ClimbReport(session.userId, climbUUID, message)
            centralServerReportClimb(_apiServer, session.token, climbReport)
        }
    }

    // Climbs API
    fun climbExistsWithName(name: String, excludingClimbUUID: String): Boolean {
        // The UUID to exclude lets a caller test a name against every other climb, so a climb does
        // not clash with its own current name.
        return sqliteReadClimbExistsWithName(_sqliteDatabase, name, excludingClimbUUID)
    }
    /**
     * Tags are looked up per user, so the same entity can carry a tag for one user and not for
     * another. Signed-out callers get false.
     */
    fun readEntityHasTagWithName(entityUUID: String, name: String): Boolean {
        val session = readSession()
        if (session != null) {
            return sqliteReadEntityHasTagWithName(_sqliteDatabase, entityUUID, session.userId, name)
        }
        return false
    }
    /**
     * Returns 0 when signed out. All filters are passed by position to sqliteReadClimbsCount, and
     * many are adjacent Booleans, so reordering any of them here would still compile but would
     * silently change the filter.
     */
    fun readClimbsCount(
        wall: Wall,
        angle: Int,
        listed: Boolean,
        climbName: String?,
        setterName: String?,
        difficultyMin: Int?,
        difficultyMax: Int?,
        includeBoulders: Boolean,
        includeRoutes: Boolean,
        includeEstablisheds: Boolean,
        includeProjects: Boolean,
        includeDrafts: Boolean,
        includeClimbedClimbs: Boolean,
        includeAttemptedClimbs: Boolean,
        includeUnattemptedClimbs: Boolean,
        requireLike: Boolean,
        includeBlocked: Boolean,
        requireBetaLinks: Boolean,
        requireTall: Boolean,
        requireBenchmark: Boolean,
        anyOfCircuitUUIDs: List<String>,
        allOfCircuitUUIDs: List<String>,
        noneOfCircuitUUIDs: List<String>,
        displayBids: Boolean
    ): Int {
        val session = readSession()
        if (session == null) {
            return 0
        }
        return sqliteReadClimbsCount(_sqliteDatabase, session.userId, wall, angle, listed,
            climbName, setterName, difficultyMin, difficultyMax, includeBoulders, includeRoutes,
            includeEstablisheds, includeProjects, includeDrafts, includeClimbedClimbs,
            includeAttemptedClimbs, includeUnattemptedClimbs, requireLike, includeBlocked,
            requireBetaLinks, requireTall, requireBenchmark, anyOfCircuitUUIDs, allOfCircuitUUIDs,
            noneOfCircuitUUIDs, displayBids)
    }
    /**
     * A convenience overload. It counts listed climbs at wall.angle (not at readCurrentAngle) with
     * no name, setter or difficulty bounds. The eight include flags, from boulders through
     * unattempted climbs, are true; the five flags that follow, from requireLike through
     * requireBenchmark (includeBlocked among them), are false; and all three circuit lists are
     * empty.
     */
    fun readClimbsCount(
        wall: Wall,
        displayBids: Boolean
    ): Int {
        val session = readSession()
        if (session == null) {
            return 0
        }
        return sqliteReadClimbsCount(
            _sqliteDatabase,
            session.userId,
            wall,
            wall.angle,
            true,
            null,
            null,
            null,
            null,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            false,
            false,
            false,
            emptyList<String>(),
            emptyList<String>(),
            emptyList<String>(),
            displayBids
        )
    }
    /**
     * Unscoped local read. It returns null for an unknown UUID.
     */
    fun readClimb(uuid: String): Climb? {
        return sqliteReadClimb(_sqliteDatabase, uuid)
    }
    /**
     * Saves on the server first. The returned climb is written to SQLite only when it is non-null,
     * so the local copy matches what the server accepted. The result is null when signed out or
     * when the server call returns null.
     */
    fun saveClimb(climbDetails: ClimbDetails): Climb? {
        val session = readSession()
        if (session != null) {
            Log.d("<AuroraBoard>",
                "<AllServices><saveClimb> Will call central server to save climb.")
            val climb = centralServerSaveClimb(_apiServer, session.token, climbDetails)
            Log.d("<AuroraBoard>",
                "<AllServices><saveClimb> Did call central server to save climb.")
            if (climb != null) {
                Log.d("<AuroraBoard>",
                    "<AllServices><saveClimb> Will call local to save climb.")
                sqliteSaveClimbs(_sqliteDatabase, listOf(climb))
                Log.d("<AuroraBoard>",
                    "<AllServices><saveClimb> Did call local to save climb.")
            }
            return climb
        }
        return null
    }
    fun saveClimbs(climbs: List<Climb>) {
        return sqliteSaveClimbs(_sqliteDatabase, climbs)
    }
    /**
     * Starts at false, so being signed out and a failed server call look the same to the caller.
     */
    fun delistClimb(climbUUID: String): Boolean {
        var delistSucceeded = false
        val session = readSession()
        if (session != null) {
            Log.d("<AuroraBoard>",
                "<AllServices><delistClimb> Will call central server to delist climb.")
            delistSucceeded = centralServerDelistClimb(_apiServer, session.token, climbUUID)
            Log.d("<AuroraBoard>",
                "<AllServices><delistClimb> Did call central server to delist climb. saved = " +
                    "${delistSucceeded}.")
            // The local delist happens only after the server reports success, which keeps the
            // climb listed locally when the server call fails.
            if (delistSucceeded) {
                Log.d("<AuroraBoard>",
                    "<AllServices><delistClimb> Will call local to delist climb.")
                sqliteDelistClimb(_sqliteDatabase, listOf(climbUUID))
                Log.d("<AuroraBoard>",
                    "<AllServices><delistClimb> Did call local to delist climb.")
            }
        }
        return delistSucceeded
    }
    /**
     * Works on the local database only, for one layout id. Nothing is returned.
     */
    fun shuffleClimbs(layoutID: Int) {
        return sqliteShuffleClimbs(_sqliteDatabase, layoutID)
    }

    // Wall-Climb Filters Service
    fun readWallClimbFilter(wallUUID: String): ClimbFilter {
        // Never returns null. When signed out, or when no filter is stored for this wall, it
        // returns a fresh ClimbFilter() built with its default values.
        var filter: ClimbFilter? = null
        val session = readSession()
        val userId = session?.userId
        if (userId != null) {
            filter = sharedPreferencesReadWallClimbFilter(_sharedPreferences, userId, wallUUID)
        }
        return filter ?: ClimbFilter()
    }
    /**
     * Filters are kept per user and per wall UUID. Signed-out saves are dropped.
     */
    fun saveWallClimbFilter(wallUUID: String, filter: ClimbFilter) {
        val session = readSession()
        val userId = session?.userId
        if (userId != null) {
            sharedPreferencesSaveWallClimbFilter(_sharedPreferences, userId, wallUUID, filter)
        }
    }

    // Climbs Placements Service
    fun readClimbPlacementMinimalData(
        climbUUID: String,
        productSizeId: Int,
        isMirror: Boolean,
        frame: Int
    ): List<ClimbPlacementMinimalData> {
        // Every argument goes straight through. The mirror flag and frame index are part of the
        // query, so the same climb can give different placement data for each combination.
        return sqliteReadClimbPlacementMinimalData(
            _sqliteDatabase, climbUUID, productSizeId, isMirror, frame)
    }

    // Climb Stats Service
    fun readClimbStat(climbUUID: String, angle: Int): ClimbStat? {
        // Exact match on climb and angle. readClosestClimbStat below is the variant to use when no
        // stat exists at exactly that angle.
        return sqliteReadClimbStat(_sqliteDatabase, climbUUID, angle)
    }
    fun readClimbStats(climbUUID: String): List<ClimbStat> {
        return sqliteReadClimbStats(_sqliteDatabase, climbUUID)
    }
    fun readClosestClimbStat(climbUUID: String, angle: Int): ClimbStat? {
        return sqliteReadClosestClimbStat(_sqliteDatabase, climbUUID, angle)
    }
    /**
     * Like saveAscents, this takes raw JSON and calls the "2" variant of the SQLite writer.
     */
    fun saveClimbStats(climbStats: JSONArray) {
        return sqliteSaveClimbStats2(_sqliteDatabase, climbStats)
    }

    // Climb Summaries Service
    fun readClimbAscensionistCount(climbUUID: String): Int {
        // Unscoped local count for one climb UUID.
        return sqliteReadClimbAscensionistCount(_sqliteDatabase, climbUUID)
    }
    fun readClimbSummary(uuid: String): ClimbSummary? {
        return sqliteReadClimbSummary(_sqliteDatabase, uuid)
    }
    /**
     * Same filter arguments, in the same order, as the long readClimbsCount, plus sort, limit and
     * offset. It returns an empty list when signed out.
     */
    fun readClimbSummaries(
        wall: Wall,
        angle: Int,
        listed: Boolean,
        climbName: String?,
        setterName: String?,
        difficultyMin: Int?,
        difficultyMax: Int?,
        includeBoulders: Boolean,
        includeRoutes: Boolean,
        includeEstablisheds: Boolean,
        includeProjects: Boolean,
        includeDrafts: Boolean,
        includeClimbedClimbs: Boolean,
        includeAttemptedClimbs: Boolean,
        includeUnattemptedClimbs: Boolean,
        requireLike: Boolean,
        includeBlocked: Boolean,
        requireBetaLinks: Boolean,
        requireTall: Boolean,
        requireBenchmark: Boolean,
        anyOfCircuitUUIDs: List<String>,
        allOfCircuitUUIDs: List<String>,
        noneOfCircuitUUIDs: List<String>,
        sort: String,
        limit: Int,
        offset: Int,
        displayBids: Boolean
    ): List<ClimbSummary> {
        val session = readSession()
        if (session == null) {
            return emptyList()
        }
        return sqliteReadClimbSummaries(_sqliteDatabase, session.userId, wall, angle, listed,
            climbName, setterName, difficultyMin, difficultyMax, includeBoulders, includeRoutes,
            includeEstablisheds, includeProjects, includeDrafts, includeClimbedClimbs,
            includeAttemptedClimbs, includeUnattemptedClimbs, requireLike, includeBlocked,
            requireBetaLinks, requireTall, requireBenchmark, anyOfCircuitUUIDs, allOfCircuitUUIDs,
            noneOfCircuitUUIDs, sort, limit, offset, displayBids)
    }

    // Climb Infos Service
    fun readClimbInfo(climbUUID: String, angle: Int): ClimbInfo {
        // Unlike most methods here, being signed out raises a RuntimeException rather than
        // returning a default, so callers must handle it.
        val session = readSession()
        if (session == null) {
            throw RuntimeException("hey")
        }
        // The angle goes in as a query parameter. For a climb "abc" at 40 degrees, the path is
        // /v1/climbs/abc/info?angle=40.
        val url = "https://$_apiServerHost/v1/climbs/$climbUUID/info?angle=$angle"
        return remoteReadClimbInfo(url, session.token)
    }

    // Difficulty Grades Service
    fun readDifficultyGrade(difficulty: Int): DifficultyGrade? {
        // Looks up one grade by its numeric difficulty and returns null if none matches.
        return sqliteReadDifficultyGrade(_sqliteDatabase, difficulty)
    }
    fun readDifficultyGrades(): List<DifficultyGrade> {
        return sqliteReadDifficultyGrades(_sqliteDatabase)
    }
    /**
     * Separate from readDifficultyGrades, which has no listed filter. Callers choose between the
     * full set and the listed subset.
     */
    fun readListedDifficultyGrades(): List<DifficultyGrade> {
        return sqliteReadListedDifficultyGrades(_sqliteDatabase)
    }

    // Edges Service
    fun readEdges(placementIds: List<Int>): Edges {
        // Takes placement ids and returns a single Edges value computed from them in SQLite.
        return sqliteReadEdges(_sqliteDatabase, placementIds)
    }

    // Explorer Service
    fun explore(query: String?, type: String?, callbacks: ExploreCallbacks) {
        // query and type may both be null and are passed through. Signed out, the failure callback
        // fires with no arguments.
        val session = readSession()
        if (session != null) {
            centralServerExplore(_apiServerHost, session.token, query, type, callbacks)
        } else {
            callbacks.onExploreFailure()
        }
    }

    // Hold Sets Service
    fun saveHolds(holds: List<Hold>) {
        // Hold-set methods below read and write local rows only. readHoldSets takes any Collection
        // of ids and returns a Set.
        return sqliteSaveHolds(_sqliteDatabase, holds)
    }
    fun readHoldSets(holdSetIds: Collection<Int>): Set<HoldSet> {
        return sqliteReadHoldSets(_sqliteDatabase, holdSetIds)
    }
    fun readListedHoldSets(productSizeId: Int, layoutId: Int): List<HoldSet> {
        return sqliteReadListedHoldSets(_sqliteDatabase, productSizeId, layoutId)
    }
    fun saveHoldSets(holdSets: List<HoldSet>) {
        return sqliteSaveHoldSets(_sqliteDatabase, holdSets)
    }

    // Holes Service
    fun readHole(id: Int): Hole? {
        // Returns null when no hole has that id.
        return sqliteReadHole(_sqliteDatabase, id)
    }
    fun saveHoles(holes: List<Hole>) {
        return sqliteSaveHoles(_sqliteDatabase, holes)
    }

    // HSM Service
    fun readHSM(holdSetIds: Set<Int>): Int {
        // Takes a set of hold-set ids and returns a single Int computed from them in SQLite.
        return sqliteReadHSM(_sqliteDatabase, holdSetIds)
    }

    // Image Filenames Service
    fun localReadImageFilenames(): List<String> {
        // Returns every image filename known to the local database, with no wall or user filter.
        return sqliteReadImageFilenames(_sqliteDatabase)
    }

    // Layouts Service
    fun readLayout(id: Int): Layout? {
        // Local read by id, returning null when no layout has that id.
        return sqliteReadLayout(_sqliteDatabase, id)
    }
    fun readListedLayouts(): List<Layout> {
        return sqliteReadListedLayouts(_sqliteDatabase)
    }
    fun saveLayouts(layouts: List<Layout>) {
        return sqliteSaveLayouts(_sqliteDatabase, layouts)
    }

    // Leds Service
    fun readLed(productSizeId: Int, holeId: Int): Led? {
        // An LED is found by both product size and hole, so the same hole id can map to different
        // LEDs on different sizes.
        return sqliteReadLed(_sqliteDatabase, productSizeId, holeId)
    }
    fun saveLeds(leds: List<Led>) {
        return sqliteSaveLeds(_sqliteDatabase, leds)
    }

    // News Service
    fun readNews(context: Context): News? {
        // The URL comes from a string resource rather than the API host, and no session is needed
        // to read news.
        val url: String? = context.getString(R.string.news_link)
        if (url != null) {
            return remoteReadNews(url)
        }
        return null
    }

    // Notifications Filters Service
    fun readNotificationsFilter(): NotificationsFilter? {
        // Returns null when signed out, and the stored filter for the session user otherwise.
        val session = readSession()
        val userId = session?.userId
        if (userId != null) {
            return sharedPreferencesReadNotificationsFilter(_sharedPreferences, userId)
        }
        return null
    }
    fun saveNotificationsFilter(filter: NotificationsFilter) {
        val session = readSession()
        val userId = session?.userId
        if (userId != null) {
            sharedPreferencesSaveNotificationsFilter(_sharedPreferences, userId, filter)
        }
    }

    // Pins Service
    fun readPins(callbacks: ReadPinsCallbacks) {
        // The only server call here that needs no session or token. The request type list is
        // always the single entry "gym".
        centralServerReadPins(_apiServerHost, listOf("gym"), callbacks)
    }

    // Placements Service
    fun readPlacement(id: Int): Placement? {
        // Local placement read by id.
        return sqliteReadPlacement(_sqliteDatabase, id)
    }
    /**
     * The point (x, y) and the optional mirror group are passed to SQLite, which picks the
     * placement on the given wall.
     */
    fun readClosestPlacement(wall: Wall, mirrorGroup: Int?, x: Float, y: Float): Placement? {
        return sqliteReadClosestPlacement(_sqliteDatabase, wall, mirrorGroup, x, y)
    }
    fun savePlacements(placements: List<Placement>) {
        return sqliteSavePlacements(_sqliteDatabase, placements)
    }

    // Placement Roles Service
    fun readPlacementRole(id: Int): PlacementRole? {
        // Local read by id, returning null for an unknown role.
        return sqliteReadPlacementRole(_sqliteDatabase, id)
    }
    fun readPlacementRoles(): List<PlacementRole> {
        return sqliteReadPlacementRoles(_sqliteDatabase)
    }
    /**
     * Loads every role and then filters in memory. For roles with productId 1, 2 and 1 and an
     * argument of 1, the first and third are returned, in their original order.
     */
    fun readPlacementRoles(productId: Int): List<PlacementRole> {
        return sqliteReadPlacementRoles(_sqliteDatabase).filter { it.productId == productId }
    }
    fun savePlacementRoles(placementRoles: List<PlacementRole>) {
        return sqliteSavePlacementRoles(_sqliteDatabase, placementRoles)
    }

    // Products Service
    fun readProduct(id: Int): Product? {
        // The product methods are plain local reads and writes, with no session check.
        return sqliteReadProduct(_sqliteDatabase, id)
    }
    fun saveProducts(products: List<Product>) {
        return sqliteSaveProducts(_sqliteDatabase, products)
    }
    fun saveProductAngles(productAngles: List<ProductAngle>) {
        return sqliteSaveProductAngles(_sqliteDatabase, productAngles)
    }

    // Product Sizes Service
    fun readProductSize(id: Int): ProductSize? {
        // Local read by id. readListedProductSizes below narrows to one product.
        return sqliteReadProductSize(_sqliteDatabase, id)
    }
    fun readListedProductSizes(productId: Int): List<ProductSize> {
        return sqliteReadListedProductSizes(_sqliteDatabase, productId)
    }
    fun saveProductSizes(productSizes: List<ProductSize>) {
        return sqliteSaveProductSizes(_sqliteDatabase, productSizes)
    }

    // Product Size Layout Hold Sets Service
    fun readProductSizeLayoutHoldSets(productSizeId: Int, layoutId: Int): List<ProductSizeLayoutHoldSet> {
        // Returns each row joining a product size, a layout and a hold set.
        // readHoldSetImageFilenames below takes its image filenames from these rows.
        return sqliteReadProductSizeLayoutHoldSets(_sqliteDatabase, productSizeId, layoutId)
    }
    fun saveProductSizeLayoutHoldSets(productSizeLayoutHoldSets: List<ProductSizeLayoutHoldSet>) {
        return sqliteSaveProductSizeLayoutHoldSets(_sqliteDatabase, productSizeLayoutHoldSets)
    }

    // Profile Service
    fun readProfile(userID: Int, callbacks: ReadProfileCallbacks) {
        // Any user's profile can be requested by id, but only by a signed-in viewer. Otherwise the
        // failure callback fires.
        val session = readSession()
        if (session != null) {
            centralServerReadProfile(_apiServerHost, session.token, userID, callbacks)
        } else {
            callbacks.onReadProfileFailure()
        }
    }
    /**
     * Failure is reported through the callback when signed out, and the details are not sent.
     */
    fun saveProfile(details: ProfileDetails, callbacks: SaveProfileCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerSaveProfile(_apiServerHost, session.token, details, callbacks)
        } else {
            callbacks.onSaveProfileFailure()
        }
    }

    /**
     * Needs no session. The path is appended as is after /img/ on the API host, so a path of
     * "u/1.png" ends in /img/u/1.png.
     */
    fun avatarURL(path: String): String = "https://$_apiServerHost/img/$path"

    /**
     * Collects the image filenames for the hold sets a wall actually uses.
     */
    fun readHoldSetImageFilenames(wall: Wall): Set<String> {
        val productSizeId = wall.productSizeId
        val layoutId = wall.layoutId
        val holdSetIds = wall.holdSetIds
        val productSizeLayoutHoldSets =
            this.readProductSizeLayoutHoldSets(productSizeId, layoutId)
        val imageFilenameBySetId = LinkedHashMap<Int, String>()
        // For example, with a wall using sets {2, 3} and rows set1→a.png, set2→b.png, set3→b.png,
        // the map becomes {2: b.png, 3: b.png}, and the result is {b.png}. Rows for unused sets
        // are skipped, and a later row with the same set id overwrites an earlier one.
        for (productSizeLayoutHoldSet in productSizeLayoutHoldSets) {
            if (holdSetIds.contains(productSizeLayoutHoldSet.setId)) {
                imageFilenameBySetId.put(
                    productSizeLayoutHoldSet.setId,
                    productSizeLayoutHoldSet.imageFilename
                )
            }
        }
        // Turning the values into a set removes filenames shared by several sets, keeping the
        // order in which each was first seen.
        return imageFilenameBySetId.values.toSet()
    }

    // Sessions Service
    fun readSession(): Session? {
        // Reads preferences afresh on every call, so session-gated methods see a sign-in or
        // sign-out on their very next call, with no caching here.
        return sharedPreferencesReadSession(_sharedPreferences)
    }
    /**
     * Validation runs before any network call. If there are issues, a ValidationException carrying
     * them is thrown and nothing is sent.
     */
    fun signUp(signUpDetails: SignUpDetails): Session {
        val validationIssues = validateSignUpDetails(signUpDetails)
        if (validationIssues.isNotEmpty()) {
            throw ValidationException(validationIssues)
        }
        val session: Session = centralServerSignUp(_apiServer, signUpDetails)
        // The session is saved only after the server call returns. If centralServerSignUp throws,
        // nothing is stored and the exception reaches the caller.
        sharedPreferencesSaveSession(_sharedPreferences, session)
        return session
    }

    /**
     * Same order as signUp: validate, call the server, then store the returned session and return
     * it.
     */
    fun signIn(signInDetails: SignInDetails): Session {
        val validationIssues = validateSignInDetails(signInDetails)
        if (validationIssues.isNotEmpty()) {
            throw ValidationException(validationIssues)
        }
        val session: Session = centralServerSignIn(_apiServer, signInDetails)
        sharedPreferencesSaveSession(_sharedPreferences, session)
        return session
    }
    fun signOut() {
        // Disconnects Bluetooth before anything else, even when no one is signed in.
        _bluetoothService.disconnect()
        val session = readSession()
        if (session != null) {
            // The server sign-out comes before the local delete. If the server call throws, the
            // local session stays and the user remains signed in on this device.
            centralServerSignOut(_apiServer, session)
            sharedPreferencesDeleteSession(_sharedPreferences)
        }
    }

    // Frames Pace Service
    fun savePreferredFramesPace(framesPace: Int, climbUUID: String) {
        // Note the argument order: framesPace comes first, ahead of the user id and climb UUID,
        // unlike the read and delete methods below.
        val session = readSession()
        if (session != null) {
            sharedPreferencesSaveFramesPace(_sharedPreferences, framesPace, session.userId,
                climbUUID)
        }
    }
    /**
     * Keyed per user and per climb, and null when signed out or never saved.
     */
    fun readPreferredFramesPace(climbUUID: String): Int? {
        val session = readSession()
        if (session != null) {
            return sharedPreferencesReadFramesPace(_sharedPreferences, session.userId, climbUUID)
        }
        return null
    }
    /**
     * Removes only the session user's pace for this climb. A signed-out call does nothing.
     */
    fun deletePreferredFramesPace(climbUUID: String) {
        val session = readSession()
        if (session != null) {
            sharedPreferencesDeleteFramesPace(_sharedPreferences, session.userId, climbUUID)
        }
    }

    // Toolbox Units Service
    fun savePreferredToolboxUnits(toolboxUnits: ToolboxUnits) {
        // Saved per user. The read below returns null when signed out or when nothing has been
        // saved.
        val session = readSession()
        if (session != null) {
            sharedPreferencesSaveToolboxUnits(_sharedPreferences, session.userId, toolboxUnits)
        }
    }
    fun readPreferredToolboxUnits(): ToolboxUnits? {
        val session = readSession()
        if (session != null) {
            return sharedPreferencesReadToolboxUnits(_sharedPreferences, session.userId)
        }
        return null
    }

    // Setters Service
    fun readSetters(wall: Wall, listed: Boolean): List<Setter> {
        // Not scoped to the session. The result depends only on the wall and the listed flag.
        return sqliteReadSetters(_sqliteDatabase, wall, listed)
    }

    // Shapes Service
    fun saveShapes(shapes: List<Shape>) {
        // Writes shapes locally. There is no matching read in this object.
        return sqliteSaveShapes(_sqliteDatabase, shapes)
    }

    // Shared Syncs Service
    fun readSharedSyncs(): List<SharedSync> {
        // Unscoped local read of every shared-sync row.
        return sqliteReadSharedSyncs(_sqliteDatabase)
    }
    fun saveSharedSyncs(sharedSyncs: List<SharedSync>) {
        return sqliteSaveSharedSyncs(_sqliteDatabase, sharedSyncs)
    }

    // Tags API
    fun saveTags(tags: List<Tag>) {
        // A bulk local write with no server call. Compare saveTag below, which goes to the server
        // first.
        return sqliteSaveTags(_sqliteDatabase, tags)
    }
    fun saveTag(entityUUID: String, name: String, isListed: Boolean): Boolean {
        // Starts false, so signed-out calls and server rejections both return false.
        var saveSucceeded = false
        val session = readSession()
        if (session != null) {
            // The tag always belongs to the session user, whatever user the entity came from.
            val tag = Tag(entityUUID, session.userId, name, isListed)
            Log.d("<AuroraBoard>",
                "<AllServices><saveTag> Will call central server to save tag.")
            saveSucceeded = centralServerSaveTag(_apiServer, session.token, tag)
            Log.d("<AuroraBoard>",
                "<AllServices><saveTag> Did call central server to save tag. saved = " +
                    "${saveSucceeded}.")
            // Copies the tag locally only after server success, the same order delistClimb uses.
            if (saveSucceeded) {
                Log.d("<AuroraBoard>",
                    "<AllServices><saveTag> Will call local to save tag.")
                sqliteSaveTags(_sqliteDatabase, listOf(tag))
                Log.d("<AuroraBoard>",
                    "<AllServices><saveTag> Did call local to save tag.")
            }
        }
        return saveSucceeded
    }

    // Users Service
    fun localSaveUser(user: User) {
        // Wraps the single user in a list and uses the same bulk writer as localSaveUsers.
        return sqliteSaveUsers(_sqliteDatabase, listOf(user))
    }
    fun localSaveUsers(users: List<User>) {
        return sqliteSaveUsers(_sqliteDatabase, users)
    }
    /**
     * Local read. canSessionUser relies on it, so permission checks see only users already stored
     * in SQLite.
     */
    fun readUser(id: Int): User? {
        return sqliteReadUser(_sqliteDatabase, id)
    }
    /**
     * True only when all three hold: a session exists, that user's row is in the local database,
     * and its permissions contain the given string exactly.
     */
    fun canSessionUser(permission: String): Boolean {
        val session = readSession()
        if (session != null) {
            val user = readUser(session.userId)
            if (user != null) {
                if (user.permissions!!.contains(permission)) {
                    return true
                }
            }
        }
        return false
    }

    // User Follows Service
    fun readUserFollows(userID: Int, type: String, callbacks: ReadUserFollowsCallbacks) {
        // The type string is passed through unchanged. When signed out, the failure callback
        // fires.
        val session = readSession()
        if (session != null) {
            centralServerReadUserFollows(_apiServerHost, session.token, userID, type, callbacks)
        } else {
            callbacks.onReadUserFollowsFailure()
        }
    }
    /**
     * Both ids are passed explicitly, so the caller decides who follows whom. The session supplies
     * only the token.
     */
    fun saveFollow(followeeID: Int, followerID: Int, state: Follow.State, callbacks: SaveFollowCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerSaveFollow(_apiServerHost, session.token, followeeID, followerID, state, callbacks)
        } else {
            callbacks.onSaveFollowFailure()
        }
    }

    // User Setting Service: Color Blind
    fun readColorBlind(): Boolean {
        // Defaults to false when signed out.
        val session = readSession()
        if (session != null) {
            return sharedPreferencesReadColorBlind(_sharedPreferences, session.userId)
        }
        return false
    }
    fun saveColorBlind(userId: Int, colorBlind: Boolean) {
        val session = readSession()
        if (session != null) {
            sharedPreferencesSaveColorBlind(_sharedPreferences, session.userId, colorBlind)
        }
    }

    // User Setting Service: Boards Selected Tab Key
    fun readBoardsSelectedTabKey(): String {
        // Returns "gyms" both when signed out and when nothing is stored, so the result is never
        // null.
        val session = readSession()
        if (session != null) {
            return sharedPreferencesReadBoardsSelectedTabKey(_sharedPreferences, session.userId) ?:
                "gyms"
        }
        return "gyms"
    }
    fun saveBoardsSelectedTabKey(key: String) {
        val session = readSession()
        if (session != null) {
            sharedPreferencesSaveBoardsSelectedTabKey(_sharedPreferences, session.userId, key)
        }
    }

    // User Setting Service: Home Selected Tab Key
    fun readHomeSelectedTabKey(): String {
        // Same shape as readBoardsSelectedTabKey, with "boards" as the fallback.
        val session = readSession()
        if (session != null) {
            return sharedPreferencesReadHomeSelectedTabKey(_sharedPreferences, session.userId) ?:
                "boards"
        }
        return "boards"
    }
    fun saveHomeSelectedTabKey(key: String) {
        val session = readSession()
        if (session != null) {
            sharedPreferencesSaveHomeSelectedTabKey(_sharedPreferences, session.userId, key)
        }
    }

    // User Setting Service: Last Viewed Pin
    fun readLastViewedPin(): Pin? {
        // Null when signed out or when no pin has been stored for the session user.
        val session = readSession()
        if (session != null) {
            return sharedPreferencesReadLastViewedPin(_sharedPreferences, session.userId)
        }
        return null
    }
    fun saveLastViewedPin(pin: Pin) {
        val session = readSession()
        if (session != null) {
            sharedPreferencesSaveLastViewedPin(_sharedPreferences, session.userId, pin)
        }
    }

    // User Setting Service: Clear Last Viewed Pin
    fun clearLastViewedPin() {
        // Clears only the session user's stored pin. A signed-out call does nothing.
        val session = readSession()
        if (session != null) {
            sharedPreferencesClearLastViewedPin(_sharedPreferences, session.userId)
        }
    }

    // User Syncs Service
    fun readUserSyncs(userId: Int): List<UserSync> {
        // Takes an explicit user id, with no session check.
        return sqliteReadUserSyncs(_sqliteDatabase, userId)
    }
    fun saveUserSyncs(userSyncs: List<UserSync>) {
        return sqliteSaveUserSyncs(_sqliteDatabase, userSyncs)
    }

    // Walls Service
    fun readWall(wallUUID: String): Wall? {
        // Reads any wall by UUID, whoever it belongs to.
        return sqliteReadWall(_sqliteDatabase, wallUUID)
    }
    /**
     * The session user's listed walls, or an empty list when signed out. readListedWalls below
     * does the same for any given user id.
     */
    fun readWalls(): List<Wall> {
        val session = readSession()
        if (session == null) {
            return emptyList()
        }
        return sqliteReadListedWalls(_sqliteDatabase, session.userId)
    }
    fun readListedWalls(userId: Int): List<Wall> {
        return sqliteReadListedWalls(_sqliteDatabase, userId)
    }
    /**
     * Walls to send during sync for the given user. Which rows qualify is decided in the SQLite
     * layer.
     */
    fun readWallsForSync(userId: Int): List<Wall> {
        return sqliteReadWallsForSync(_sqliteDatabase, userId)
    }
    fun saveWall(wall: Wall) {
        sqliteSaveWall(_sqliteDatabase, wall)
    }
    fun saveWalls(walls: List<Wall>) {
        sqliteSaveWalls(_sqliteDatabase, walls)
    }
    /**
     * Applies server rejections to local walls, the same way updateAscents does for ascents.
     */
    fun updateWalls(wallRejections: List<WallRejection>) {
        sqliteUpdateWalls(_sqliteDatabase, wallRejections)
    }

    // Wall-Climb Last Viewed Service
    fun saveLastViewedWallClimbUUID(wallUUID: String, climbUUID: String?) {
        val session = readSession()
        if (session != null) {
            sharedPreferencesSaveLastViewedWallClimbUUID(_sharedPreferences, session.userId,
                wallUUID, climbUUID)
        }
    }
    fun readLastViewedWallClimbUUID(wallUUID: String): String? {
        val session = readSession()
        if (session != null) {
            return sharedPreferencesReadLastViewedWallClimbUUID(_sharedPreferences, session.userId,
                wallUUID)
        }
        return null
    }

    // Local Angles Service
    fun saveLocalAngle(angle: Int, wallUUID: String) {
        // Logs and returns when signed out, so the angle is not stored.
        val session = AllServices.readSession()
        if (session == null) {
            Log.d("<AuroraBoard>",
                "<AllServices><saveLocalAngle> END No session. Bailing out.")
            return
        }
        sharedPreferencesSaveLocalAngle(_sharedPreferences, angle, session.userId, wallUUID)
    }
    /**
     * Null when signed out or when nothing is stored. readCurrentAngle relies on that null to fall
     * back.
     */
    fun readLocalAngle(wallUUID: String): Int? {
        val session = AllServices.readSession()
        if (session == null) {
            Log.d("<AuroraBoard>",
                "<AllServices><readLocalAngle> END No session. Bailing out.")
            return null
        }
        return sharedPreferencesReadLocalAngle(_sharedPreferences, session.userId, wallUUID)
    }
    /**
     * A locally chosen angle overrides the wall's own. With 35 stored and wall.angle 40, the
     * result is 35. With nothing stored, or when signed out, it is 40.
     */
    fun readCurrentAngle(wall: Wall): Int {
        return readLocalAngle(wall.uuid) ?: wall.angle
    }

    // Wall-Expungements API
    fun readWallExpungementsForSync(userId: Int): List<WallExpungement> {
        // Expungements pending sync for one user, with no session check.
        return sqliteReadWallExpungementsForSync(_sqliteDatabase, userId)
    }
    fun saveWallExpungements(wallExpungements: List<WallExpungement>) {
        sqliteSaveWallExpungements(_sqliteDatabase, wallExpungements)
    }
    fun updateWallExpungements(wallExpungementRejections: List<WallExpungementRejection>) {
        sqliteUpdateWallExpungements(_sqliteDatabase, wallExpungementRejections)
    }
    /**
     * Local only. No server call is made here, and no expungement record is written by this
     * method.
     */
    fun localExpungeWall(wallUUID: String) {
        sqliteExpungeWall(_sqliteDatabase, wallUUID)
    }

    // Wall Detailer API //
    fun readWallDetails(wallUUID: String): WallDetails? {
        // Returns null for an unknown wall UUID. Otherwise the details are built from the stored
        // wall.
        val wall = sqliteReadWall(_sqliteDatabase, wallUUID)
        if (wall != null) {
            return createWallDetailsFromWall(wall)
        }
        return null
    }

    // Wall Determinator Service
    fun cacheRecentlyUsedWall(wall: Wall) {
        // The BEGIN and END logs run even when signed out, but the wall is cached only for a
        // signed-in user.
        Log.d("<AuroraBoard>",
            "<determineWall><AllServices><cacheRecentlyUsedWall> BEGIN")
        val session = readSession()
        if (session != null) {
            sharedPreferencesCacheRecentlyUsedWall(_sharedPreferences, wall, session.userId)
        }
        Log.d("<AuroraBoard>",
            "<determineWall><AllServices><cacheRecentlyUsedWall> END")
    }
    /**
     * Returns an empty list in two cases: when signed out, and when the climb UUID is not found
     * locally. Each case writes its own log line.
     */
    fun giveMeSyntheticWallsToDisplay(climbUUID: String): List<Wall> {
        Log.d("<AuroraBoard>",
            "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> BEGIN")
        val session = readSession()
        if (session == null) {
            Log.d("<AuroraBoard>",
                "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> END No session. " +
                    "Return empty list.")
            return emptyList()
        }
        val climb = readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>",
                "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> END Could not read " +
                    "climb. Return empty list.")
            return emptyList()
        }
        val walls =
            sqliteSynthesizeWallsToDisplay(_sqliteDatabase, climb, session.userId)
        Log.d("<AuroraBoard>",
            "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> END")
        return walls
    }
    /**
     * Picks a wall in three tiers, and the first match wins. First it checks recently used walls,
     * in the order preferences return them. Then the session user's listed walls. Then it tries to
     * synthesize one. For example, if no recent wall fits but the second listed wall does, that
     * listed wall is returned and nothing is synthesized.
     */
    fun giveMeWallToDisplay(climb: Climb): Wall? {
        Log.d("<AuroraBoard>",
            "<determineWall><AllServices><giveMeWallToDisplay> BEGIN")
        val session = readSession()
        if (session == null) {
            Log.d("<AuroraBoard>",
                "<determineWall><AllServices><giveMeWallToDisplay> END No session. Return null.")
            return null
        }
        val recentlyUsedWalls = sharedPreferencesReadRecentlyUsedWalls(_sharedPreferences, session.userId)
        for (recentlyUsedWall in recentlyUsedWalls) {
            if (sqliteCanWallDisplayClimb(_sqliteDatabase, recentlyUsedWall, climb)) {
                Log.d("<AuroraBoard>",
                    "<determineWall><AllServices><giveMeWallToDisplay> END Found a recently used " +
                        "wall \"${recentlyUsedWall.name}\".")
                return recentlyUsedWall
            }
        }
        val listedWalls = sqliteReadListedWalls(_sqliteDatabase, session.userId)
        for (listedWall in listedWalls) {
            if (sqliteCanWallDisplayClimb(_sqliteDatabase, listedWall, climb)) {
                Log.d("<AuroraBoard>",
                    "<determineWall><AllServices><giveMeWallToDisplay> END Found a listed wall " +
                        "\"${listedWall.name}\".")
                return listedWall
            }
        }
        // Reached only when no recent or listed wall can display the climb. A null here becomes
        // this method's null result.
        val synthWall = sqliteSynthesizeWallToDisplay(_sqliteDatabase, climb, session.userId)
        if (synthWall != null) {
            Log.d("<AuroraBoard>",
                "<determineWall><AllServices><giveMeWallToDisplay> END Successfully synthesized " +
                    "a wall. Return synthWall.")
            return synthWall
        }
        Log.d("<AuroraBoard>",
            "<determineWall><AllServices><giveMeWallToDisplay> END Failed to synthesize a wall. " +
                "Return null.")
        return null
    }
}

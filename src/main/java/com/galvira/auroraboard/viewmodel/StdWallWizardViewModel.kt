/*
 * Runs a multi-page wall setup wizard: a stack of WallWizardScreen values records the visited
 * pages, next() pushes the page chosen from the current one, and previous() pops back. The chosen
 * product, size, angle, layout, hold sets, name and serial number sit in private fields, which are
 * prefilled from stored details when a wall UUID is given. init must run before paging or saving.
 * createWall needs the required fields, then calls buildWall on a background thread and reports
 * the outcome through LiveData for state, completion and per-field error messages.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.bizop.BuildWall
import com.galvira.auroraboard.failure.NameValidationIssue
import com.galvira.auroraboard.failure.SerialNumberValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.service.AllServices

class StdWallWizardViewModel: ViewModel(), WallWizardViewModel {
    /* init() */
    private var isInitialized = false
    /**
     * Null when a new wall is being set up; otherwise it selects the stored details to load and is
     * passed on to buildWall.execute.
     */
    private var wallUUID: String? = null
    /**
     * The previous button is enabled only when a screen lies beneath the new top. The first push
     * gives size 1, so it is disabled; the second gives size 2, so it is enabled.
     */
    private fun pushPagerCurrent(screen: WallWizardScreen) {
        pagerStack.add(screen)
        pagerCurrent.value = screen
        previousEnabled.value = (pagerStack.size > 1)
    }
    /**
     * The bottom screen is never removed. With [A, B] the stack becomes [A], A is published,
     * previous is disabled and true is returned. With [A] nothing changes and false is returned.
     */
    private fun popPagerCurrent(): Boolean {
        if (pagerStack.size > 1) {
            pagerStack.removeAt(pagerStack.size - 1)
            pagerCurrent.value = pagerStack.last()
            previousEnabled.value = (pagerStack.size > 1)
            return true
        }
        else {
            return false
        }
    }
    override fun init(wallUUID: String?, buildWall: BuildWall, stringResources: HashMap<String, String>) {
        if (!isInitialized) {
            isInitialized = true

            this.wallUUID = wallUUID

            previousEnabled.value = false
            // Next starts disabled; setNextEnabled is the only other writer.
            nextEnabled.value = false

            // The first screen is pushed before the stored details are loaded, so
            // wallWizardScreenAfterStart sees every field still null and the hold sets empty.
            pushPagerCurrent(wallWizardScreenAfterStart(this))

            this.buildWall = buildWall
            this.stringResources = stringResources

            if (wallUUID != null) {
                // If no details are found, every field keeps its default: null, or an empty set
                // for holdSetIds.
                AllServices.readWallDetails(wallUUID)?.let { wallDetails ->
                    productId = wallDetails.productId
                    productSizeId = wallDetails.productSizeId
                    isAdjustable = wallDetails.isAdjustable
                    angle = wallDetails.angle
                    layoutId = wallDetails.layoutId
                    holdSetIds = wallDetails.holdSetIds
                    name = wallDetails.name
                    serialNumber = wallDetails.serialNumber
                }
            }
        }
    }
    /* state */
    private val state = MutableLiveData<WallWizardState>()
    override fun observeState(owner: LifecycleOwner, observer: Observer<WallWizardState>) {
        state.observe(owner, observer)
    }
    /* pagerCurrent */
    private var pagerCurrent = MutableLiveData<WallWizardScreen>()
    override fun previous(): Boolean {
        return popPagerCurrent()
    }
    /**
     * Throws if init has not run, because pagerCurrent is still unset. NAME is the last screen, so
     * it returns false without pushing. Every other screen pushes the page chosen by its own
     * wallWizardScreenAfter function from the current field values.
     */
    override fun next(): Boolean {
        return when (pagerCurrent.value ?: throw NullPointerException("StdWallWizardViewModel: next: pagerCurrent is null.")) {
            WallWizardScreen.LAYOUT -> { pushPagerCurrent(wallWizardScreenAfterLayout(this)); true}
            WallWizardScreen.PRODUCT_SIZE -> { pushPagerCurrent(wallWizardScreenAfterSize(this)); true}
            WallWizardScreen.ADJUSTABLE -> { pushPagerCurrent(wallWizardScreenAfterAdjustable(this)); true}
            WallWizardScreen.ANGLE -> { pushPagerCurrent(wallWizardScreenAfterAngle(this)); true}
            WallWizardScreen.HOLD_SET -> { pushPagerCurrent(wallWizardScreenAfterHoldSets(this)); true}
            WallWizardScreen.NAME -> false
        }
    }
    /* previous/next */
    private var previousEnabled = MutableLiveData<Boolean>()
    private var nextEnabled = MutableLiveData<Boolean>()
    override fun observePreviousEnabled(owner: LifecycleOwner, observer: Observer<Boolean>) {
        previousEnabled.observe(owner, observer)
    }
    override fun getPreviousEnabled(): Boolean {
        // An unset value counts as false.
        return previousEnabled.value == true
    }
    override fun observeNextEnabled(owner: LifecycleOwner, observer: Observer<Boolean>) {
        nextEnabled.observe(owner, observer)
    }
    override fun getNextEnabled(): Boolean {
        return nextEnabled.value == true
    }
    override fun setNextEnabled(nextEnabled: Boolean) {
        this.nextEnabled.value = nextEnabled
    }
    /* all the pager */
    private var pagerStack: MutableList<WallWizardScreen> = mutableListOf()
    override fun observePagerCurrent(owner: LifecycleOwner, observer: Observer<WallWizardScreen>) {
        pagerCurrent.observe(owner, observer)
    }
    /**
     * Throws before init has pushed the first screen.
     */
    override fun getPagerCurrent(): WallWizardScreen {
        return pagerCurrent.value ?: throw NullPointerException("StdWallWizardViewModel: getPagerCount: NullPointerException: pagerCurrent is null.")
    }
    /* getters and setters */
    private var productId: Int? = null
    /**
     * There is no separate setter, so productId changes only through setLayoutId, clearLayoutId or
     * the details loaded in init.
     */
    override fun getProductId(): Int? {
        return productId
    }
    private var productSizeId: Int? = null
    override fun getProductSizeId(): Int? {
        return productSizeId
    }
    override fun setProductSizeId(productSizeId: Int?) {
        this.productSizeId = productSizeId
    }
    private var isAdjustable: Boolean? = null
    override fun getIsAdjustable(): Boolean? {
        return isAdjustable
    }
    override fun setIsAdjustable(isAdjustable: Boolean) {
        this.isAdjustable = isAdjustable
    }
    private var angle: Int? = null
    override fun getAngle(): Int? {
        return angle
    }
    override fun setAngle(angle: Int?) {
        this.angle = angle
    }
    private var layoutId: Int? = null
    override fun getLayoutId(): Int? {
        return layoutId
    }
    /**
     * Clears both values together, so the layout and its product stay paired.
     */
    override fun clearLayoutId() {
        productId = null
        layoutId = null
    }
    override fun setLayoutId(layoutId: Int, productId: Int) {
        this.layoutId = layoutId
        this.productId = productId
    }
    /**
     * Starts empty; this set is passed to AllServices.readHSM as it stands.
     */
    private var holdSetIds: Set<Int> = setOf()
    override fun getHoldSetIds(): Set<Int> {
        return holdSetIds
    }
    override fun setHoldSetIds(holdSetIds: Set<Int>) {
        this.holdSetIds = holdSetIds
    }
    private var name: String? = null
    override fun getName(): String? {
        return name
    }
    override fun setName(name: String) {
        this.name = name
    }
    private var serialNumber: String? = null
    override fun getSerialNumber(): String? {
        return serialNumber
    }
    override fun setSerialNumber(serialNumber: String) {
        this.serialNumber = serialNumber
    }
    /* errorMessage */
    private val nameErrorMessage = MutableLiveData<String?>()
    override fun observeNameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        nameErrorMessage.observe(owner, observer)
    }
    override fun clearNameErrorMessage() {
        nameErrorMessage.value = null
    }
    private val serialNumberErrorMessage = MutableLiveData<String?>()
    override fun observeSerialNumberErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        serialNumberErrorMessage.observe(owner, observer)
    }
    override fun clearSerialNumberErrorMessage() {
        serialNumberErrorMessage.value = null
    }
    private val unexpectedErrorMessage = MutableLiveData<String?>()
    override fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        unexpectedErrorMessage.observe(owner, observer)
    }
    override fun clearUnexpectedErrorMessage() {
        unexpectedErrorMessage.value = null
    }
    /**
     * Called before each save so that messages from an earlier attempt do not remain on screen.
     */
    private fun clearErrorMessages() {
        clearNameErrorMessage()
        clearSerialNumberErrorMessage()
        clearUnexpectedErrorMessage()
    }
    /* createWall */
    private val createdWall = MutableLiveData<Boolean>()
    override fun observeCreatedWall(owner: LifecycleOwner, observer: Observer<Boolean>) {
        createdWall.observe(owner, observer)
    }
    /**
     * Must be called on the main thread, because state is written with setValue. A missing session
     * user or any null required field throws here, before any state or message changes.
     * serialNumber may be null.
     */
    override fun createWall() {
        val userId = AllServices.readSession()?.userId ?: throw NullPointerException("StdWallWizardViewModel: createWall: userId is null.")
        val layoutId = layoutId ?: throw NullPointerException("StdWallWizardViewModel: createWall: layoutId is null.")
        val productId = productId ?: throw NullPointerException("StdWallWizardViewModel: createWall: productId is null.")
        val productSizeId = productSizeId ?: throw NullPointerException("StdWallWizardViewModel: createWall: productSizeId is null.")
        val isAdjustable =  isAdjustable ?: throw NullPointerException("StdWallWizardViewModel: createWall: isAdjustable is null.")
        val angle = angle ?: throw NullPointerException("StdWallWizardViewModel: createWall: angle is null.")

        // The details are copied from the fields on the calling thread, so edits made during the
        // save do not reach buildWall.
        val wallDetails = WallDetails(userId, name ?: throw NullPointerException("StdWallWizardViewModel: createWall: name is null."), productId, isAdjustable, angle, layoutId, productSizeId, AllServices.readHSM(holdSetIds), serialNumber, holdSetIds)
        clearErrorMessages()
        state.value = WallWizardState.SAVING
        // A plain thread is started for each call, and its results return only through postValue.
        Thread {
            try {
                buildWall.execute(wallUUID, wallDetails)
                // Completion is posted before the COMPLETE state.
                createdWall.postValue(true)
                state.postValue(WallWizardState.COMPLETE)
            }
            catch (e: ValidationException) {
                // Returns to NORMAL so the user can correct the fields and try again.
                state.postValue(WallWizardState.NORMAL)

                /* sort issue messages by the field they belong to */
                val nameMessages = linkedSetOf<String>()
                val serialNumberMessages = linkedSetOf<String>()
                val unexpectedMessages = linkedSetOf<String>()
                // Each issue's message text is replaced by its stringResources entry when one
                // exists, otherwise it is kept as is. Linked sets drop repeats and keep the
                // first-seen order: issues name "a", name "a", serial "b" give name "a" and serial
                // "b".
                for (validationIssue in e.validationIssues) {
                    var message = validationIssue.message
                    stringResources.get(message)?.let {
                        message = it
                    }
                    // Each issue goes to exactly one group, and name issues are checked first.
                    if (validationIssue.isa(NameValidationIssue::class)) {
                        nameMessages.add(message)
                    }
                    else if (validationIssue.isa(SerialNumberValidationIssue::class)) {
                        serialNumberMessages.add(message)
                    }
                    else {
                        unexpectedMessages.add(message)
                    }
                }
                // A group's messages are joined by single spaces. An empty group posts null, which
                // clears that field's error.
                nameErrorMessage.postValue(if (nameMessages.size > 0) nameMessages.joinToString(" ") else null)
                serialNumberErrorMessage.postValue(if (serialNumberMessages.size > 0) serialNumberMessages.joinToString(" ") else null)
                unexpectedErrorMessage.postValue(if (unexpectedMessages.size > 0) unexpectedMessages.joinToString(" ") else null)
            }
            catch (e: Exception) {
                // Any other failure shows only an unexpected message built from the exception's
                // toString. The field errors stay cleared from before the save.
                state.postValue(WallWizardState.NORMAL)
                unexpectedErrorMessage.postValue("Unexpected Exception: $e")
            }
        }.start()
    }
    /* lateinits. */
    private lateinit var buildWall: BuildWall
    /**
     * Both lateinit properties are assigned only by the first init call, and reading either one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var stringResources: HashMap<String, String>
}

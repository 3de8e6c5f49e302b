/*
 * One fragment serves the layout, product size, adjustable, angle and hold-set steps, chosen by
 * the screen argument; any screen not named in the when branches is handled as hold sets. It turns
 * (id, label) pairs into buttons inside a RadioGroup, writes each check to the view model, and
 * re-evaluates Next after every change. On the adjustable step id 1 means adjustable and 0 means
 * fixed. On the angle step the id is the angle itself.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.viewmodel.WallWizardScreen

/**
 * The wizard's choice steps: layout, product size, adjustable, angle (one choice each) and hold sets
 * (several), read from the local catalogue. Next is enabled once a shown choice is made.
 */
class WallWizardChoicesFragment : WallWizardStepFragment() {
    private val screen: WallWizardScreen
        get() = requireArguments().getSerializable("screen") as WallWizardScreen

    /**
     * Set in onCreateView. choose and updateNextEnabled read it, so neither may run before the
     * view is built.
     */
    private lateinit var options: List<Pair<Int, String>>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_wall_wizard_choices, container, false)
        view.findViewById<TextView>(R.id.prompt).setText(when (screen) {
            WallWizardScreen.LAYOUT -> R.string.wall_wizard_choose_layout
            WallWizardScreen.PRODUCT_SIZE -> R.string.wall_wizard_choose_size
            WallWizardScreen.ADJUSTABLE -> R.string.wall_wizard_choose_adjustable
            WallWizardScreen.ANGLE -> R.string.wall_wizard_choose_angle
            else -> R.string.wall_wizard_choose_hold_sets
        })
        val choices: RadioGroup = view.findViewById(R.id.choices)
        options = readOptions()
        for ((id, label) in options) {
            // A RadioGroup keeps only its RadioButton children exclusive, so the hold-set
            // checkboxes can be checked together.
            val button = if (screen == WallWizardScreen.HOLD_SET) CheckBox(context) else RadioButton(context)
            // The group unchecks only buttons with an id when another is checked.
            button.id = View.generateViewId()
            button.text = label
            // Set before the listener is attached, so restoring a saved check does not call
            // choose.
            button.isChecked = isChosen(id)
            // On single-choice steps, a button the group unchecks also reports here with checked
            // false, which choose ignores.
            button.setOnCheckedChangeListener { _, checked -> choose(id, checked) }
            choices.addView(button)
        }
        updateNextEnabled()
        return view
    }

    private fun readOptions(): List<Pair<Int, String>> {
        // When no product has been chosen, 0 is passed to the size and angle reads.
        val productId = viewModel.getProductId() ?: 0
        return when (screen) {
            WallWizardScreen.LAYOUT -> AllServices.readListedLayouts().map { it.id to it.name }
            WallWizardScreen.PRODUCT_SIZE -> AllServices.readListedProductSizes(productId)
                .map { it.id to "${it.name}: ${it.description}" }
            WallWizardScreen.ADJUSTABLE -> listOf(1 to getString(R.string.wall_wizard_adjustable),
                0 to getString(R.string.wall_wizard_fixed))
            // An angle of 40 becomes id 40 with the label "40°".
            WallWizardScreen.ANGLE -> AllServices.readAngles(productId).map { it to "$it°" }
            else -> AllServices.readListedHoldSets(viewModel.getProductSizeId() ?: 0, viewModel.getLayoutId() ?: 0)
                .map { it.id to it.name }
        }
    }

    private fun isChosen(id: Int): Boolean {
        return when (screen) {
            WallWizardScreen.LAYOUT -> viewModel.getLayoutId() == id
            WallWizardScreen.PRODUCT_SIZE -> viewModel.getProductSizeId() == id
            // When the view model says adjustable, id 1 reads as chosen and id 0 does not.
            WallWizardScreen.ADJUSTABLE -> viewModel.getIsAdjustable() == (id == 1)
            WallWizardScreen.ANGLE -> viewModel.getAngle() == id
            else -> id in viewModel.getHoldSetIds()
        }
    }

    private fun choose(id: Int, checked: Boolean) {
        // Read before the change, so a hold-set check adds to the current ids and an uncheck
        // removes from them.
        val holdSetIds = viewModel.getHoldSetIds()
        when (screen) {
            // The !! throws if the layout cannot be read. The layout's product id is stored too,
            // and the size and angle steps read it.
            WallWizardScreen.LAYOUT -> if (checked) viewModel.setLayoutId(id, AllServices.readLayout(id)!!.productId)
            WallWizardScreen.PRODUCT_SIZE -> if (checked) viewModel.setProductSizeId(id)
            WallWizardScreen.ADJUSTABLE -> if (checked) viewModel.setIsAdjustable(id == 1)
            WallWizardScreen.ANGLE -> if (checked) viewModel.setAngle(id)
            else -> viewModel.setHoldSetIds(if (checked) holdSetIds + id else holdSetIds - id)
        }
        updateNextEnabled()
    }

    private fun updateNextEnabled() {
        // Next is enabled when any listed option reads as chosen. With no options, Next stays
        // disabled.
        viewModel.setNextEnabled(options.any { isChosen(it.first) })
    }

    companion object {
        fun newInstance(screen: WallWizardScreen): Fragment {
            val args = Bundle()
            args.putSerializable("screen", screen)
            val fragment = WallWizardChoicesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

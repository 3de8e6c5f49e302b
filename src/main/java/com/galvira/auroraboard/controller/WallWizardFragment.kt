/*
 * Hosts the current step as a child fragment in step_container and wires the Previous and Next
 * buttons to StdWallWizardViewModel. The view model's LiveData set each button's enabled state and
 * choose which step shows. Each step is tagged with its screen name, so redrawing the same step
 * keeps the child already in place.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.bizop.BuildWall
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.viewmodel.StdWallWizardViewModel
import com.galvira.auroraboard.viewmodel.WallWizardScreen

/**
 * The wall wizard: shows the view model's current step with Previous and Next buttons.
 */
class WallWizardFragment : Fragment() {
    /**
     * Scoped to this fragment, so the same view model outlives configuration changes for as long
     * as the fragment does.
     */
    private val viewModel: StdWallWizardViewModel by lazy {
        ViewModelProvider(this).get(StdWallWizardViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on each onCreate. The wall uuid is null when there are no arguments or no
        // "wallUUID" entry.
        viewModel.init(arguments?.getString("wallUUID"), BuildWall(), AllServices.getStringResources())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_wall_wizard, container, false)
        val previousButton: Button = view.findViewById(R.id.previous_button)
        val nextButton: Button = view.findViewById(R.id.next_button)
        previousButton.setOnClickListener { viewModel.previous() }
        nextButton.setOnClickListener { viewModel.next() }
        // Bound to viewLifecycleOwner, so the observers end with the view and a new view does not
        // stack duplicates.
        viewModel.observePreviousEnabled(viewLifecycleOwner, Observer { previousButton.isEnabled = it })
        viewModel.observeNextEnabled(viewLifecycleOwner, Observer { nextButton.isEnabled = it })
        // LiveData hands its current value to a new observer, so a rebuilt view shows the current
        // step at once if one is set.
        viewModel.observePagerCurrent(viewLifecycleOwner, Observer { showScreen(it) })
        return view
    }

    private fun showScreen(screen: WallWizardScreen) {
        Log.d("<AuroraBoard>", "<WallWizardFragment><showScreen> $screen")
        // The step already showing (a recreated view) is kept with what it holds.
        if (childFragmentManager.findFragmentById(R.id.step_container)?.tag == screen.name) {
            return
        }
        // The name step has its own fragment. Every other screen goes to the choices fragment.
        val fragment = when (screen) {
            WallWizardScreen.NAME -> WallWizardNameFragment.newInstance()
            else -> WallWizardChoicesFragment.newInstance(screen)
        }
        // replace removes the previous step. commit is applied later, not at once.
        childFragmentManager.beginTransaction().replace(R.id.step_container, fragment, screen.name).commit()
    }

    /**
     * Goes back one step; false on the first step.
     */
    fun previous(): Boolean {
        return viewModel.previous()
    }

    companion object {
        fun newInstance(wallUUID: String? /* null to create a new wall */): Fragment {
            val args = Bundle()
            args.putString("wallUUID", wallUUID)
            val fragment = WallWizardFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

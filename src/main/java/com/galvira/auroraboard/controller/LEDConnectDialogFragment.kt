/*
 * Offers a board to connect to and connects it through the bluetooth service. newInstance stores
 * the wall's layout and product size ids as plain ints in the arguments, and onCreateDialog
 * rebuilds the WallMatchBits from them, so the dialog needs those arguments to open.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.galvira.auroraboard.R
import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.service.ClimbsServices

/**
 * Offers the boards in reach (here the simulated board built for the wall) and connects the one
 * picked; the target fragment then gets RESULT_OK with an empty intent.
 */
class LEDConnectDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // requireArguments throws when the fragment was made without arguments; the two ints are
        // read back under the same keys newInstance wrote.
        val wallMatchBits = WallMatchBits(args.getInt(ARG_LAYOUT_ID), args.getInt(ARG_PRODUCT_SIZE_ID))
        val name = getString(R.string.simulated_board)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.connect_to_board)
            .setItems(arrayOf(name)) { _, _ ->
                Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment> Will connect to $name.")
                ClimbsServices.bluetoothService.connect(LEDWall(name, wallMatchBits))
                // Connect is called before the result is sent, so the target fragment hears
                // RESULT_OK only after the connection was requested; with no target fragment
                // nothing is reported.
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            .setNegativeButton(R.string.Cancel, null)
            .create()
    }

    companion object {
        private const val ARG_LAYOUT_ID = "layoutId"
        private const val ARG_PRODUCT_SIZE_ID = "productSizeId"

        fun newInstance(wallMatchBits: WallMatchBits): LEDConnectDialogFragment {
            val fragment = LEDConnectDialogFragment()
            val args = Bundle()
            args.putInt(ARG_LAYOUT_ID, wallMatchBits.layoutId)
            args.putInt(ARG_PRODUCT_SIZE_ID, wallMatchBits.productSizeId)
            fragment.arguments = args
            return fragment
        }
    }
}

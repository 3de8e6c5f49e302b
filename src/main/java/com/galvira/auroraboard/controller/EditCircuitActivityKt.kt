@file:JvmName("EditCircuitActivityKt")

package com.galvira.auroraboard.controller

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space

internal const val EXTRA_TITLE_RES = "com.galvira.decoyboard.titleRes"
internal const val EXTRA_CIRCUIT = "com.galvira.decoyboard.label"

/**
 * These are hex colours without '#'. They pass through mapCircuitColorToDisplayColor and get the
 * prefix before parsing.
 */
internal val stdColors =
	listOf("808080", "FF0000", "FF8000", "00CC00", "0000FF", "8000FF", "FF00FF")

/**
 * A zero width with weight 1 makes every spacer take an equal share of the leftover row width.
 */
internal fun flexibleHorizontalSpace(context: Context): Space =
	Space(context).apply {
		this.layoutParams =
			LinearLayout.LayoutParams(
				0,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				1.0F
			)
	}

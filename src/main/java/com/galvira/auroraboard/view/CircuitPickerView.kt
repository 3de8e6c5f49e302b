package com.galvira.auroraboard.view

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/**
 * The list a picker screen fills with its own layout manager and adapter.
 */
class CircuitPickerView(context: Context) : RecyclerView(context)

/*
 * Supplies a section heading's text, resolved against an Android Context.
 */
package com.galvira.auroraboard.controller

import android.content.Context

interface SectionTitle {
    fun getText(context: Context): String
}

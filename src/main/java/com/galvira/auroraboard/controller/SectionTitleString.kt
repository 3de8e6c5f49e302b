/*
 * Gives a section title whose text is a fixed string, ignoring the context.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.model.ProfileItem

class SectionTitleString(private val text: String) : SectionTitle, ProfileItem {
    override fun getText(context: Context): String = text
}

/*
 * Gives a section title whose text is read from a string resource id.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.model.ProfileItem

class SectionTitleID(private val id: Int) : SectionTitle, ProfileItem {
    override fun getText(context: Context): String = context.getString(id)
}

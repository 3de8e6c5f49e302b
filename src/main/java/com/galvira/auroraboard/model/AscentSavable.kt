/*
 * isSavable is true only when both quality and difficulty are non-null.
 */
package com.galvira.auroraboard.model

interface AscentSavable {
    val quality: Int?
    val difficulty: Int?

    fun isSavable() : Boolean = quality != null &&  difficulty != null
}

// TEMP-STUB(issue 10)
package com.galvira.auroraboard.viewmodel

class MirrorStuff {
    val mirrored: Boolean = false
    fun toggleMirrored() {}
}

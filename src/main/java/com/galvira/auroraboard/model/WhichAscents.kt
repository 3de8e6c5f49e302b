package com.galvira.auroraboard.model

/**
 * Which of the user's ascents of a climb exist at one angle: none, only unmirrored (REGULAR),
 * only mirrored, or both.
 */
enum class WhichAscents {
    NONE, REGULAR, MIRROR, BOTH
}

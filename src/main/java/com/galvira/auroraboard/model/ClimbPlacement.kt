package com.galvira.auroraboard.model

import java.io.Serializable

/**
 * One hold of one frame of a climb, with the role it plays there.
 */
class ClimbPlacement(val placementId: Int, val roleId: Int, val frame: Int) : Serializable

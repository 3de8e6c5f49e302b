/*
 * Ties a hole to a layout and set, with a default role id.
 */
package com.galvira.auroraboard.model

class Placement(val id: Int, val layoutId: Int, val holeId: Int, val setId: Int, val defaultPlacementRoleId: Int)

/*
 * A board position in x and y; mirroredHoleId is null when the sync row has none.
 */
package com.galvira.auroraboard.model

class Hole(val id: Int, val productId: Int, val x: Int, val y: Int, val mirroredHoleId: Int?, val mirrorGroup: Int)

/*
 * Links a hole to an LED position on one product size.
 */
package com.galvira.auroraboard.model

class Led(val id: Int, val productSizeId: Int, val holeId: Int, val position: Int)

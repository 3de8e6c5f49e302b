/*
 * One angle for a product, with a flag for whether it is listed.
 */
package com.galvira.auroraboard.model

class ProductAngle(val productId: Int, val angle: Int, val isListed: Boolean)

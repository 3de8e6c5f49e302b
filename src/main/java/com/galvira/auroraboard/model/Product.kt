package com.galvira.auroraboard.model

/**
 * minCountInFrame and maxCountInFrame bound the number of holds in one frame of a climb.
 */
class Product(val id: Int, val name: String, val minCountInFrame: Int, val maxCountInFrame: Int, val isListed: Boolean)

package com.galvira.auroraboard.model

/**
 * A row of product_sizes_layouts_sets: the image of one hold set on one product size and layout.
 */
class ProductSizeLayoutHoldSet(
    val id: Int,
    val productSizeId: Int,
    val layoutId: Int,
    val setId: Int,
    val imageFilename: String,
    val isListed: Boolean
)

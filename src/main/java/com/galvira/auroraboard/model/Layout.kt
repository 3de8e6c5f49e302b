/*
 * Per-product layout with mirror and listing flags, built by layoutFromJSONData.
 */
package com.galvira.auroraboard.model

class Layout(val id: Int, val productId: Int, val name: String, val isMirrored: Boolean, val isListed: Boolean)

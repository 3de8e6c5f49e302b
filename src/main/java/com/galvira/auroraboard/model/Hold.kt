/*
 * Named record keyed by id, with product and shape ids; built by holdFromJSONData.
 */
package com.galvira.auroraboard.model

class Hold(val id: Int, val productId: Int, val shapeId: Int, val name: String)

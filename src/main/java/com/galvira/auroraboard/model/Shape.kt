/*
 * Id and name pair, built from sync rows by shapeFromJSONData.
 */
package com.galvira.auroraboard.model

class Shape(val id: Int, val name: String)

/*
 * permissions is null when the row has no permissions array, not an empty list.
 */
package com.galvira.auroraboard.model

class User(val id: Int, val username: String, val permissions: List<String>?)

/*
 * A username with a count of climbs; it carries no user id.
 */
package com.galvira.auroraboard.model

class Setter(val username: String, val countOfClimbs: Int)

/*
 * A profile screen row holding only a count, Serializable like ProfileCircuit.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class ProfileLogbook(val count: Int) : ProfileItem, Serializable

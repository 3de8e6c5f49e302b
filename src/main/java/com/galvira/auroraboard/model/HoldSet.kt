package com.galvira.auroraboard.model

/**
 * A row of sets; hsm is the set's bit in hold-set masks.
 */
class HoldSet(val id: Int, val name: String, val hsm: Int)

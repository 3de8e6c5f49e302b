/*
 * The two climb kinds; declaration order makes Boulder ordinal 0 and Route 1.
 */
package com.galvira.auroraboard.model

enum class ClimbType {
    Boulder, Route
}

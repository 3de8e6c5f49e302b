/*
 * Lists the kinds of validation failure the server can report for one field.
 */
package com.galvira.auroraboard.model

enum class ServerValidationError {
    REQUIRED,
    TOO_LONG,
    TOO_LARGE,
    OUT_OF_RANGE,
    INVALID,
    UNKNOWN
}

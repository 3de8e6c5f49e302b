/*
 * Pairs a serial number with a name; kitFromJSONData builds it from sync rows.
 */
package com.galvira.auroraboard.model

class Kit(val serialNumber: String, val name: String)

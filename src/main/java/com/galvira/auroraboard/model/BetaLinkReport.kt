/*
 * An immutable holder for a user id, a link and a message.
 */
package com.galvira.auroraboard.model

class BetaLinkReport(val userId: Int, val link: String, val message: String)

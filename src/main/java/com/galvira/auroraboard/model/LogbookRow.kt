/*
 * Marker interface with no members, implemented here by LogbookListing.
 */
package com.galvira.auroraboard.model

interface LogbookRow

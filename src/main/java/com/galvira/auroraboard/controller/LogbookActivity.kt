package com.galvira.auroraboard.controller

/**
 * These are view types for the logbook list, and each must stay distinct.
 */
private const val HOLDER_HEADER = 0
private const val HOLDER_SESSION_SUMMARY = 1
private const val HOLDER_ASCENT = 2
private const val HOLDER_BID = 3
private const val HOLDER_FOOTER = 4
private const val MENU_EDIT = 1
private const val MENU_DELETE = 2
/**
 * Request codes tell results apart, so they must not collide.
 */
private const val REQUEST_EDIT_ASCENT = 1
private const val REQUEST_DELIST_ASCENT = 2
private const val REQUEST_EDIT_BID = 3
private const val REQUEST_DELIST_BID = 4

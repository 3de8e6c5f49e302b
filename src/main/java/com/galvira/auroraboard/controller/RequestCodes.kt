package com.galvira.auroraboard.controller

/**
 * Request codes of the screens started for a result (climb screen, logging, walls, search), one value
 * each so that a result is never taken for another.
 */
internal const val REQUEST_RECONFIGURE_WALL = 10
internal const val REQUEST_ENABLE_BLUETOOTH = 11
internal const val REQUEST_LED_CONNECT = 12
internal const val REQUEST_PUBLISH_CLIMB = 13
internal const val REQUEST_ANGLE = 14
internal const val REQUEST_CREATE_ASCENT = 15
internal const val REQUEST_CREATE_BID = 16
internal const val REQUEST_CIRCUIT_CLIMB = 17
internal const val REQUEST_DELIST_CLIMB = 18
internal const val REQUEST_SET_CLIMB = 19
internal const val REQUEST_BID_COUNT = 20
internal const val REQUEST_DATE = 21
internal const val REQUEST_TIME = 22
internal const val REQUEST_DIFFICULTY = 23
internal const val REQUEST_CREATE_WALL = 24
internal const val REQUEST_EDIT_WALL = 25
internal const val REQUEST_MIN_DIFFICULTY = 26
internal const val REQUEST_MAX_DIFFICULTY = 27
internal const val REQUEST_SETTER_NAME = 28
internal const val REQUEST_SORT = 29
internal const val REQUEST_ANY_OF_CIRCUIT_UUIDS = 30
internal const val REQUEST_ALL_OF_CIRCUIT_UUIDS = 31
internal const val REQUEST_NONE_OF_CIRCUIT_UUIDS = 32
internal const val REQUEST_SEARCH = 33

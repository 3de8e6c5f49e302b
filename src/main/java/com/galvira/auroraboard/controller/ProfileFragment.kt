package com.galvira.auroraboard.controller

/**
 * These are view types for the profile list, and each must stay distinct.
 */
private const val HOLDER_HEADER = 0
private const val HOLDER_LOGBOOK = 1
private const val HOLDER_BETA_LINKS = 2
private const val HOLDER_CIRCUIT = 3
private const val HOLDER_WALL = 4
private const val HOLDER_EXHIBITS = 5
private const val HOLDER_SECTION_TITLE = 6

package com.galvira.auroraboard.model

/**
 * The text served at the news link.
 */
class News(val text: String)

package com.galvira.auroraboard.view

/**
 * How the toolbox shows a position in a climb: as a frame number or as elapsed time.
 */
enum class ToolboxUnits { FRAMES, TIME }

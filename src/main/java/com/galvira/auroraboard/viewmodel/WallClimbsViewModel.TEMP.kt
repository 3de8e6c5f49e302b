// TEMP-STUB(issue 10)
package com.galvira.auroraboard.viewmodel

import com.galvira.auroraboard.model.Wall

class WallClimbsViewModel(val wall: Wall)

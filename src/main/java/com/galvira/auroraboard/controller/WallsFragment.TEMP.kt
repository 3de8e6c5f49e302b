// TEMP-STUB(issue 9)
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment

class WallsFragment : Fragment()

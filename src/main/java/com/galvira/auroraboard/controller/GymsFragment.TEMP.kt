// TEMP-STUB(issue 14)
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment

class GymsFragment : Fragment()

// TEMP-STUB(issue 10)
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment

class SimpleClimbFragment : Fragment()

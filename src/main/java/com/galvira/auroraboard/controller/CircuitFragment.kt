package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment

/**
 * A circuit's climbs (navigation destination, arguments CircuitFragmentArgs).
 */
class CircuitFragment : Fragment()

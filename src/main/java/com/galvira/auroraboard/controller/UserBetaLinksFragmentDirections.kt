/*
 * Offers the single navigation action from the beta-links screen to a climb, with no arguments
 * attached; the class itself cannot be instantiated.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class UserBetaLinksFragmentDirections private constructor() {
  companion object {
    fun userBetaLinksClimbAction(): NavDirections = ActionOnlyNavDirections(R.id.user_beta_links_climb_action)
  }
}

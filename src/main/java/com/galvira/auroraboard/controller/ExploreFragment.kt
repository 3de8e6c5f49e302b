package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.model.ExploreResult
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.remote.ExploreCallbacks
import com.galvira.auroraboard.service.AllServices

/**
 * The explore tab: what AllServices.explore finds with no query (profiles), by username and name.
 */
class ExploreFragment : PlainListFragment() {
    override fun read(context: Context, done: (List<String>?) -> Unit) {
        AllServices.explore(null, null, object : ExploreCallbacks {
            override fun onExploreSuccess(results: List<ExploreResult>) {
                done(results.map { if (it is Profile) listOfNotNull(it.username, it.name).joinToString("\n") else it.toString() })
            }

            override fun onExploreFailure() {
                done(null)
            }
        })
    }
}

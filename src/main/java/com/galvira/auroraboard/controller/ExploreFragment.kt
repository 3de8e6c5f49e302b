/*
 * Supplies PlainListFragment with explore results for a query: each Profile becomes a ProfileRow
 * and every other result its toString text; a failure hands null to done.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.model.ExploreResult
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.remote.ExploreCallbacks
import com.galvira.auroraboard.service.AllServices

/**
 * The explore tab: what AllServices.explore finds for the query field's text (profiles), by
 * username and name.
 */
class ExploreFragment : PlainListFragment() {
    override val hasQuery = true

    override fun read(context: Context, query: String?, done: (List<Any>?) -> Unit) {
        AllServices.explore(query, null, object : ExploreCallbacks {
            override fun onExploreSuccess(results: List<ExploreResult>) {
                // listOfNotNull drops a null name, so such a profile shows only its username line.
                done(results.map { if (it is Profile) ProfileRow(it, listOfNotNull(it.username, it.name).joinToString("\n")) else it.toString() })
            }

            override fun onExploreFailure() {
                done(null)
            }
        })
    }
}

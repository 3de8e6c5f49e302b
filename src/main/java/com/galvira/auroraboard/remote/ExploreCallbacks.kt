package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.ExploreResult

/**
 * Callbacks for CentralServer.explore.
 */
interface ExploreCallbacks {
    /**
     * Callback for CentralServer.explore success.
     *
     * @param results the results of the search
     */
    fun onExploreSuccess(results: List<ExploreResult>)

    /**
     * Callback for CentralServer.explore failure.
     */
    fun onExploreFailure()
}

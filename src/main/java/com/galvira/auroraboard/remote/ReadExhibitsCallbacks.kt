package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.model.ExhibitsFilter

/**
 * Callbacks for CentralServer.readExhibits.
 */
interface ReadExhibitsCallbacks {
    /**
     * Callback for CentralServer.readExhibits success.
     *
     * @param exhibits the list of exhibits returned from the read query
     * @param parameters the parameters used to generate the read query
     */
    fun onReadExhibitsSuccess(exhibits: List<Exhibit>, parameters: ExhibitsFilter)

    /**
     * Callback for CentralServer.readExhibits failure.
     *
     * @param parameters the parameters used to generate the read query
     */
    fun onReadExhibitsFailure(parameters: ExhibitsFilter)
}

package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.FeedEvent
import com.galvira.auroraboard.model.NotificationsFilter

/**
 * Callbacks for CentralServer.readNotifications.
 */
interface ReadNotificationsCallbacks {
    /**
     * Callback for CentralServer.readNotifications success.
     *
     * @param events the notifications returned from the read query
     * @param parameters the parameters used to generate the read query
     */
    fun onReadNotificationsSuccess(events: List<FeedEvent>, parameters: NotificationsFilter)

    /**
     * Callback for CentralServer.readNotifications failure.
     *
     * @param parameters the parameters used to generate the read query
     */
    fun onReadNotificationsFailure(parameters: NotificationsFilter)
}

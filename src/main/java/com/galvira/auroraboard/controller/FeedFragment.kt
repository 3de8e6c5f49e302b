/*
 * Supplies PlainListFragment with notification rows built from one readFeedEvents call with a
 * default filter; a failure hands null to done.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.FeedEvent
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.remote.ReadNotificationsCallbacks
import com.galvira.auroraboard.service.AllServices

/**
 * The notifications tab: the first page of AllServices.readFeedEvents (a profile is a follower, and a tap
 * opens it).
 */
class FeedFragment : PlainListFragment() {
    override fun read(context: Context, query: String?, done: (List<Any>?) -> Unit) {
        // The format string is read up front from the passed context, since the callback can run
        // later.
        val followFormat = context.getString(R.string.feed_follow)
        AllServices.readFeedEvents(NotificationsFilter(), object : ReadNotificationsCallbacks {
            override fun onReadNotificationsSuccess(events: List<FeedEvent>, parameters: NotificationsFilter) {
                done(events.map {
                    // A Profile row is the follow text with the username filled in, then createdAt
                    // on a second line; other events use their toString before the same date line.
                    if (it is Profile) ProfileRow(it, String.format(followFormat, it.username) + "\n" + it.createdAt)
                    else it.toString() + "\n" + it.createdAt
                })
            }

            override fun onReadNotificationsFailure(parameters: NotificationsFilter) {
                done(null)
            }
        })
    }
}

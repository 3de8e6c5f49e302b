package com.galvira.auroraboard.model

/**
 * Anything shown in the notifications feed, ordered by createdAt.
 */
interface FeedEvent {
    val createdAt: String?
}

/*
 * Groups logbook items under one leading item and exposes that item's fields, with bids appended
 * in call order.
 */
package com.galvira.auroraboard.model

class LogbookListing(
    val item: LogbookItem,
) : LogbookRow {
    /**
     * Starts with item at index 0 and is only ever added to, so it is never empty.
     */
    private val _items: MutableList<LogbookItem> = mutableListOf(item)

    /**
     * Returns the same backing list, so later appends show through it.
     */
    val items: List<LogbookItem> get() = _items

    fun append(bid: Bid) {
        _items.add(bid)
    }

    val uuid: String get() = item.uuid
    val userID: Int get() = item.userID
    val climbUUID: String get() = item.climbUUID
    val angle: Int get() = item.angle
    val isMirror: Boolean get() = item.isMirror
    val bidCount: Int get() = item.bidCount
    val comment: String get() = item.comment
    val climbedAt: String get() = item.climbedAt
    val climbedOn: String get() = item.climbedOn
}

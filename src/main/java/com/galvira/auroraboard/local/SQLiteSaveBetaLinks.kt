/*
 * Upserts a list of BetaLink objects into beta_links inside one transaction, reusing a single
 * compiled INSERT OR REPLACE statement; a failed insert throws and rolls back the whole list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.BetaLink

fun sqliteSaveBetaLinks(sqliteDatabase: SQLiteDatabase, betaLinks: List<BetaLink>) {
    // An empty list returns without compiling a statement.
    if (betaLinks.size < 1) return
    val betaLinksQueryString = "INSERT OR REPLACE INTO beta_links (climb_uuid, link, foreign_username, angle, thumbnail, is_listed, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)"
    val insertBetaLinks = sqliteDatabase.compileStatement(betaLinksQueryString)

    sqliteDatabase.beginTransaction()
    try {
        for (betaLink in betaLinks) {
            insertBetaLinks.clearBindings()
            insertBetaLinks.bindString(1, betaLink.climbUUID)
            insertBetaLinks.bindString(2, betaLink.link)
            // foreign_username, angle and thumbnail are optional and are bound as SQL NULL when
            // absent; is_listed is stored as "1" or "0".
            if (betaLink.foreignUsername == null) {
                insertBetaLinks.bindNull(3)
            } else {
                insertBetaLinks.bindString(3, betaLink.foreignUsername)
            }
            if (betaLink.angle == null) {
                insertBetaLinks.bindNull(4)
            } else {
                insertBetaLinks.bindString(4, betaLink.angle.toString())
            }
            if (betaLink.thumbnail == null) {
                insertBetaLinks.bindNull(5)
            } else {
                insertBetaLinks.bindString(5, betaLink.thumbnail)
            }
            insertBetaLinks.bindString(6, if (betaLink.isListed) "1" else "0")
            insertBetaLinks.bindString(7, betaLink.createdAt)
            val rowID = insertBetaLinks.executeInsert()
            // Throwing here skips setTransactionSuccessful, so endTransaction discards every row
            // inserted so far.
            if (rowID == -1L) throw RuntimeException("SQLiteSaveBetaLink: Could not save beta link.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertBetaLinks.close()
}

package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Tag

/**
 * A tag taken back (isListed false) is kept with is_listed "0", like beta links, so it replaces
 * the listed row.
 */
fun sqliteSaveTags(sqliteDatabase: SQLiteDatabase, tags: List<Tag>) {
    if (tags.size < 1) return
    val insertTags = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO tags (entity_uuid, user_id, name, is_listed) VALUES (?, ?, ?, ?)")

    // One transaction: a failed insert throws and rolls back the whole list.
    sqliteDatabase.beginTransaction()
    try {
        for (tag in tags) {
            insertTags.clearBindings()
            insertTags.bindString(1, tag.entityUUID)
            insertTags.bindString(2, tag.userId.toString())
            insertTags.bindString(3, tag.name)
            insertTags.bindString(4, if (tag.isListed) "1" else "0")
            if (insertTags.executeInsert() == -1L) throw RuntimeException("sqliteSaveTags: Could not save tag.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    insertTags.close()
}

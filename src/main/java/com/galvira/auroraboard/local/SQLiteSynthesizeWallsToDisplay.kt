package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall

import java.util.UUID

/**
 * Unsaved walls that can show the climb: one per listed product size of the climb's product, set
 * on the climb's layout with every hold set listed there, kept when sqliteCanWallDisplayClimb
 * accepts it. The uuid is derived from user, layout and product size, so the same wall is
 * synthesized again under the same uuid. Adjustable, at the product's lowest angle.
 */
fun sqliteSynthesizeWallsToDisplay(sqliteDatabase: SQLiteDatabase, climb: Climb, userId: Int): List<Wall> {
    val layout = sqliteReadLayout(sqliteDatabase, climb.layoutId) ?: return emptyList()
    val product = sqliteReadProduct(sqliteDatabase, layout.productId) ?: return emptyList()
    val angle = sqliteReadAngles(sqliteDatabase, product.id).firstOrNull() ?: 0

    return sqliteReadListedProductSizes(sqliteDatabase, product.id).map { productSize ->
        val holdSetIds = sqliteReadListedHoldSets(sqliteDatabase, productSize.id, layout.id).map { it.id }.toSet()
        Wall(
            uuid = UUID.nameUUIDFromBytes("$userId/${layout.id}/${productSize.id}".toByteArray()).toString().replace("-", ""),
            userId = userId,
            name = "${product.name} ${productSize.name}",
            productId = product.id,
            isAdjustable = true,
            angle = angle,
            layoutId = layout.id,
            productSizeId = productSize.id,
            hsm = sqliteReadHSM(sqliteDatabase, holdSetIds),
            serialNumber = null,
            createdAt = null,
            rejectionReasonCode = null,
            holdSetIds = holdSetIds,
        )
    }.filter { sqliteCanWallDisplayClimb(sqliteDatabase, it, climb) }
}

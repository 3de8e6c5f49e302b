package com.galvira.auroraboard.model

import com.galvira.auroraboard.service.AllServices

import java.io.Serializable

class Wall(
    val uuid: String,
    val userId: Int,
    val name: String,
    val productId: Int,
    val isAdjustable: Boolean,
    val angle: Int,
    val layoutId: Int,
    val productSizeId: Int,
    val hsm: Int,
    val serialNumber: String?,
    val createdAt: String?,
    val rejectionReasonCode: Int?,
    val holdSetIds: Set<Int>
): ProfileItem, Serializable {

    /**
     * Builds one "Key: value" line per entry, joined with newlines.
     */
    fun getTechDescription(): String {
        val strings = mutableListOf<Pair<String, String>>()
        strings += Pair("Name", name)

        // Throws NullPointerException if the product, product size or layout isn't found.
        val product = AllServices.readProduct(productId)!!
        strings += Pair("Product", "${product.name} {id: $productId}")

        val productSize = AllServices.readProductSize(productSizeId)!!
        strings += Pair("ProductSize", "${productSize.name} {id: ${productSize.id}}")

        // A locally stored angle takes precedence when present; otherwise the wall's own angle is
        // shown. Both appear in the output.
        var localAngle = AllServices.readLocalAngle(uuid)
        localAngle = if (localAngle != null) localAngle else angle

        strings += Pair("Angle", "${angle}° currently set to ${localAngle}° (${if (isAdjustable) "adjustable" else "non-adjustable"})")

        val layout = AllServices.readLayout(layoutId)!!
        strings += Pair("Layout", "${layout.name} {id: $layoutId}")

        // Hold set names keep the order readHoldSets returns.
        val holdSets = AllServices.readHoldSets(holdSetIds)
        val holds = holdSets.map { it.name }.joinToString(", ")
        strings += Pair("holds", "$holds {hsm: $hsm}")

        return strings.map { it.first + ": " + it.second }.joinToString("\n")
    }

}

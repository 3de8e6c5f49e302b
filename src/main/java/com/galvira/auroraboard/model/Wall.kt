/*
 * Models a user's board wall as a serializable ProfileItem, plus helpers that convert it to and
 * from snake_case JSON and build it from WallDetails. Building from details creates a new uuid and
 * leaves createdAt and rejectionReasonCode null. Reading JSON returns null instead of throwing
 * when a required key is absent. getTechDescription resolves the product, size, layout and
 * hold-set ids through AllServices into readable names.
 */
package com.galvira.auroraboard.model

import com.galvira.auroraboard.service.AllServices

import java.io.Serializable
import java.util.LinkedHashSet
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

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
     * Builds newline-separated "Key: value" lines. The product, size and layout lookups use !!, so
     * an id that AllServices cannot resolve throws a NullPointerException.
     */
    fun getTechDescription(): String {
        val entries = mutableListOf<Pair<String, String>>()
        entries += Pair("Name", name)

        val product = AllServices.readProduct(productId)!!
        entries += Pair("Product", "${product.name} {id: $productId}")

        val productSize = AllServices.readProductSize(productSizeId)!!
        entries += Pair("ProductSize", "${productSize.name} {id: ${productSize.id}}")

        // A locally stored angle for this uuid overrides the saved one for display. For example,
        // angle 40 with local 25 gives "40° currently set to 25° (adjustable)", and with no local
        // value it shows 40 twice.
        var localAngle = AllServices.readLocalAngle(uuid)
        localAngle = if (localAngle != null) localAngle else angle

        entries += Pair("Angle", "${angle}° currently set to ${localAngle}° (${if (isAdjustable) "adjustable" else "non-adjustable"})")

        val layout = AllServices.readLayout(layoutId)!!
        entries += Pair("Layout", "${layout.name} {id: $layoutId}")

        val holdSets = AllServices.readHoldSets(holdSetIds)
        // Names follow the order that readHoldSets returns, joined by ", ", and hsm is appended in
        // braces.
        val holdSetNames = holdSets.map { it.name }.joinToString(", ")
        entries += Pair("holds", "$holdSetNames {hsm: $hsm}")

        return entries.map { it.first + ": " + it.second }.joinToString("\n")
    }

}

/**
 * The uuid is a random UUID with its dashes removed, so it has 32 hex characters. The remaining
 * fields are copied from the details unchanged.
 */
fun createWallFromWallDetails(wallDetails: WallDetails): Wall = Wall(
    uuid = UUID.randomUUID().toString().replace("-", ""),
    userId = wallDetails.userId,
    name = wallDetails.name,
    productId = wallDetails.productId,
    isAdjustable = wallDetails.isAdjustable,
    angle = wallDetails.angle,
    layoutId = wallDetails.layoutId,
    productSizeId = wallDetails.productSizeId,
    hsm = wallDetails.hsm,
    serialNumber = wallDetails.serialNumber,
    createdAt = null,
    rejectionReasonCode = null,
    holdSetIds = wallDetails.holdSetIds
)

/**
 * Requires ten keys, and a missing one yields null. A present key holding the wrong type makes the
 * get call throw a JSONException. The optional fields become null when they are absent or JSON
 * null.
 */
fun wallFromJSONData(data: JSONObject): Wall? {
    if (!data.has("uuid") || !data.has("user_id") || !data.has("name") || !data.has("product_id") ||
        !data.has("is_adjustable") || !data.has("angle") || !data.has("layout_id") ||
        !data.has("product_size_id") || !data.has("hsm") || !data.has("set_ids")) return null

    // LinkedHashSet keeps the array order and drops repeated ids, so [3, 1, 3] becomes {3, 1}.
    val holdSetIds = LinkedHashSet<Int>()
    val setIds = data.getJSONArray("set_ids")
    for (j in 0 until setIds.length()) {
        holdSetIds.add(setIds.getInt(j))
    }

    // has() is checked first so that an absent key and an explicit JSON null both give null.
    val serialNumber = if (data.has("serial_number") && !data.isNull("serial_number"))
        data.getString("serial_number") else null

    return Wall(
        uuid = data.getString("uuid"),
        userId = data.getInt("user_id"),
        name = data.getString("name"),
        productId = data.getInt("product_id"),
        isAdjustable = data.getBoolean("is_adjustable"),
        angle = data.getInt("angle"),
        layoutId = data.getInt("layout_id"),
        productSizeId = data.getInt("product_size_id"),
        hsm = data.getInt("hsm"),
        serialNumber = serialNumber,
        createdAt = if (data.isNull("created_at")) null else data.getString("created_at"),
        rejectionReasonCode = if (data.isNull("rejection_reason_code")) null else data.getInt("rejection_reason_code"),
        holdSetIds = holdSetIds
    )
}

/**
 * Reverses wallFromJSONData. serial_number is omitted when null, but created_at and
 * rejection_reason_code are written as explicit JSON null, and both forms read back as null.
 */
fun jsonDataFromWall(wall: Wall): JSONObject {
    val data = JSONObject()
    data.put("uuid", wall.uuid)
    data.put("user_id", wall.userId)
    data.put("name", wall.name)
    data.put("product_id", wall.productId)
    data.put("is_adjustable", wall.isAdjustable)
    data.put("angle", wall.angle)
    data.put("layout_id", wall.layoutId)
    data.put("product_size_id", wall.productSizeId)
    data.put("hsm", wall.hsm)
    wall.serialNumber?.let { data.put("serial_number", it) }
    data.put("set_ids", JSONArray(wall.holdSetIds))
    data.put("created_at", if (wall.createdAt == null) JSONObject.NULL else wall.createdAt)
    data.put("rejection_reason_code", if (wall.rejectionReasonCode == null) JSONObject.NULL else wall.rejectionReasonCode)
    return data
}

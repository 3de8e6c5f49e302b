/*
 * Each function turns one sync row into its model object, reading the keys in the order of the
 * constructor's parameters. Optional columns are checked with isNull first, so a JSON null or an
 * absent key becomes a Kotlin null instead of an exception. getInt and getBoolean follow
 * org.json's coercion, so "5" or "true" sent as strings are accepted too.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

// Rows of the sync response as the server sends them (keys = the SQLite column names); a missing
// required key throws JSONException.

fun productFromJSONData(data: JSONObject) = Product(data.getInt("id"), data.getString("name"),
    data.getInt("min_count_in_frame"), data.getInt("max_count_in_frame"), data.getBoolean("is_listed"))

/**
 * Edges are read left, right, bottom, top, the order of ProductSize's parameters; swapping two
 * would silently misplace the board bounds.
 */
fun productSizeFromJSONData(data: JSONObject) = ProductSize(data.getInt("id"), data.getInt("product_id"),
    data.getInt("edge_left"), data.getInt("edge_right"), data.getInt("edge_bottom"), data.getInt("edge_top"),
    data.getString("name"), data.getString("description"), data.getString("image_filename"), data.getBoolean("is_listed"))

/**
 * mirrored_hole_id may be null or absent and gives null; mirror_group must be present.
 */
fun holeFromJSONData(data: JSONObject) = Hole(data.getInt("id"), data.getInt("product_id"), data.getInt("x"),
    data.getInt("y"), if (data.isNull("mirrored_hole_id")) null else data.getInt("mirrored_hole_id"),
    data.getInt("mirror_group"))

fun ledFromJSONData(data: JSONObject) = Led(data.getInt("id"), data.getInt("product_size_id"), data.getInt("hole_id"),
    data.getInt("position"))

/**
 * No id column is read; the row is only product_id, angle and is_listed.
 */
fun productAngleFromJSONData(data: JSONObject) = ProductAngle(data.getInt("product_id"), data.getInt("angle"),
    data.getBoolean("is_listed"))

fun layoutFromJSONData(data: JSONObject) = Layout(data.getInt("id"), data.getInt("product_id"), data.getString("name"),
    data.getBoolean("is_mirrored"), data.getBoolean("is_listed"))

fun productSizeLayoutHoldSetFromJSONData(data: JSONObject) = ProductSizeLayoutHoldSet(data.getInt("id"),
    data.getInt("product_size_id"), data.getInt("layout_id"), data.getInt("set_id"), data.getString("image_filename"),
    data.getBoolean("is_listed"))

fun placementFromJSONData(data: JSONObject) = Placement(data.getInt("id"), data.getInt("layout_id"),
    data.getInt("hole_id"), data.getInt("set_id"), data.getInt("default_placement_role_id"))

fun holdFromJSONData(data: JSONObject) = Hold(data.getInt("id"), data.getInt("product_id"), data.getInt("shape_id"),
    data.getString("name"))

fun shapeFromJSONData(data: JSONObject) = Shape(data.getInt("id"), data.getString("name"))

fun holdSetFromJSONData(data: JSONObject) = HoldSet(data.getInt("id"), data.getString("name"), data.getInt("hsm"))

fun placementRoleFromJSONData(data: JSONObject) = PlacementRole(data.getInt("id"), data.getInt("product_id"),
    data.getString("name"), data.getString("led_color"), data.getString("screen_color"), data.getInt("position"))

/**
 * foreign_username, angle and thumbnail are optional; climb_uuid, link, is_listed and created_at
 * must be present.
 */
fun betaLinkFromJSONData(data: JSONObject) = BetaLink(data.getString("climb_uuid"), data.getString("link"),
    if (data.isNull("foreign_username")) null else data.getString("foreign_username"),
    if (data.isNull("angle")) null else data.getInt("angle"),
    if (data.isNull("thumbnail")) null else data.getString("thumbnail"),
    data.getBoolean("is_listed"), data.getString("created_at"))

fun attemptFromJSONData(data: JSONObject) = Attempt(data.getInt("id"), data.getString("name"), data.getInt("position"))

fun kitFromJSONData(data: JSONObject) = Kit(data.getString("serial_number"), data.getString("name"))

/**
 * optJSONArray returns null for a missing or non-array permissions value, so the list is null
 * then; an empty array gives an empty list.
 */
fun userFromJSONData(data: JSONObject): User {
    val permissions = data.optJSONArray("permissions")
    return User(data.getInt("id"), data.getString("username"),
        permissions?.let { (0 until it.length()).map { i -> it.getString(i) } })
}

fun tagFromJSONData(data: JSONObject) = Tag(data.getString("entity_uuid"), data.getInt("user_id"),
    data.getString("name"), data.getBoolean("is_listed"))

/**
 * The row carries no rejection code, so rejectionReasonCode is always null here; created_at may be
 * null.
 */
fun wallExpungementFromJSONData(data: JSONObject) = WallExpungement(data.getString("wall_uuid"),
    if (data.isNull("created_at")) null else data.getString("created_at"), null)

fun wallRejectionFromJSONData(data: JSONObject) = WallRejection(data.getString("wall_uuid"),
    data.getInt("rejection_reason_code"))

/**
 * Reads the same two keys as wallRejectionFromJSONData; only the resulting type differs.
 */
fun wallExpungementRejectionFromJSONData(data: JSONObject) = WallExpungementRejection(data.getString("wall_uuid"),
    data.getInt("rejection_reason_code"))

fun sharedSyncFromJSONData(data: JSONObject) = SharedSync(data.getString("table_name"),
    data.getString("last_synchronized_at"))

/**
 * Like sharedSyncFromJSONData, with the owning user_id read first.
 */
fun userSyncFromJSONData(data: JSONObject) = UserSync(data.getInt("user_id"), data.getString("table_name"),
    data.getString("last_synchronized_at"))

/*
 * JSON helpers that read optional strings and arrays of objects.
 */
package kr.cynetro.sstvpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Null, absent and empty values all yield null.
 */
fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

internal fun <T> JSONObject.objects(key: String, read: (JSONObject) -> T): List<T> =
    list(key) { array, index -> read(array.getJSONObject(index)) }

internal fun <T> JSONObject.list(key: String, read: (JSONArray, Int) -> T): List<T> {
    // An absent or non-array key gives an empty list.
    val array = optJSONArray(key) ?: return emptyList()
    return List(array.length()) { read(array, it) }
}

package kr.cynetro.sstvpn

import org.json.JSONObject

internal fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    pairs.forEach { (key, value) -> put(key, value) }
}

package com.elnono.rapidoreachsdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts a JSON object to a map; nested objects and arrays are converted too, JSON null is null.
 */
internal fun toMap(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { fromJson(json.opt(it)) }

private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> toMap(value)
    is JSONArray -> (0 until value.length()).map { fromJson(value.opt(it)) }
    JSONObject.NULL -> null
    else -> value
}

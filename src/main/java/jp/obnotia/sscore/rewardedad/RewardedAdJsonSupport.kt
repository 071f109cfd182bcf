package jp.obnotia.sscore.rewardedad

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The object as plain values: its objects as maps, its arrays as lists, JSON null as null. */
fun jsonObjectToMap(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { plain(json.get(it)) }

/** The JSON text's object as a map, or null when the text holds no object. */
fun parseJsonStringToMap(text: String): Map<String, Any?>? =
    try {
        jsonObjectToMap(JSONObject(text))
    } catch (e: JSONException) {
        null
    }

private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> jsonObjectToMap(value)
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    else -> value
}

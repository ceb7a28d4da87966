// Stand-in for the maker's common library, which can't be had here: a small working replacement
// that hands the JSON parsing on to Gson.
package com.macrofocus.common.json

class JsonArray internal constructor(private val json: com.google.gson.JsonArray) : JsonValue(json) {
    fun length(): Int = json.size()

    /** The element as a plain value: null, Boolean, Double, String, JsonObject or JsonArray. */
    fun get(index: Int): Any? {
        val value = wrap(json.get(index))
        return when (value.type) {
            JsonType.NULL -> null
            JsonType.BOOLEAN -> value.asBoolean()
            JsonType.NUMBER -> value.asNumber()
            JsonType.STRING -> value.asString()
            else -> value
        }
    }

    fun getObject(index: Int): JsonObject? = typed(json.get(index))

    fun getArray(index: Int): JsonArray? = typed(json.get(index))

    fun getNumber(index: Int): Double = wrap(json.get(index)).asNumber()
}

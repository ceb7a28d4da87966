// Stand-in for the maker's common library, which can't be had here: a small working replacement
// that hands the JSON parsing on to Gson.
package com.macrofocus.common.json

class JsonObject internal constructor(private val json: com.google.gson.JsonObject) : JsonValue(json) {
    /** The keys in document order. */
    fun keys(): Set<String> = json.keySet()

    fun hasKey(key: String): Boolean = json.has(key)

    /** The value of the key; an absent key gives a JSON null. */
    fun get(key: String): JsonValue = wrap(json.get(key))

    fun getObject(key: String): JsonObject? = typed(json.get(key))

    fun getArray(key: String): JsonArray? = typed(json.get(key))

    fun getString(key: String): String = get(key).asString()
}

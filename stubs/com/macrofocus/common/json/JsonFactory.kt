// Stand-in for the maker's common library, which can't be had here: a small working replacement
// that hands the JSON parsing on to Gson.
package com.macrofocus.common.json

import com.google.gson.JsonParseException
import com.google.gson.JsonParser

object JsonFactory {
    /**
     * Parses JSON text: an object gives a [JsonObject], an array a [JsonArray].
     */
    fun parse(json: String): JsonValue {
        return try {
            JsonValue.wrap(JsonParser.parseString(json))
        } catch (e: JsonParseException) {
            throw JsonException(e.message, e)
        }
    }
}

// Stand-in for the maker's common library, which can't be had here: a small working replacement
// that hands the JSON parsing on to Gson.
package com.macrofocus.common.json

import com.google.gson.JsonElement

/**
 * One JSON value. Each as...() throws a [JsonException] when the value is of another type.
 */
open class JsonValue internal constructor(private val element: JsonElement) {
    val type: JsonType
        get() = when {
            element.isJsonNull -> JsonType.NULL
            element.isJsonObject -> JsonType.OBJECT
            element.isJsonArray -> JsonType.ARRAY
            element.asJsonPrimitive.isBoolean -> JsonType.BOOLEAN
            element.asJsonPrimitive.isNumber -> JsonType.NUMBER
            else -> JsonType.STRING
        }

    fun asBoolean(): Boolean = expect(JsonType.BOOLEAN) { element.asBoolean }

    fun asNumber(): Double = expect(JsonType.NUMBER) { element.asDouble }

    fun asString(): String = expect(JsonType.STRING) { element.asString }

    fun asJsonArray(): JsonArray? = expect(JsonType.ARRAY) { this as JsonArray }

    private fun <T> expect(expected: JsonType, value: () -> T): T {
        if (type != expected) throw JsonException("not $expected: $element")
        return value()
    }

    /** Returns the JSON text of the value. */
    override fun toString(): String = element.toString()

    /** Two values are equal when their JSON is. */
    override fun equals(other: Any?): Boolean = other is JsonValue && other.element == element

    override fun hashCode(): Int = element.hashCode()

    internal companion object {
        fun wrap(element: JsonElement?): JsonValue = when {
            element == null -> JsonValue(com.google.gson.JsonNull.INSTANCE)
            element.isJsonObject -> JsonObject(element.asJsonObject)
            element.isJsonArray -> JsonArray(element.asJsonArray)
            else -> JsonValue(element)
        }

        /** Returns null for an absent or JSON null value, and throws when it is not a T. */
        inline fun <reified T : JsonValue> typed(element: JsonElement?): T? {
            val value = wrap(element)
            return if (value.type == JsonType.NULL) null else value as? T ?: throw JsonException("not ${T::class.simpleName}: $value")
        }
    }
}

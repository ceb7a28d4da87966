package org.dralavio.exporter

object JSONDataFrameWriter {
    /**
     * Escapes text for the inside of a JSON string literal, e.g. a"b becomes a\"b.
     */
    fun quote(text: String): String {
        val builder = StringBuilder(text.length)
        for (c in text) {
            when {
                c == '"' || c == '\\' -> builder.append('\\').append(c)
                c == '\n' -> builder.append("\\n")
                c == '\r' -> builder.append("\\r")
                c == '\t' -> builder.append("\\t")
                c < ' ' -> builder.append(String.format("\\u%04x", c.code))
                else -> builder.append(c)
            }
        }
        return builder.toString()
    }
}

// Stand-in for the maker's common library, which can't be had here: a small working replacement
// that hands the JSON parsing on to Gson.
package com.macrofocus.common.json

class JsonException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

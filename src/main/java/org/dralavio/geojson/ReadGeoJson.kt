/*
 * Builds a GeoJSONDataFrame from a JSON string, or from all remaining text of a kotlinx-io Source.
 */
package org.dralavio.geojson

import kotlinx.io.Source
import kotlinx.io.readString
import org.dralavio.dataframe.DataFrame

fun DataFrame.Companion.readGeoJson(json: String): GeoJSONDataFrame {
    return GeoJSONDataFrame(json)
}

fun DataFrame.Companion.readGeoJson(source: Source): GeoJSONDataFrame {
    return GeoJSONDataFrame(source.readString())
}

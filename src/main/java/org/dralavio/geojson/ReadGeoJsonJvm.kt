package org.dralavio.geojson

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import org.dralavio.dataframe.DataFrame

/**
 * Reads a GeoJSON File into a spatial [DataFrame].
 *
 * @param file file
 * @return GeoJSON DataFrame
 */
fun DataFrame.Companion.readGeoJson(file: File): GeoJSONDataFrame {
    // The file stream is closed even if parsing throws.
    return FileInputStream(file).use {
        readGeoJson(it)
    }
}

/**
 * Reads a GeoJSON InputStream into a spatial [DataFrame].
 *
 * @param inputStream input stream
 * @return GeoJSON DataFrame
 */
fun DataFrame.Companion.readGeoJson(inputStream: InputStream): GeoJSONDataFrame {
    // Reads the whole stream into memory as UTF-8 text before parsing it.
    return GeoJSONDataFrame(inputStream.reader().buffered().readText())
}

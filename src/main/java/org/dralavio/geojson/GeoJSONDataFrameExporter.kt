package org.dralavio.geojson

import java.io.OutputStreamWriter
import java.io.StringWriter
import org.dralavio.dataframe.DataFrame
import org.dralavio.exporter.DataFrameExporter

/**
 * Exports a [DataFrame] in GeoJSON format.
 */
object GeoJSONDataFrameExporter {
    /**
     * Exports a DataFrame into a GeoJSON string.
     *
     * @param dataFrame   DataFrame
     * @param <R>       Class of row values
     * @param <C>       Class of column values
     * @param <V>       Class of values
     * @return GeoJSON string
     */
    fun <R, C, V> exportGeoJSON(dataFrame: DataFrame<R, C, V>): String {
        // Lines end with "\n" on every platform.
        val newline = "\n"
        val stringWriter = StringWriter()
        val writer = GeoJSONDataFrameWriter(stringWriter, newline)
        // The writer fills the StringWriter, which is read back only after the export finishes.
        DataFrameExporter.export(dataFrame, writer)
        return stringWriter.toString()
    }

    /**
     * Exports a DataFrame in GeoJSON format to an OutputStreamWriter.
     *
     * @param dataFrame   DataFrame
     * @param outputStreamWriter writer receiving the GeoJSON
     * @param <R>       Class of row values
     * @param <C>       Class of column values
     * @param <V>       Class of values
     * @return the byte order mark
     */
    fun <R, C, V> exportGeoJSON(dataFrame: DataFrame<R, C, V>, outputStreamWriter: OutputStreamWriter): String {
        val newline = "\n"
        // The returned string holds only the byte order mark U+FEFF; the GeoJSON itself goes to
        // outputStreamWriter.
        val output = StringBuilder(0xFEFF.toChar().toString())
        val writer = GeoJSONDataFrameWriter(outputStreamWriter, newline)
        DataFrameExporter.export(dataFrame, writer)
        return output.toString()
    }
}

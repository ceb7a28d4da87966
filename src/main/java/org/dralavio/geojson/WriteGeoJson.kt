package org.dralavio.geojson

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlinx.io.Sink
import kotlinx.io.asOutputStream
import org.dralavio.dataframe.DataFrame

fun <R, C, V> DataFrame<R, C, V>.writeGeoJson(sink: Sink) {
    // The writer closes the stream, and with it the sink, which emits its buffered bytes.
    writeGeoJson(sink.asOutputStream())
}

/**
 * Writes a DataFrame into a GeoJSON file.
 * @param file file to write
 */
fun <R, C, V> DataFrame<R, C, V>.writeGeoJson(file: File) {
    // The file stream is flushed and then closed, even if writing throws.
    return FileOutputStream(file).use {
        writeGeoJson(it)
        it.flush()
    }
}

fun <R, C, V> DataFrame<R, C, V>.writeGeoJson(outputStream: OutputStream) {
    GeoJSONDataFrameExporter.exportGeoJSON(this, OutputStreamWriter(outputStream, Charsets.UTF_8))
}

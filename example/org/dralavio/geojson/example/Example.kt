package org.dralavio.geojson.example

import java.io.File
import org.dralavio.dataframe.DataFrame
import org.dralavio.geojson.readGeoJson
import org.dralavio.geojson.writeGeoJson

/**
 * Reads the GeoJSON file named first, prints its columns and rows, and writes it back as GeoJSON
 * to the file named second.
 */
fun main(args: Array<String>) {
    // Both arguments are required; a missing one throws ArrayIndexOutOfBoundsException before
    // anything is read or written.
    val dataFrame = DataFrame.readGeoJson(File(args[0]))
    val columns = (0 until dataFrame.columnIndex.size).map { dataFrame.getColumnKey(it) }
    println(columns.joinToString("\t"))
    for (row in 0 until dataFrame.rowIndex.size) {
        // Array cells print their contents, since an array's toString gives only its type and
        // hash; null cells print as "null".
        println(columns.joinToString("\t") { column ->
            when (val value = dataFrame.getValueAt(row, column)) {
                is Array<*> -> value.contentToString()
                else -> value.toString()
            }
        })
    }
    dataFrame.writeGeoJson(File(args[1]))
}

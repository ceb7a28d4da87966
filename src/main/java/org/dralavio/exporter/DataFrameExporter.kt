package org.dralavio.exporter

import org.dralavio.dataframe.DataFrame

/**
 * Walks a data frame for an [AbstractDataFrameWriter]: the row of column classes (when the writer
 * includes it), the row of column names, then each row's cells, and closes the writer at the end.
 */
object DataFrameExporter {
    fun <R, C, V> export(dataFrame: DataFrame<R, C, V>, writer: AbstractDataFrameWriter) {
        // The writer takes Any keys and values; the cast is unchecked, so they pass through
        // unchanged.
        @Suppress("UNCHECKED_CAST")
        val frame = dataFrame as DataFrame<Any, Any, Any>
        val columns = frame.columnIndex.size
        if (writer.includeType()) {
            for (column in 0 until columns) {
                // hasMore is false only for the last column, e.g. true, true, false with 3
                // columns.
                writer.writeType(frame.getColumnClass(frame.getColumnKey(column)), column < columns - 1)
            }
            writer.nextRow()
        }
        for (column in 0 until columns) {
            writer.writeColumnName(frame.getColumnKey(column).toString(), column < columns - 1)
        }
        writer.nextRow()
        for (row in 0 until frame.rowIndex.size) {
            // Rows are walked by address and turned into keys, so the key type need not be Int.
            val rowKey = frame.rowIndex.getKey(row)
            for (column in 0 until columns) {
                val columnKey = frame.getColumnKey(column)
                writer.writeCell(frame.getValueAt(rowKey, columnKey), frame, rowKey, columnKey)
                // nextColumn follows every cell, including the last, with hasMore false there.
                writer.nextColumn(column < columns - 1)
            }
            writer.nextRow()
        }
        // Reached only when every row is written; an exception from the frame or writer leaves it
        // unclosed.
        writer.close()
    }
}

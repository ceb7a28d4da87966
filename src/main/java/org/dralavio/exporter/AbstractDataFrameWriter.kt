package org.dralavio.exporter

import java.time.Instant
import java.util.Date
import kotlin.reflect.KClass
import org.dralavio.dataframe.DataFrame

/**
 * Receives a data frame from [DataFrameExporter], one cell at a time, and writes it out in a
 * format of its own.
 */
abstract class AbstractDataFrameWriter {
    /**
     * Whether the exporter writes a row of column classes before the row of column names.
     */
    abstract fun includeType(): Boolean

    /**
     * hasMore is false only for the last column, so a writer can put separators between columns
     * but not after them.
     */
    abstract fun writeType(type: KClass<*>, hasMore: Boolean)

    abstract fun writeColumnName(name: String?, hasMore: Boolean)

    abstract fun <Row : Any, Column : Any, Value : Any> writeCell(value: Any?, dataFrame: DataFrame<Row, Column, Value>, rowKey: Row, columnKey: Column)

    abstract fun nextColumn(hasMore: Boolean)

    abstract fun nextRow()

    abstract fun close()

    /**
     * Formats a date as an ISO 8601 instant in UTC, e.g. "2024-05-01T12:00:00Z".
     */
    protected fun <Row : Any, Column : Any, Value : Any> dateToString(dataFrame: DataFrame<Row, Column, Value>, columnKey: Column, date: Date): String {
        // Date.time counts milliseconds from 1970 UTC, so Date(0) gives "1970-01-01T00:00:00Z";
        // the frame and column are not used.
        return Instant.ofEpochMilli(date.time).toString()
    }

    /**
     * Formats a number as a JSON number, e.g. 5 or 134000.0; NaN and the infinities, which JSON
     * can't hold, become null.
     */
    protected fun numberToString(number: Number): String {
        // Only Double and Float can be non-finite; an Int such as 7 prints as "7".
        val nonFinite = (number is Double || number is Float) && !number.toDouble().isFinite()
        return if (nonFinite) "null" else number.toString()
    }
}

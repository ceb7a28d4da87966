package org.dralavio.dataframe

/**
 * Base of the data frames that find their cells by address, from their row and column indexes.
 */
abstract class AbstractDataFrame<R, C, V> : DataFrame<R, C, V> {
    /**
     * Gives -1 for a row the index does not hold, which is not a valid address.
     */
    fun getRowAddress(row: R): Int = rowIndex.getAddress(row)

    fun getColumnAddress(column: C): Int = columnIndex.getAddress(column)
}

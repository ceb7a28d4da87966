package org.dralavio.dataframe

import kotlin.reflect.KClass
import org.dralavio.index.UniqueIndex

/**
 * A table of values of type V, with rows keyed by R and columns keyed by C.
 */
interface DataFrame<R, C, V> {
    /**
     * Addresses run from 0 to rowIndex.size - 1, the order in which exporters walk the rows.
     */
    val rowIndex: UniqueIndex<R>

    val columnIndex: UniqueIndex<C>

    fun getRowClass(row: R): KClass<*>?

    fun getColumnClass(column: C): KClass<out Any>

    /**
     * Takes keys, not addresses; callers walking by address turn each address into a key first.
     */
    fun getValueAt(row: R, column: C): V

    /**
     * Returns the key of the column at the given address, e.g. 0 for the first column.
     */
    fun getColumnKey(index: Int): C = columnIndex.getKey(index)

    /**
     * Readers, such as readGeoJson, are added to it as extensions.
     */
    companion object
}

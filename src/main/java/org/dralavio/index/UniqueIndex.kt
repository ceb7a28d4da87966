package org.dralavio.index

/**
 * Maps each of its distinct keys to an address, from 0 to size - 1, and back.
 */
interface UniqueIndex<K> {
    val size: Int

    /**
     * The address must run from 0 to size - 1.
     */
    fun getKey(address: Int): K

    /**
     * Returns the address of the key, or -1 when the index does not hold it.
     */
    fun getAddress(key: K): Int
}

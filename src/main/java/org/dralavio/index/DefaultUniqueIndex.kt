package org.dralavio.index

/**
 * Index of the given keys, in their order.
 */
class DefaultUniqueIndex<K>(private val keys: List<K>) : UniqueIndex<K> {
    /**
     * With a duplicate key the last address wins, so getAddress gives it even for an earlier
     * address.
     */
    private val addresses = keys.withIndex().associate { it.value to it.index }

    override val size: Int
        get() = keys.size

    override fun getKey(address: Int): K = keys[address]

    override fun getAddress(key: K): Int = addresses[key] ?: -1
}

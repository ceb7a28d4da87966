package org.dralavio.index

/**
 * Index of the integers from start to end inclusive, e.g. (0, 2) holds 0, 1 and 2, and (0, -1) is
 * empty.
 */
class IntegerRangeUniqueIndex(private val start: Int, private val end: Int) : UniqueIndex<Int> {
    /**
     * Is 0 when end is start - 1; an end below that gives a negative size.
     */
    override val size: Int
        get() = end - start + 1

    override fun getKey(address: Int): Int = start + address

    /**
     * E.g. for (5, 7) key 6 gives 1 and key 8 gives -1.
     */
    override fun getAddress(key: Int): Int = if (key in start..end) key - start else -1
}

// Stand-in for the maker's common library, which can't be had here: a quantity, of which the
// GeoJSON writer reads only the amount.
package com.macrofocus.common.units

open class Quantity(val amount: Number)

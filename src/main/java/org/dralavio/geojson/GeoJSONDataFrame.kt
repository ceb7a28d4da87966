/*
 * Parses a GeoJSON feature collection once in the constructor and serves it as a table: each
 * feature is a row, each property key becomes a column in first-seen order, and a geometry column
 * is appended last when any feature has a "geometry" key. Cell values are not cached; every
 * getValueAt call reads back into the kept JSON array, converting scalar properties to Kotlin
 * values and turning geometry objects into JTS geometries through the parseGeometry dispatch. Row
 * and column indexes are built lazily from the feature count and the label array.
 */
package org.dralavio.geojson

import com.macrofocus.common.json.JsonArray
import com.macrofocus.common.json.JsonException
import com.macrofocus.common.json.JsonFactory
import com.macrofocus.common.json.JsonObject
import com.macrofocus.common.json.JsonType
import kotlin.reflect.KClass
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.MultiLineString
import org.locationtech.jts.geom.MultiPoint
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.dralavio.dataframe.AbstractDataFrame
import org.dralavio.index.DefaultUniqueIndex
import org.dralavio.index.IntegerRangeUniqueIndex
import org.dralavio.index.UniqueIndex

/**
 * Spatial DataFrame in GeoJSON format.
 *
 * @param json GeoJSON string
 */
class GeoJSONDataFrame(json: String) : AbstractDataFrame<Int, String, Any?>() {

    /**
     * Shared by all parse methods to build JTS geometries.
     */
    private val geometryFactory = GeometryFactory()
    /**
     * Position in this array is the column address used by getValueAt(Int, Int); when hasGeo is
     * set, the last entry is the geometry column.
     */
    private val labels: Array<String>
    /**
     * Parallel to labels: Any for property columns, Geometry for the geometry column.
     */
    private val classes: Array<KClass<out Any>>
    /**
     * Every cell read goes back to these features.
     */
    private var array: JsonArray? = null

    /**
     * Set once any feature has a geometry key; the column then exists for all rows, and rows
     * without geometry yield null.
     */
    private var hasGeo = false

    init {
        // The root must be a JSON object, otherwise the cast throws.
        val root = JsonFactory.parse(json) as JsonObject
        array = root.getArray("features")
        val keys = LinkedHashSet<String>()
        array?.let { array ->
            for (i in 0 until array.length()) {
                val feature = array.getObject(i)!!
                // Each feature needs a properties object; the !! throws on a feature without one.
                val properties = feature.getObject("properties")!!
                for (key in properties.keys()) {
                    keys.add(key)
                }
                if (!hasGeo) {
                    hasGeo = feature.hasKey("geometry")
                }
            }
        }
        // The geometry, when present, is exposed as the last column
        if (hasGeo) {
            keys.add("geometry")
        }
        labels = keys.toTypedArray()

        // Example: keys name and pop plus geometry give labels [name, pop, geometry] and classes
        // [Any, Any, Geometry].
        val classList = Array<KClass<out Any>>(keys.size) { Any::class }
        if (hasGeo) {
            classList[classList.size - 1] = Geometry::class
        }
        classes = classList
    }

    override fun getRowClass(row: Int): KClass<*>? = Any::class

    override fun getColumnClass(column: String): KClass<out Any> {
        return classes[columnIndex.getAddress(column)]
    }

    override fun getValueAt(row: Int, column: String):Any? {
        // Converts the row key and column label to addresses, then uses the positional overload.
        return getValueAt(getRowAddress(row), getColumnAddress(column))
    }

    /**
     * Rows are addressed 0 to n-1; three features give the range 0..2.
     */
    override val rowIndex: UniqueIndex<Int> by lazy { IntegerRangeUniqueIndex(0, this.array!!.length() - 1) }

    override val columnIndex: UniqueIndex<String> by lazy { DefaultUniqueIndex(labels.toList()) }

    fun getJsonGeometry(rowIndex: Int): JsonObject? {
        val feature = array!!.get(rowIndex) as JsonObject
        return feature.getObject("geometry")
    }

    /**
     * Yields null when the feature has no geometry or its type is unknown
     * (IllegalArgumentException); other parse exceptions propagate to the caller.
     */
    fun getGeometry(rowIndex: Int): Geometry? {
        val jsonGeometry = getJsonGeometry(rowIndex)
        return if (jsonGeometry != null) {
            try {
                parseGeometry(jsonGeometry)
            } catch (e : IllegalArgumentException) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
    }

    fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        return try {
            // The geometry column is recognised by position, not by its label.
            if (hasGeo && columnIndex == labels.size - 1) {
                getGeometry(rowIndex)
            } else {
                // A key absent from this feature yields null rather than an error.
                val properties = array?.getObject(rowIndex)?.getObject("properties")!!
                if (properties.hasKey(labels[columnIndex])) {
                    val value = properties.get(labels[columnIndex])

                    if (value.type == JsonType.NULL) {
                        null
                    } else if (value.type == JsonType.ARRAY) {
                        val jsonArray = value.asJsonArray()!!
                        // Elements are copied as raw JSON values without the scalar conversion
                        // below.
                        Array<Any?>(jsonArray.length()) { jsonArray.get(it) }
                    } else if (value.type == JsonType.BOOLEAN) {
                        value.asBoolean()
                    } else if (value.type == JsonType.NUMBER) {
                        value.asNumber()
                    } else if (value.type == JsonType.STRING) {
                        value.asString()
                    } else {
                        // Objects and other types are returned as the JSON value itself.
                        value
                    }
                } else {
                    null
                }
            }

        } catch (e: JsonException) {
            // A JSON access failure is printed and the cell reads as null.
            e.printStackTrace()
            null
        }
    }

    /**
     * Type names match case-insensitively; a missing type throws UnsupportedOperationException,
     * which getGeometry does not catch.
     */
    @Throws(IllegalArgumentException::class)
    private fun parseGeometry(obj: JsonObject) : Geometry {
        if (!obj.hasKey("type")) {
            throw UnsupportedOperationException("no type attribute")
        }
        val type = obj.getString("type")
        return when {
            type.equals("Point", ignoreCase = true) -> parsePoint(obj)
            type.equals("LineString", ignoreCase = true) -> parseLineString(obj)
            type.equals("Polygon", ignoreCase = true) -> parsePolygon(obj)
            type.equals("MultiPoint", ignoreCase = true) -> parseMultiPoint(obj)
            type.equals("MultiLineString", ignoreCase = true) -> parseMultiLineString(obj)
            type.equals("MultiPolygon", ignoreCase = true) ->
                parseMultiPolygon(obj)
            type.equals("GeometryCollection", ignoreCase = true) ->
                parseGeometryCollection(obj)
            else -> throw IllegalArgumentException(type)
        }
    }

    private fun parsePoint(obj: JsonObject): Point {
        return parseCoordinatePoint(obj.getArray("coordinates")!!)
    }

    private fun parseLineString(obj: JsonObject): LineString {
        return parseCoordinateLineString(obj.getArray("coordinates")!!)
    }

    private fun parsePolygon(obj: JsonObject): Polygon {
        return parseCoordinatePolygon(obj.getArray("coordinates")!!)
    }

    private fun parseMultiPoint(obj: JsonObject): MultiPoint {
        return geometryFactory.createMultiPointFromCoords(
            parseCoordinates(obj.getArray("coordinates")!!)
        )!!
    }

    private fun parseMultiLineString(obj: JsonObject): MultiLineString {
        val c = obj.getArray("coordinates")!!
        // Each element holds the coordinate list of one line string.
        val lines = Array(c.length()) { parseCoordinateLineString(c.getArray(it)!!) }
        return geometryFactory.createMultiLineString(lines)!!
    }

    private fun parseMultiPolygon(obj: JsonObject): MultiPolygon {
        val c = obj.getArray("coordinates")!!
        val polys = Array(c.length()) { parseCoordinatePolygon(c.getArray(it)!!) }
        return geometryFactory.createMultiPolygon(polys)
    }

    private fun parseBox(obj: JsonObject): Envelope {
        val pts = parseCoordinates(obj.getArray("coordinates")!!)
        if (pts.size != 2) {
            throw IndexOutOfBoundsException()
        }
        return Envelope(pts[0], pts[1])
    }

    private fun parseGeometryCollection(obj: JsonObject): GeometryCollection {
        if (!obj.getString("type").equals("GeometryCollection", ignoreCase = true)) {
            throw UnsupportedOperationException("Not GeometryCollection type")
        }
        // Accepts geometries under "members" or, failing that, "geometries"; each member is parsed
        // recursively through parseGeometry, so collections can nest.
        val list = if (obj.hasKey("members")) {
            obj.getArray("members")
        } else {
            obj.getArray("geometries")
        }
        val geometries = Array<Geometry>(list!!.length()) {
            parseGeometry(list.getObject(it)!!)
        }
        return geometryFactory.createGeometryCollection(geometries)
    }

    /**
     * Only the first two numbers are read, so a position [8.5, 47.3, 400] becomes Coordinate(8.5,
     * 47.3) and the third value is dropped.
     */
    private fun parseCoordinate(obj: JsonArray): Coordinate {
        if (obj.length() < 2) {
            throw IndexOutOfBoundsException("Not enough coordinates")
        }
        return Coordinate(obj.getNumber(0), obj.getNumber(1))
    }

    private fun parseCoordinates(obj: JsonArray): Array<Coordinate> {
        return Array(obj.length()) {
            parseCoordinate(obj.getArray(it)!!)
        }
    }

    private fun parseCoordinatePoint(obj: JsonArray): Point {
        return geometryFactory.createPoint(parseCoordinate(obj))
    }

    private fun parseCoordinateLineString(obj: JsonArray): LineString {
        return geometryFactory.createLineString(parseCoordinates(obj))
    }

    private fun parseCoordinateLineRing(obj: JsonArray): LinearRing {
        return geometryFactory.createLinearRing(parseCoordinates(obj))
    }

    /**
     * The first ring is the shell and the rest are holes; three rings give a shell with two holes.
     */
    private fun parseCoordinatePolygon(obj: JsonArray): Polygon {
        if (obj.length() < 1) {
            throw IndexOutOfBoundsException("Not enough line string")
        }
        val outer = parseCoordinateLineRing(obj.getArray(0)!!)
        val inners = Array(obj.length() - 1) {
            parseCoordinateLineRing(obj.getArray(it + 1)!!)
        }
        return geometryFactory.createPolygon(outer, inners)
    }
}

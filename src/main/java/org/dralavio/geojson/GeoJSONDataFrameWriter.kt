/*
 * Streams a data frame out as a GeoJSON FeatureCollection, one Feature per data row. The
 * constructor writes the collection's opening. Header callbacks record column names and types and
 * pick the first Geometry-typed column. writeCell opens each feature on a row's first cell,
 * writing that row's geometry before its other non-null cells as properties. The row and column
 * counters, advanced by nextRow, nextColumn and the header callbacks, decide when a feature is
 * opened or closed, so the callbacks must arrive in row order. close ends the last feature and the
 * collection, then closes the Writer.
 */
package org.dralavio.geojson

import com.macrofocus.common.json.JsonValue
import com.macrofocus.common.units.Quantity
import java.io.Writer
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import kotlin.reflect.KClass
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.CoordinateSequence
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.MultiLineString
import org.locationtech.jts.geom.MultiPoint
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.dralavio.dataframe.DataFrame
import org.dralavio.exporter.AbstractDataFrameWriter
import org.dralavio.exporter.JSONDataFrameWriter

class GeoJSONDataFrameWriter(private val writer: Writer, private val newLine: String) : AbstractDataFrameWriter() {

    /**
     * Keyed by column index. writeColumnName fills it and writeCell reads it for each property
     * key, so a cell in a column with no recorded name fails the !! lookup.
     */
    private val columnNames = mutableMapOf<Int, String>()
    private val columnClass = mutableMapOf<Int, Class<*>>()
    private var row = 0
    private var column = 0
    /**
     * Index of the first column whose type is a Geometry, or -1 when there is none; with -1 no
     * feature gets a geometry member.
     */
    private var geoColumn = -1
    /**
     * Tracks whether the current feature's properties object has a member yet, so commas go only
     * between members.
     */
    private var hasProperty = false

    init {
        writer.write("{")
        writer.write(newLine)
        writer.write("\t\"type\": \"FeatureCollection\",")
        writer.write(newLine)
        writer.write("\t\"features\": [")
    }

    /**
     * Returning true asks for column types, which writeType uses to find the geometry column.
     */
    override fun includeType(): Boolean {
        return true
    }

    override fun writeType(type: KClass<*>, hasMore: Boolean) {
        columnClass[column] = type.java
        // Only the first Geometry-typed column is taken; a later one is written as an ordinary
        // quoted property.
        if (geoColumn < 0 && Geometry::class.java.isAssignableFrom(type.java)) {
            geoColumn = column
        }
        ++column
    }

    override fun writeColumnName(name: String?, hasMore: Boolean) {
        columnNames[column] = name!!
        ++column
    }

    override fun <Row : Any, Column : Any, Value : Any> writeCell(value: Any?, dataFrame: DataFrame<Row, Column, Value>, rowKey: Row, columnKey: Column) {
        // A row's first cell opens its feature. Once row is above 2, the previous feature's
        // properties and feature object are still open and are closed here with a trailing comma
        // to separate the features.
        if (column == 0) {
            if (row > 2) {
                writer.write(newLine)
                writer.write("\t\t\t}")
                writer.write(newLine)
                writer.write("\t\t},")
            }
            writer.write(newLine)
            writer.write("\t\t{")
            writer.write(newLine)
            writer.write("\t\t\t\"type\": \"Feature\",")
            if (geoColumn >= 0) {
                // The geometry is fetched by index from the data frame, so it is written first
                // even when its column comes after other properties. A null geometry leaves out
                // the geometry member.
                val geometry = dataFrame.getValueAt(rowKey, dataFrame.getColumnKey(geoColumn))
                if (geometry != null) {
                    writer.write(newLine)
                    writer.write("\t\t\t\"geometry\": ")
                    write(writer, geometry as Geometry)
                    writer.write(",")
                }
            }
            writer.write(newLine)
            writer.write("\t\t\t\"properties\": {")
            writer.write(newLine)
            hasProperty = false
        }

        // The geometry column never appears among the properties. Its value was read directly from
        // the data frame when the feature was opened.
        if (column == geoColumn) return

        // A null property is left out, and a comma comes only between two written properties.
        if (value != null) {
            if (hasProperty) {
                writer.write(", ")
                writer.write(newLine)
            }
            hasProperty = true
            // Names pass through JSONDataFrameWriter.quote before being placed in quotes.
            writer.write("\t\t\t\t\"${JSONDataFrameWriter.quote(columnNames[column]!!)}\": ")

            var str = if (value is Date) dateToString(dataFrame, columnKey, value) else value.toString()
            // Numbers and Quantity amounts are written unquoted via numberToString, booleans as true
            // or false, and JSON values read from GeoJSON as their JSON text. Arrays become JSON
            // arrays whose elements are written the same way, with null as null. Everything else,
            // including formatted dates, is quoted and escaped.
            str = if (value is Number) numberToString(value) else if (value is Quantity) numberToString(value.amount) else if (value is Boolean || value is JsonValue) str else if (value is Array<*>) {
                // For example arrayOf(true, null, "a") becomes [true, null, "a"], with the string
                // quoted and escaped like any other.
                str = "["
                for (i in value.indices) {
                    val s = value[i]
                    str += if (s is Number) numberToString(s) else if (s == null || s is Boolean || s is JsonValue) s.toString() else "\"" + JSONDataFrameWriter.quote(s.toString()) + "\""
                    if (i < value.size - 1) str += ", "
                }
                str += "]"
                str
            } else {
                "\"" + JSONDataFrameWriter.quote(str) + "\""
            }

            writer.write(str)
        }

    }

    override fun nextColumn(hasMore: Boolean) {
        ++column
    }

    /**
     * Resetting column to 0 lets the next writeCell recognise the start of a new feature.
     */
    override fun nextRow() {
        column = 0
        ++row
    }

    override fun close() {
        // Same test as in writeCell: above 2 a feature is open and is closed without a comma, as
        // the last in the array. Otherwise the features array stays empty.
        if (row > 2) {
            writer.write("}")
            writer.write(newLine)
            writer.write("\t\t}")
        }
        writer.write(newLine)
        writer.write("\t]")
        writer.write(newLine)
        writer.write("}")
        writer.close()
    }


    fun write(output: Writer, geom: Geometry) {
        // Locale.ROOT gives a dot decimal separator. No grouping and at most six fraction digits
        // turn 1234.56789012 into 1234.56789 and 2.0 into 2.
        val nf = NumberFormat.getInstance(Locale.ROOT)
        nf.isGroupingUsed = false
        nf.maximumFractionDigits = 6
        nf.minimumFractionDigits = 0

        // Order matters: in JTS the Multi types are GeometryCollection subclasses, so they are
        // tested before the GeometryCollection case. A LinearRing, being a LineString, is written
        // as a LineString.
        if (geom is Point) {
            output.append("{\"type\":\"Point\",\"coordinates\":")
            // Only x and y of the point are written.
            write(output, nf, geom.coordinate)
            output.append("}")
        } else if (geom is Polygon) {
            output.append("{\"type\":\"Polygon\",\"coordinates\":")
            write(output, nf, geom)
            output.append("}")
        } else if (geom is LineString) {
            output.append("{\"type\":\"LineString\",\"coordinates\":")
            write(output, nf, geom.coordinateSequence)
            output.append("}")
        } else if (geom is MultiPoint) {
            output.append("{\"type\":\"MultiPoint\",\"coordinates\":")
            write(output, nf, geom.coordinates)
            output.append("}")
        } else if (geom is MultiLineString) {
            output.append("{\"type\":\"MultiLineString\",\"coordinates\":[")
            var i = 0
            val n = geom.numGeometries
            while (i < n) {
                if (i > 0) output.append(',')
                // Each member line goes through the Coordinate array overload, so only x and y are
                // kept, unlike a single LineString, whose z is written when present.
                write(output, nf, geom.getGeometryN(i).coordinates)
                i++
            }
            output.append("]}")
        } else if (geom is MultiPolygon) {
            output.append("{\"type\":\"MultiPolygon\",\"coordinates\":[")
            var i = 0
            val n = geom.numGeometries
            while (i < n) {
                if (i > 0) output.append(',')
                write(output, nf, geom.getGeometryN(i) as Polygon)
                i++
            }
            output.append("]}")
        } else if (geom is GeometryCollection) {
            output.append("{\"type\":\"GeometryCollection\",\"geometries\":[")
            var i = 0
            val n = geom.numGeometries
            while (i < n) {
                if (i > 0) output.append(',')
                // Members are written by recursion, each with its own NumberFormat.
                write(output, geom.getGeometryN(i))
                i++
            }
            output.append("]}")
        } else {
            // Any other Geometry subclass throws.
            throw UnsupportedOperationException("unknown: $geom")
        }
    }

    protected fun write(output: Writer, nf: NumberFormat, coord: Coordinate?) {
        output.write('['.code)
        output.write(nf.format(coord!!.x))
        output.write(','.code)
        output.write(nf.format(coord.y))
        output.write(']'.code)
    }

    /**
     * Writes one [x,y] or [x,y,z] array per coordinate. z is added only when the sequence has more
     * than two dimensions and z is not NaN, so (1.5, 2, NaN) becomes [1.5,2].
     */
    protected fun write(output: Writer, nf: NumberFormat, coordseq: CoordinateSequence?) {
        output.write('['.code)
        val dim = coordseq!!.dimension
        var i = 0
        val size = coordseq.size()
        while (i < size) {
            if (i > 0) output.write(','.code)
            output.write('['.code)
            output.write(nf.format(coordseq.getOrdinate(i, CoordinateSequence.X)))
            output.write(','.code)
            output.write(nf.format(coordseq.getOrdinate(i, CoordinateSequence.Y)))
            if (dim > 2) {
                val v = coordseq.getOrdinate(i, CoordinateSequence.Z)
                if (!v.isNaN()) {
                    output.write(','.code)
                    output.write(nf.format(v))
                }
            }
            output.write(']'.code)
            i++
        }
        output.write(']'.code)
    }

    protected fun write(output: Writer, nf: NumberFormat, coord: Array<Coordinate>) {
        output.write('['.code)
        var i = 0
        val n = coord.size
        while (i < n) {
            if (i > 0) output.append(',')
            write(output, nf, coord[i])
            i++
        }
        output.write(']'.code)
    }

    /**
     * Writes the rings as one array, exterior first and then each interior ring; a polygon whose
     * exterior ring is null is written as [].
     */
    protected fun write(output: Writer, nf: NumberFormat, p: Polygon) {
        output.write('['.code)
        val ext = p.exteriorRing
        if (ext != null) {
            write(output, nf, ext.coordinateSequence)
            var j = 0
            val n = p.numInteriorRing
            while (j < n) {
                output.append(',')
                val inter = p.getInteriorRingN(j)
                write(output, nf, inter.coordinateSequence)
                j++
            }
        }
        output.write(']'.code)
    }
}

/*
 * Tests the GeoJSON reader and writer against a sample file and small inline documents. A frame is
 * read from text, file, stream or kotlinx-io source, and written back through each output path.
 * Frames are compared only by column keys and row values, with arrays turned into lists so that
 * they compare by content. Round trips write a frame every way, check that Gson parses each text,
 * and read each one back to the same columns and rows. A hand-built frame adds values that reading
 * GeoJSON doesn't produce: a date, a quantity, an integer, NaN and text that needs escaping.
 */
package org.dralavio.geojson

import com.google.gson.JsonParser
import com.macrofocus.common.json.JsonException
import com.macrofocus.common.units.Quantity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.util.Date
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.io.Buffer
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.writeString
import org.dralavio.dataframe.AbstractDataFrame
import org.dralavio.dataframe.DataFrame
import org.dralavio.index.DefaultUniqueIndex
import org.dralavio.index.IntegerRangeUniqueIndex
import org.dralavio.index.UniqueIndex
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKTReader

class GeoJSONTest {
    /**
     * The path is relative, so the tests need the project root as the working directory; the file
     * is read each time the test class is constructed.
     */
    private val sample = File("example/cities.geojson").readText()

    /**
     * Keys are listed by address, from 0 to size - 1, so comparing these lists also checks the
     * column order.
     */
    private fun columns(df: DataFrame<Int, String, Any?>) = (0 until df.columnIndex.size).map { df.getColumnKey(it) }

    /** Each row's values, with arrays as lists so that rows compare by value. */
    private fun rows(df: DataFrame<Int, String, Any?>) = (0 until df.rowIndex.size).map { row ->
        columns(df).map { column -> df.getValueAt(row, column).let { if (it is Array<*>) it.toList() else it } }
    }

    /**
     * Column classes are not compared here, only keys and values.
     */
    private fun assertSame(expected: GeoJSONDataFrame, actual: GeoJSONDataFrame) {
        assertEquals(columns(expected), columns(actual))
        assertEquals(rows(expected), rows(actual))
    }

    /** Writes the frame as GeoJSON through the File, OutputStream, Sink and String paths, each checked to parse. */
    private fun writeAllWays(df: DataFrame<*, *, *>): List<String> {
        val file = Files.createTempFile("frame", ".geojson").toFile()
        val sinkFile = Files.createTempFile("sink", ".geojson").toString()
        val stream = ByteArrayOutputStream()
        df.writeGeoJson(file)
        SystemFileSystem.sink(Path(sinkFile)).buffered().use { df.writeGeoJson(it) }
        df.writeGeoJson(stream)
        // The order is fixed: the string export first, then the file, sink and stream texts. Other
        // tests rely on this through texts[0] and drop(1).
        val texts = listOf(GeoJSONDataFrameExporter.exportGeoJSON(df), file.readText(), File(sinkFile).readText(), stream.toString(Charsets.UTF_8))
        // Each text is parsed only to prove that it is well-formed JSON; a parse error throws and
        // fails the test.
        texts.forEach { JsonParser.parseString(it) }
        return texts
    }

    private fun assertRoundTrips(json: String) {
        val df = DataFrame.readGeoJson(json)
        for (text in writeAllWays(df)) {
            assertSame(df, DataFrame.readGeoJson(text))
        }
    }

    @Test
    fun readsFeaturesIntoColumnsWithGeometryLast() {
        val df = DataFrame.readGeoJson(sample)
        // Property columns are expected in the order first seen, with the geometry column last.
        assertEquals(listOf("name", "population", "capital", "languages", "length", "tags", "source", "geometry"), columns(df))
        assertEquals(Geometry::class, df.getColumnClass("geometry"))
        assertEquals(Any::class, df.getColumnClass("name"))
        // The population 134000 comes back as 134000.0, and the trailing nulls belong to columns
        // this feature doesn't have.
        assertEquals(listOf("Bern", 134000.0, true, listOf("de", "fr"), null, null, null), rows(df)[0].dropLast(1))
        assertEquals(listOf("Lake with island", null, null, null, null, null, null), rows(df)[2].dropLast(1))
        val wkt = listOf(
            "POINT (7.4474 46.948)",
            "LINESTRING (8.05 46.6, 7.44 46.95, 8.22 47.6)",
            "POLYGON ((0 0, 4 0, 4 4, 0 4, 0 0), (1 1, 2 1, 2 2, 1 1))",
            "MULTIPOINT ((7.1 46.1), (7.2 46.2))",
            "GEOMETRYCOLLECTION (POINT (1 2), MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0))), MULTILINESTRING ((0 0, 1 1), (2 2, 3 3)))",
        )
        // JTS geometries are compared by equals against the parsed WKT; the sixth feature, row 5,
        // has no geometry and must read as null.
        assertEquals(wkt.map { WKTReader().read(it) }, (0..4).map { df.getValueAt(it, "geometry") })
        assertNull(df.getValueAt(5, "geometry"))
    }

    @Test
    fun readsFromFileStreamAndSource() {
        val file = Files.createTempFile("sample", ".geojson").toFile()
        file.writeText(sample)
        val expected = DataFrame.readGeoJson(sample)
        assertSame(expected, DataFrame.readGeoJson(file))
        assertSame(expected, DataFrame.readGeoJson(sample.byteInputStream()))
        assertSame(expected, DataFrame.readGeoJson(Buffer().apply { writeString(sample) }))
    }

    @Test
    fun exportedGeoJsonReadsBackToTheSameFrame() {
        val df = DataFrame.readGeoJson(sample)
        assertSame(df, DataFrame.readGeoJson(GeoJSONDataFrameExporter.exportGeoJSON(df)))
    }

    @Test
    fun writesTheSameGeoJsonToFileStreamSinkAndWriter() {
        val df = DataFrame.readGeoJson(sample)
        val expected = GeoJSONDataFrameExporter.exportGeoJSON(df)
        val stream = ByteArrayOutputStream()
        GeoJSONDataFrameExporter.exportGeoJSON(df, OutputStreamWriter(stream, Charsets.UTF_8))
        // drop(1) skips the string export itself, so four texts are compared with it: file, sink,
        // stream and OutputStreamWriter.
        assertEquals(List(4) { expected }, writeAllWays(df).drop(1) + stream.toString(Charsets.UTF_8))
    }

    @Test
    fun writesFeatureWhoseFirstPropertyIsMissingOrNull() {
        // The second feature lacks "name" and the third holds an explicit null; both must read
        // back as null in the name column.
        assertRoundTrips("""{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"name":"Bern","pop":134000},"geometry":{"type":"Point","coordinates":[7.44,46.95]}},
            {"type":"Feature","properties":{"pop":5},"geometry":{"type":"Point","coordinates":[1,2]}},
            {"type":"Feature","properties":{"name":null,"pop":6},"geometry":{"type":"Point","coordinates":[3,4]}}]}""")
    }

    @Test
    fun writesFeaturesWhoseOnlyColumnIsTheGeometry() {
        assertRoundTrips("""{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{},"geometry":{"type":"Point","coordinates":[1,2]}},
            {"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":[[0,0],[1,1]]}}]}""")
    }

    /** A frame of typed columns, not read from GeoJSON: a date, a quantity, an integer and escaped text. */
    private class TypedFrame(private val values: List<List<Any?>>) : AbstractDataFrame<Int, String, Any?>() {
        /**
         * end is size - 1, so an empty list of values gives the empty range (0, -1).
         */
        override val rowIndex: UniqueIndex<Int> = IntegerRangeUniqueIndex(0, values.size - 1)
        override val columnIndex: UniqueIndex<String> = DefaultUniqueIndex(listOf("when", "area", "count", "say \"hi\"\n", "ratio"))
        override fun getRowClass(row: Int): KClass<*>? = Any::class
        override fun getColumnClass(column: String): KClass<out Any> = Any::class
        /**
         * A key that is not held gives address -1, so the list access then throws.
         */
        override fun getValueAt(row: Int, column: String): Any? = values[getRowAddress(row)][getColumnAddress(column)]
    }

    @Test
    fun exportsDatesQuantitiesNumbersAndEscapedTextOfAnyFrame() {
        // Expected after the round trip: Date(0) becomes "1970-01-01T00:00:00Z", Quantity(2.5)
        // becomes its amount 2.5, the integer 7 becomes 7.0, and NaN becomes null.
        val frame = TypedFrame(listOf(listOf(Date(0), Quantity(2.5), 7, "a\\b \"c\"\t\u0001", Double.NaN)))
        val texts = writeAllWays(frame)
        val df = DataFrame.readGeoJson(texts[0])
        assertEquals(listOf("when", "area", "count", "say \"hi\"\n", "ratio"), columns(df))
        assertEquals(listOf("1970-01-01T00:00:00Z", 2.5, 7.0, "a\\b \"c\"\t\u0001", null), rows(df)[0])
        // The file output must equal the string export character for character.
        assertEquals(texts[0], texts[1])
    }

    @Test
    fun brokenInputFailsOrReadsAsNull() {
        // Only truncated JSON throws; the unknown "Circle" type and the non-numeric coordinate
        // read as a null geometry, while property a still reads as 1.0 and 2.0.
        assertFailsWith<JsonException> { DataFrame.readGeoJson("""{"type": "FeatureCollection", "features": [""") }
        val df = DataFrame.readGeoJson("""{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"a":1},"geometry":{"type":"Circle","coordinates":[1,2]}},
            {"type":"Feature","properties":{"a":2},"geometry":{"type":"Point","coordinates":["x",2]}}]}""")
        assertEquals(listOf(listOf(1.0, null), listOf(2.0, null)), rows(df))
    }
}

/*
 * Copies a JSON document between streams, dropping unwanted keys from the objects of a top-level
 * array. copy wraps the input so any top-level value reads strictly. It sends an array's object
 * elements through element and everything else through value, then insists the input is over.
 * element and value walk the reader and writer in step, so each token read is written at once and
 * nesting is handled by recursion.
 */
package live.tronix.tv.lists

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.SequenceInputStream
import java.math.BigDecimal

/**
 * Streaming copy of a JSON list document, token by token, so the document never sits in memory
 * as a whole.
 *
 *  - top-level array: each object element keeps only the keys in [keep] (every key when [keep] is
 *    null), their values copied whole; other elements pass as they are;
 *  - any other top-level value passes through unchanged;
 *  - malformed JSON throws.
 */
class JsonListFilter(private val keep: Set<String>?) {

    /** Copies [input] to [output] (left open) and returns the number of elements of a top-level array, else 0. */
    fun copy(input: InputStream, output: OutputStream): Int {
        // The document is read as the one element of an outer array, so that the strict reader also
        // takes a top-level string, number, boolean or null.
        val wrapped = SequenceInputStream(
            SequenceInputStream(ByteArrayInputStream("[".toByteArray()), input),
            ByteArrayInputStream("]".toByteArray()),
        )
        val reader = JsonReader(InputStreamReader(wrapped, Charsets.UTF_8))
        val writer = JsonWriter(OutputStreamWriter(output, Charsets.UTF_8))
        // Lenient only so that a top-level scalar can be written; everything written was read strictly.
        writer.setLenient(true)

        reader.beginArray()
        // An empty input reads as [] and is rejected here rather than written as nothing.
        if (!reader.hasNext()) throw EOFException("empty document")
        var items = 0
        // For [{"a":1,"b":2},3] with keep {a} this writes [{"a":1},3] and returns 2; items counts
        // every element, objects or not.
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            writer.beginArray()
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.BEGIN_OBJECT) element(reader, writer) else value(reader, writer)
                items++
            }
            reader.endArray()
            writer.endArray()
        } else {
            // A top-level object comes here too, so it keeps all its keys.
            value(reader, writer)
        }
        // Throws when a second value follows the document, and peek then insists on its end.
        reader.endArray()
        reader.peek()
        writer.flush()
        return items
    }

    /** One object element of the top-level array, cut to [keep]. */
    private fun element(reader: JsonReader, writer: JsonWriter) {
        reader.beginObject()
        writer.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // Only the top-level keys of each element are filtered; a kept value is copied whole,
            // nested objects included.
            if (keep == null || name in keep) {
                writer.name(name)
                value(reader, writer)
            } else {
                // skipValue drops the whole value, nested arrays and objects with it.
                reader.skipValue()
            }
        }
        reader.endObject()
        writer.endObject()
    }

    /** Copies the next value whole; a number keeps its exact value. */
    private fun value(reader: JsonReader, writer: JsonWriter) {
        when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray()
                writer.beginArray()
                while (reader.hasNext()) value(reader, writer)
                reader.endArray()
                writer.endArray()
            }
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject()
                writer.beginObject()
                while (reader.hasNext()) {
                    writer.name(reader.nextName())
                    value(reader, writer)
                }
                reader.endObject()
                writer.endObject()
            }
            // nextString returns the number's text as written, so 12345678901234567890 or 0.10 is
            // not rounded through a double.
            JsonToken.NUMBER -> writer.value(BigDecimal(reader.nextString()))
            JsonToken.STRING -> writer.value(reader.nextString())
            JsonToken.BOOLEAN -> writer.value(reader.nextBoolean())
            else -> {
                // nextNull throws on any other token, so anything but null here fails as
                // malformed.
                reader.nextNull()
                writer.nullValue()
            }
        }
    }
}

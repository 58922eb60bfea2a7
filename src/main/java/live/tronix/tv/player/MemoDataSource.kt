package live.tronix.tv.player

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener

/**
 * A [DataSource] that remembers where a stream's requests land after
 * redirects, so later reads can be opened there directly. The decision of
 * which address to open, and when to drop the memory, is left to [MemoOpen].
 */
class MemoDataSource(
    private val upstream: HttpDataSource,
    private val memo: RedirectMemo,
    private val onDirect: (Boolean) -> Unit,
) : DataSource {

    override fun addTransferListener(transferListener: TransferListener) =
        upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        // The spec's URI as a string is the key for every memo lookup and landing.
        val original = dataSpec.uri.toString()
        val http = object : MemoOpen.Http {
            // The original address reuses the spec as it is; any other swaps only the URI, so
            // position, length and headers carry over.
            override fun open(address: String): Long = upstream.open(
                if (address == original) dataSpec else dataSpec.withUri(Uri.parse(address)),
            )

            override fun responseCode(): Int = upstream.responseCode

            // Header names are matched ignoring case, and entries with a null key are skipped;
            // only the first value is returned.
            override fun header(name: String): String? =
                upstream.responseHeaders.entries
                    .firstOrNull { it.key?.equals(name, ignoreCase = true) == true }
                    ?.value?.firstOrNull()

            // The URI the upstream reports once open, which is the landing address after
            // redirects.
            override fun landed(): String? = upstream.uri?.toString()

            override fun close() = upstream.close()
        }
        // The position lets MemoOpen judge whether an answer past the start still describes the
        // same file.
        return MemoOpen.open(memo, original, dataSpec.position, http, onDirect)
    }

    /**
     * Reads go to the upstream at whichever address was opened.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        upstream.read(buffer, offset, length)

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() = upstream.close()
}

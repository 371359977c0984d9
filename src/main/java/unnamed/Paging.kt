/*
 * What PagingHistogramReader reads through: the HistogramSource over the client's heart-rate
 * records, the histograms and summaries it builds pages from, and the cursor that a page token
 * stands for. PageService answers the channel's page requests through the reader.
 */
package unnamed

import android.health.connect.HealthConnectManager
import android.util.Log
import kotlinx.coroutines.sync.Semaphore
import java.time.Instant
import kotlin.coroutines.CoroutineContext

/** The longest first slice, in milliseconds. */
internal const val MAX_SLICE_MILLIS = 60_000L

internal class Histogram(val sliceEnds: List<Long>, val counts: List<Long>, val sliceDuration: Long)

internal class HistogramScan(val start: Long, val histogram: Histogram)

internal class ReadPage(val items: List<Any?>, val next: PageCursor?)

internal class RecordBatch(val records: List<SampleRecord>, val nextPageToken: String?)

/** A read's records and the page size it read with. */
internal class RecordsRead(val batch: RecordBatch, val pageSize: Int)

internal interface HistogramSource {
    /** Slice ends from start to end, each slice holding at most limit samples where it can; null when none lies in the range. */
    suspend fun histogram(start: Long, end: Long, sliceDuration: Long, limit: Int): Histogram?

    suspend fun nextRecordTime(from: Long, end: Long): Long?

    suspend fun countRecords(start: Long, end: Long): Long

    suspend fun readRecords(start: Long, end: Long, limit: Int, pageToken: String?): RecordBatch
}

/** The samples of the records timed in [from, to). */
internal fun countInRange(records: List<SampleRecord>, from: Long, to: Long): Long =
    records.filter { it.time.toEpochMilli() in from until to }.sumOf { it.samples.size.toLong() }

internal fun reportError(message: String) {
    Log.e("FLUTTER_HEALTH::ERROR", message)
}

internal enum class DefaultOptions { INSTANCE }

/** Answers from the client's heart-rate records; a record counts its samples at its own time. */
internal class ClientWrapper(val client: HealthConnectManager, val options: DefaultOptions) : HistogramSource {
    override suspend fun readRecords(start: Long, end: Long, limit: Int, pageToken: String?): RecordBatch {
        val range = TimeRange(Instant.ofEpochMilli(start), Instant.ofEpochMilli(end), null)
        val page = RecordReader.readPage(
            client,
            RecordsQuery(RecordTypes.of(SampleRecord::class.java), range, pageSize = limit, pageToken = pageToken)
        )
        return RecordBatch(page.records.map { it as SampleRecord }, page.pageToken)
    }

    /** Every record timed in [start, end), oldest first. */
    private suspend fun records(start: Long, end: Long): List<SampleRecord> {
        val all = ArrayList<SampleRecord>()
        var token: String? = null
        do {
            val batch = readRecords(start, end, 5000, token)
            all += batch.records.filter { it.time.toEpochMilli() in start until end }
            token = batch.nextPageToken
        } while (token != null)
        return all
    }

    override suspend fun countRecords(start: Long, end: Long) = countInRange(records(start, end), start, end)

    override suspend fun nextRecordTime(from: Long, end: Long) = records(from, end).firstOrNull()?.time?.toEpochMilli()

    override suspend fun histogram(start: Long, end: Long, sliceDuration: Long, limit: Int): Histogram? {
        val records = records(start, end)
        if (records.isEmpty()) return null
        // Fixed slices of sliceDuration are merged while their samples fit in limit; the last ends the range.
        val ends = ArrayList<Long>()
        val counts = ArrayList<Long>()
        var sliceEnd = start
        var group = 0L
        var i = 0
        while (i < records.size) {
            val previousEnd = sliceEnd
            sliceEnd = minOf(end, sliceEnd + sliceDuration.coerceAtLeast(1))
            var n = 0L
            while (i < records.size && records[i].time.toEpochMilli() < sliceEnd) n += records[i++].samples.size
            if (group > 0 && n > 0 && group + n > limit) {
                ends += previousEnd
                counts += group
                group = 0
            }
            group += n
        }
        ends += end
        counts += group
        return Histogram(ends, counts, sliceDuration)
    }
}

/** Summaries of a range: its sample count and the pages of pageSize it makes. */
internal class HistogramCache(val source: HistogramSource, val apiLevel: Int) {
    private val counted = HashMap<Pair<Long, Long>, Long>()

    suspend fun read(start: Long, pageSize: Int, total: Long?, end: Long): List<Any?> {
        val count = total ?: counted[start to end] ?: source.countRecords(start, end).also { counted[start to end] = it }
        return listOf(mapOf("date_from" to start, "date_to" to end, "count" to count, "pages" to (count + pageSize - 1) / pageSize))
    }
}

internal object QueryRunner {
    object HISTOGRAM {
        suspend fun readHistogram(
            start: Long, end: Long, sliceDuration: Long, limit: Int,
            read: suspend (Long, Long, Long, Int) -> Histogram?,
        ) = read(start, end, sliceDuration, limit)
    }

    object RECORDS {
        @Suppress("UNUSED_PARAMETER")
        suspend fun readRecords(
            source: HistogramSource, start: Long, end: Long, limit: Int, pageToken: String?, pageSize: Int, apiLevel: Int,
        ) = RecordsRead(source.readRecords(start, end, limit, pageToken), limit)
    }
}

internal class PageCursor(
    val sliceStart: Long,
    val sliceDuration: Long,
    val sliceEnd: Long?,
    val pageSize: Int?,
    val pageToken: String?,
    val sliceEnds: List<Long>,
    val strict: Boolean,
) {
    fun toToken() = listOf(
        sliceStart, sliceDuration, sliceEnd ?: "", pageSize ?: "", pageToken ?: "", strict, sliceEnds.joinToString(";")
    ).joinToString(",")

    companion object {
        fun fromToken(token: String): PageCursor {
            val f = token.split(",")
            return PageCursor(
                f[0].toLong(), f[1].toLong(), f[2].toLongOrNull(), f[3].toIntOrNull(), f[4].ifEmpty { null },
                f[6].split(";").filter { it.isNotEmpty() }.map { it.toLong() }, f[5].toBoolean()
            )
        }
    }
}

class PageRequest(val dataType: String, val start: Instant, val end: Instant, val pageSize: Int, val pageToken: String?)

class PageService internal constructor(
    val client: HealthConnectManager,
    val workContext: CoroutineContext,
    val mapper: RecordMapper,
    val recordReader: RecordReader,
    val routeFormatter: RouteFormatter,
    val changeReader: ChangeReader,
    val secondChangeReader: ChangeReader,
    private val pageReader: PagingHistogramReader,
    val packageName: String,
) {
    /** Caps concurrent page loads. */
    val semaphore = Semaphore(4)

    /** Answers the page's items as maps, summaries first, and the token of the next page (null on the last). */
    suspend fun fetchPage(request: PageRequest, result: ResultCallback) {
        val cursor = request.pageToken?.let { PageCursor.fromToken(it) }
        val page = pageReader.readPage(request.start, request.end, request.pageSize, cursor)
            ?: throw IllegalArgumentException("Page token ${request.pageToken} is past the end of the read")
        val items = page.items.map { it as? Map<*, *> ?: RecordMapper.mapRecords(mapper, it as HealthRecord, request.dataType).first() }
        result.success(mapOf("items" to items, "next" to page.next?.toToken()))
    }
}

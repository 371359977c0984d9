/*
 * readPage is the entry point, and each call reads records for one slice of the range. A call
 * without a record-read token takes its slice end from the cursor's stored ends, or from
 * scanForPage when none remain. A call with a token resumes the same slice from the cursor's
 * stored end and read size. Only the first page, read with no cursor, gets summaries from
 * histogramCache placed ahead of its records. Callers must pass back the returned cursor to get
 * the next page.
 */
package unnamed

import android.os.Build
import java.time.Instant

/**
 * Reads records page by page over a time range. Each page covers one slice whose end
 * comes from a histogram of record counts, and the returned [PageCursor] tells where
 * the next page starts.
 *
 * Strict readers on API 36 and above may fill a page from a single record count
 * over the whole range.
 */
internal class PagingHistogramReader(
    private val source: HistogramSource,
    private val apiLevel: Int,
    private val strict: Boolean
) {
    /**
     * Uses the same source and API level as the record reads.
     */
    private val histogramCache: HistogramCache = HistogramCache(source, apiLevel)
    /**
     * When true, the first page can pass an exact record count to histogramCache.
     */
    private val fastPath: Boolean = strict && apiLevel >= 36

    /**
     * Looks for a histogram from [start] to [end], skipping ahead to the next record at
     * most [MAX_SCAN_ATTEMPTS] times. Returns null when the source finds no later record.
     */
    suspend fun scanForPage(
        start: Long,
        end: Long,
        sliceDuration: Long,
        limit: Int
    ): HistogramScan? {
        // For example, with cursor 0, end 10000 and sliceDuration 200, the slice end is 1000,
        // because the duration is raised to at least one second.
        var cursor = start
        repeat(MAX_SCAN_ATTEMPTS) {
            val histogram = QueryRunner.HISTOGRAM.readHistogram(cursor, end, sliceDuration, limit, source::histogram)
            if (histogram != null) {
                return HistogramScan(cursor, histogram)
            }
            val nextTime = source.nextRecordTime(cursor, end) ?: return null
            // Skip ahead only when the next record lies at or past that slice end. A record at
            // 1500 moves the cursor there, while a record at 400 yields one zero-count slice
            // ending at 1000.
            val advances =
                nextTime >= minOf(end, cursor + sliceDuration.coerceAtLeast(MILLIS_PER_SECOND))
            if (advances) {
                cursor = nextTime
                return@repeat
            }
            return HistogramScan(
                cursor,
                Histogram(
                    listOf(minOf(end, cursor + sliceDuration.coerceAtLeast(MILLIS_PER_SECOND))),
                    listOf(0L),
                    sliceDuration
                )
            )
        }
        // Both attempts skipped ahead, so a zero-count slice is built from the last cursor.
        return HistogramScan(
            cursor,
            Histogram(
                listOf(minOf(end, cursor + sliceDuration.coerceAtLeast(MILLIS_PER_SECOND))),
                listOf(0L),
                sliceDuration
            )
        )
    }

    suspend fun readPage(
        earliest: Instant,
        latest: Instant,
        pageSize: Int,
        start: PageCursor?
    ): ReadPage? {
        val readStart = earliest.toEpochMilli()
        val end = latest.toEpochMilli()
        val position = start?.pageToken
        var sliceStart: Long
        var sliceDuration: Long
        var sliceEnds: List<Long>
        var count: Long?
        val sliceEnd: Long
        val readLimit: Int
        // The stored sliceEnd and pageSize are set whenever a cursor carries a token, so the !!
        // assertions hold.
        if (start != null && position != null) {
            // Continue the record read of the slice stored in the cursor.
            sliceStart = start.sliceStart
            sliceEnd = start.sliceEnd!!
            readLimit = start.pageSize!!
            sliceDuration = start.sliceDuration
            sliceEnds = start.sliceEnds
            // A cursor is present, so no summaries are built and the count is not needed.
            count = null
        } else {
            sliceStart = start?.sliceStart ?: readStart
            // Also catches an empty or reversed range when there is no cursor.
            if (sliceStart >= end) {
                reportError("Page token ${start?.toToken()} is past the end of the read")
                return null
            }
            sliceDuration = start?.sliceDuration ?: 0L
            sliceEnds = start?.sliceEnds ?: emptyList()
            if (sliceEnds.isEmpty()) {
                val initialDuration = if (start == null) {
                    minOf(end - sliceStart, MAX_SLICE_MILLIS)
                } else {
                    // Later scans widen the stored duration eightfold, so 60000 ms becomes 480000
                    // ms.
                    sliceDuration shl 3
                }
                val scan = scanForPage(sliceStart, end, initialDuration, pageSize)
                if (scan == null) {
                    // No record follows the cursor, so the read ends with an empty page.
                    if (start != null) {
                        return ReadPage(emptyList(), null)
                    }
                    if (fastPath) {
                        if (initialDuration >= end - readStart) {
                            return ReadPage(emptyList(), null)
                        }
                        // On the fast path, a whole-range count lets histogramCache summarize
                        // without its own counting.
                        val total = source.countRecords(readStart, end)
                        return ReadPage(histogramCache.read(readStart, pageSize, total, end), null)
                    }
                    return ReadPage(histogramCache.read(readStart, pageSize, null, end), null)
                }
                sliceStart = scan.start
                sliceEnds = scan.histogram.sliceEnds
                sliceDuration = scan.histogram.sliceDuration
                // This is the first slice's count, used below for the fast-path summary.
                count = scan.histogram.counts.first()
            } else {
                count = null
            }
            // The first remaining slice end bounds this page.
            sliceEnd = sliceEnds.first()
            sliceEnds = sliceEnds.drop(1)
            // A fresh slice is read with the largest limit, and the remaining ends ride along in
            // the cursor.
            readLimit = MAX_PAGE_SIZE
        }

        val result = QueryRunner.RECORDS.readRecords(
            source,
            sliceStart,
            sliceEnd,
            readLimit,
            position,
            pageSize,
            apiLevel
        )
        val batch = result.batch
        // Keeps only records in the half-open slice [sliceStart, sliceEnd).
        val inSlice = batch.records.filter {
            val time = it.time.toEpochMilli()
            time >= sliceStart && time < sliceEnd
        }

        // The exact count is passed only when one slice spans the whole range and is read in full.
        // With no cursor, count came from the scan, and records already read are subtracted from
        // it.
        val summaries = when {
            start != null -> emptyList()
            !fastPath || sliceStart != readStart || sliceEnd < end || batch.nextPageToken != null ->
                histogramCache.read(readStart, pageSize, null, end)
            else ->
                histogramCache.read(readStart, pageSize, count!! - countInRange(inSlice, readStart, sliceEnd), sliceEnd)
        }

        val next = if (batch.nextPageToken != null) {
            // From API 34, the next read size is the smallest of four times the previous size,
            // pageSize divided by the most samples in a record, and 5000, and at least 1. For
            // example, 100, 1000 and 4 give min(400, 250, 5000) = 250.
            val maxSamples = batch.records.maxOfOrNull { it.samples.size } ?: 0
            val previousSize = result.pageSize
            val nextSize = if (apiLevel < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                previousSize
            } else {
                minOf(
                    previousSize.toLong() shl 2,
                    minOf(pageSize.toLong() / maxOf(1, maxSamples), MAX_PAGE_SIZE.toLong())
                ).toInt().coerceAtLeast(1)
            }
            // Storing the larger of the previous and new size means the read size never shrinks.
            PageCursor(
                sliceStart,
                sliceDuration,
                sliceEnd,
                maxOf(previousSize, nextSize),
                batch.nextPageToken,
                sliceEnds,
                strict
            )
        } else if (sliceEnd >= end) {
            // The slice reached the range end with no token left, so paging stops.
            null
        } else if (inSlice.isNotEmpty() && countInRange(inSlice, sliceStart, sliceEnd) <= pageSize / 2) {
            // The next page starts at this slice's end and reuses the remaining stored ends
            // without a new scan.
            PageCursor(sliceEnd, sliceDuration, null, null, null, sliceEnds, strict)
        } else {
            // Jump to the next record after this slice and drop the slice ends before it.
            val nextStart = source.nextRecordTime(sliceEnd, end)
            // No record after this slice means there are no further pages.
            if (nextStart != null) {
                PageCursor(
                    nextStart,
                    sliceDuration,
                    null,
                    null,
                    null,
                    sliceEnds.filter { it > nextStart },
                    strict
                )
            } else {
                null
            }
        }
        // Summaries come before the slice's records.
        return ReadPage(summaries + inSlice, next)
    }

    /**
     * MAX_SCAN_ATTEMPTS limits how often a scan skips ahead, and MAX_PAGE_SIZE caps both a fresh
     * slice read and a grown page size.
     */
    private companion object {
        const val MAX_SCAN_ATTEMPTS = 2
        const val MILLIS_PER_SECOND = 1000L
        const val MAX_PAGE_SIZE = 5000
    }
}

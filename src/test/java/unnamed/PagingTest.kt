/*
 * Checks paged reads of heart-rate data in two ways. One test writes twelve samples and pages
 * through them with DataPageLoader until no token is left. The other two drive
 * PagingHistogramReader against SetSource, whose histogram, next-record and read answers are fixed
 * when it is built. That lets each scan and each cursor step be checked against exact numbers,
 * including a slice duration widened from 60000 to 480000 ms and a page size raised from 100 to
 * 250.
 */
package unnamed

import android.health.connect.LocalHealthConnectManager
import android.health.connect.datatypes.HeartRateRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import kotlin.coroutines.EmptyCoroutineContext

/** A source with set answers, recording the slice durations that histograms are asked for. */
private class SetSource(
    val histogramFrom: Long? = null,
    val nextTimes: List<Long> = emptyList(),
    val batch: RecordBatch = RecordBatch(emptyList(), null),
) : HistogramSource {
    /**
     * Holds each slice duration asked for, in order, so a test can see how far the reader widened
     * its slice.
     */
    val durations = ArrayList<Long>()
    /**
     * Moves ahead on each nextRecordTime call; once nextTimes is used up every later call gives
     * null.
     */
    private var next = 0

    override suspend fun histogram(start: Long, end: Long, sliceDuration: Long, limit: Int): Histogram? {
        durations += sliceDuration
        // A start at or after histogramFrom gets one slice ending at end with a count of 1; any
        // earlier start, or a null histogramFrom, gets null.
        return if (histogramFrom != null && start >= histogramFrom) Histogram(listOf(end), listOf(1), sliceDuration) else null
    }

    override suspend fun nextRecordTime(from: Long, end: Long) = nextTimes.getOrNull(next++)

    override suspend fun countRecords(start: Long, end: Long) = 0L

    override suspend fun readRecords(start: Long, end: Long, limit: Int, pageToken: String?) = batch
}

@RunWith(RobolectricTestRunner::class)
class PagingTest {
    private val t0 = Instant.parse("2026-12-24T08:00:00Z").toEpochMilli()

    /**
     * Builds a 1 ms heart-rate record holding samples copies of a rate of 70, all at its start
     * time.
     */
    private fun sample(time: Long, samples: Int) = SampleRecord(
        Instant.ofEpochMilli(time), Instant.ofEpochMilli(time + 1),
        List(samples) { HeartRateRecord.HeartRateSample(70, Instant.ofEpochMilli(time)) },
        RecordFactory.metadata(0, null, null, null)
    )

    @Test
    fun fetchPageGivesEverySampleOnceOverSeveralPages() = runBlocking<Unit> {
        val context = RuntimeEnvironment.getApplication()
        val client = LocalHealthConnectManager(context, PERMISSIONS)
        val scope = PluginScope(coroutineContext)
        val manager = HealthDataManager(client, scope, 9)
        for (i in 0 until 12) {
            write(manager, "dataTypeKey" to "HEART_RATE", "startTime" to t0 + i * 60_000, "endTime" to t0 + i * 60_000 + 1, "value" to 60 + i)
        }
        val service = HealthDataRepository(client, EmptyCoroutineContext, context, RecordMapper()).keyListeners as PageService
        val pages = ArrayList<List<*>>()
        var token: String? = null
        do {
            val answer = Answer()
            // The window opens 1 ms before the first sample and ends an hour after t0, so all
            // twelve samples fall inside it.
            DataPageLoader(service, PageRequest("HEART_RATE", Instant.ofEpochMilli(t0 - 1), Instant.ofEpochMilli(t0 + 3_600_000), 5, token), answer)(scope)
            val result = answer.value.await() as Map<*, *>
            pages += result["items"] as List<*>
            token = result["next"] as String?
        } while (token != null)
        assertTrue(pages.size > 2)
        // The first item of the first page carries the total, 12, as "count"; no later page has a
        // count.
        assertEquals(12L, (pages[0][0] as Map<*, *>)["count"])
        assertTrue(pages.drop(1).all { page -> page.none { (it as Map<*, *>).containsKey("count") } })
        val values = pages.flatten().mapNotNull { (it as Map<*, *>)["value"] }
        // Each sample's value comes back once, in time order, as a one-element list: 60 to 71.
        assertEquals((60L until 72L).map { listOf(it) }, values)

        val past = Answer()
        // A cursor that starts at the read's end, an hour after t0, is refused with the message
        // that names its token.
        val end = PageCursor(t0 + 3_600_000, 1000, null, null, null, emptyList(), false).toToken()
        DataPageLoader(service, PageRequest("HEART_RATE", Instant.ofEpochMilli(t0), Instant.ofEpochMilli(t0 + 3_600_000), 5, end), past)(scope)
        assertEquals("error getDataPage(HEART_RATE): Page token $end is past the end of the read", past.value.await())
    }

    @Test
    fun scanForPageRaisesShortSlicesAndSkipsToLaterRecords() = runBlocking<Unit> {
        // With no histogram and a next record at 400, the scan starts at 0 and gives one empty
        // slice ending at 1000, although 200 ms was asked for.
        val near = PagingHistogramReader(SetSource(nextTimes = listOf(400)), 35, false).scanForPage(0, 10000, 200, 10)!!
        assertEquals(0L, near.start)
        assertEquals(listOf(1000L), near.histogram.sliceEnds)
        assertEquals(listOf(0L), near.histogram.counts)
        // Histograms exist only from 1500 and the next record is at 1500, so the scan jumps there
        // and gives one slice reaching the end, 10000.
        val far = PagingHistogramReader(SetSource(histogramFrom = 1500, nextTimes = listOf(1500)), 35, false).scanForPage(0, 10000, 200, 10)!!
        assertEquals(1500L, far.start)
        assertEquals(listOf(10000L), far.histogram.sliceEnds)
        // With no histogram and no later record, there is no page to find.
        assertNull(PagingHistogramReader(SetSource(), 35, false).scanForPage(0, 10000, 200, 10))
        // The first jump lands on 3000 and the scan goes on to 6000; the page starts at 6000 with
        // a single slice ending at 7000.
        val twice = PagingHistogramReader(SetSource(nextTimes = listOf(3000, 6000)), 35, false).scanForPage(0, 10000, 200, 10)!!
        assertEquals(6000L, twice.start)
        assertEquals(listOf(7000L), twice.histogram.sliceEnds)
    }

    @Test
    fun readPageContinuesCursorsAndGrowsTheReadSize() = runBlocking<Unit> {
        val widen = SetSource()
        val reader = PagingHistogramReader(widen, 35, false)
        // The cursor's slice is 60000 ms and no histogram is found, so the one duration asked for
        // is 480000, eight times the slice.
        assertEquals(0, reader.readPage(Instant.ofEpochMilli(0), Instant.ofEpochMilli(10_000_000), 10,
            PageCursor(0, 60_000, null, null, null, emptyList(), false))!!.items.size)
        assertEquals(listOf(480_000L), widen.durations)
        // A window whose start equals its end gives null.
        assertNull(reader.readPage(Instant.ofEpochMilli(5), Instant.ofEpochMilli(5), 10, null))

        val records = listOf(sample(999, 1), sample(1000, 4), sample(2000, 1))
        val resumed = PagingHistogramReader(SetSource(batch = RecordBatch(records, "7")), 35, false)
            .readPage(Instant.ofEpochMilli(0), Instant.ofEpochMilli(10_000), 1000, PageCursor(1000, 1000, 2000, 100, "3", listOf(5000), false))!!
        assertEquals(listOf(records[1]), resumed.items)
        val next = resumed.next!!
        // The page size grows from 100 to 250 with the reader built with 35; the one built with 33
        // below keeps 100.
        assertEquals(250, next.pageSize)
        assertEquals("7", next.pageToken)
        assertEquals(2000L, next.sliceEnd)
        // The cursor's pending slice ends go into the token and come back out of it unchanged.
        assertEquals(listOf(5000L), PageCursor.fromToken(next.toToken()).sliceEnds)
        val old = PagingHistogramReader(SetSource(batch = RecordBatch(records, "7")), 33, false)
            .readPage(Instant.ofEpochMilli(0), Instant.ofEpochMilli(10_000), 1000, PageCursor(1000, 1000, 2000, 100, "3", emptyList(), false))!!
        assertEquals(100, old.next!!.pageSize)
    }
}

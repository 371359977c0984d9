/*
 * The pieces that RecordAggregator reduces sessions with: the timed entries of a session, the
 * entries tagged with their origin, their overlaps with the window, and the buckets they fill.
 */
package unnamed

import java.time.Duration
import java.time.Instant

/** A timed part of a session; stage is the platform's sleep stage type (0 for the whole session). */
data class TimeEntry(val start: Instant, val end: Instant, val stage: Int = 0)

object RecordEntries {
    /** Sleep stage names and the platform's stage types. */
    val STAGES = mapOf(
        "SLEEP_AWAKE" to 1, "SLEEP_ASLEEP" to 2, "SLEEP_OUT_OF_BED" to 3, "SLEEP_LIGHT" to 4,
        "SLEEP_DEEP" to 5, "SLEEP_REM" to 6, "SLEEP_AWAKE_IN_BED" to 7,
    )

    /** SLEEP_SESSION gives the whole session, a stage name the stages of that type. */
    fun bucketEntries(record: MinuteRecord, type: String): List<TimeEntry> =
        if (type == "SLEEP_SESSION") listOf(TimeEntry(record.start, record.end))
        else record.entries.filter { it.stage == STAGES[type] }
}

/** How far before a window the reads start, so that records running into it are found. */
object Lookback {
    val SESSION: Duration = Duration.ofDays(1)
    val SAMPLE: Duration = Duration.ofHours(1)
}

class RecordEntry(val start: Instant, val end: Instant, val name: String)

class OverlapRecord(val start: Long, val end: Long, val name: String)

/** Orders overlaps by start, then by end. */
class RecordComparator(val kind: Int) : Comparator<OverlapRecord> {
    override fun compare(a: OverlapRecord, b: OverlapRecord) = compareValuesBy(a, b, { it.start }, { it.end })
}

class BucketAccumulator {
    var total = 0L
    val names = LinkedHashSet<String>()
}

class AggregatedBucket(val start: Instant, val end: Instant, val value: Double, val names: List<String>)

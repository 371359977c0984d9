/*
 * Reads records from a health client and reduces them. aggregateBuckets pages MinuteRecord data
 * from a lookback before the window, clips entries to the window, and splits it into fixed-length
 * buckets with covered minutes and origin names. readFilteredRecords makes one descending query
 * ending at an instant and keeps records timed at or after it, returned oldest first.
 * readExcludingRecords pages MinuteRecord data up to an instant and keeps records ending after it.
 */
package unnamed

import android.health.connect.HealthConnectManager
import java.time.Duration
import java.time.Instant
import java.util.Collections
import java.util.HashSet

class RecordAggregator(val client: HealthConnectManager) {

    constructor(client: HealthConnectManager, utils: HealthUtils?) : this(client)

    public suspend fun aggregateBuckets(
        type: String,
        start: Instant,
        end: Instant,
        interval: Duration,
        filterUids: List<*>
    ): List<Any?>? {
        // interval must be positive; an empty or reversed window then returns an empty list
        // without any read.
        if (interval.isNegative || interval.isZero) {
            throw IllegalArgumentException("Argument 'interval' must be positive, not $interval")
        }
        if (!start.isBefore(end)) return emptyList()

        // Reading starts Lookback.SESSION before start, clamped at EPOCH, so entries that begin
        // earlier but run into the window are fetched.
        var earliestTime = start.minus(Lookback.SESSION)
        if (earliestTime < Instant.EPOCH) earliestTime = Instant.EPOCH
        val fetchStart = if (start <= earliestTime) start else earliestTime

        val allRecords = ArrayList<RecordEntry>()
        var pageToken: String? = null

        do {
            val recordType = RecordTypes.of(MinuteRecord::class.java)
            if (!fetchStart.isBefore(end)) {
                Failures.illegalArgument("end time needs be after start time")
                return null
            }
            val request = RecordsQuery(
                recordType = recordType,
                timeRange = TimeRange(fetchStart, end, null),
                pageSize = 500,
                pageToken = pageToken
            )
            val response = RecordReader.readPage(client, request)
            HealthUtils.withoutExcluded(filterUids, response.records).filterIsInstance<MinuteRecord>().forEach { r ->
                val origin = r.source.origin.name
                // Each record is expanded by RecordEntries.bucketEntries for the requested type,
                // and every timed entry is tagged with the record's origin name.
                for (e in RecordEntries.bucketEntries(r, type)) {
                    allRecords.add(RecordEntry(e.start, e.end, origin))
                }
            }
            pageToken = response.pageToken
        } while (pageToken != null)

        // Positive intervals under a millisecond pass the first check but are rejected here,
        // because buckets are measured in whole milliseconds.
        if (interval < Duration.ofMillis(1L)) {
            throw IllegalArgumentException("Buckets must be at least a millisecond long, not $interval")
        }

        val startMs = start.toEpochMilli()
        val endMs = end.toEpochMilli()
        var buckets: List<AggregatedBucket> = emptyList()

        if (startMs < endMs) {
            // Buckets are interval long unless interval exceeds the window, which then becomes one
            // bucket. Example: a 90-minute window with a 60-minute interval gives 3,600,000 ms
            // buckets, while a 2-hour interval gives one 5,400,000 ms bucket.
            var bucketMs = endMs - startMs
            if (interval <= Duration.ofMillis(bucketMs)) {
                bucketMs = interval.toMillis()
            }

            // summarise entries
            val overlaps = ArrayList<OverlapRecord>()

            // Entries are clipped to startMs through endMs, and those with no positive overlap are
            // dropped.
            allRecords.forEach { e ->
                val overlapStart = Math.max(e.start.toEpochMilli(), startMs)
                val overlapEnd = Math.min(e.end.toEpochMilli(), endMs)
                if (overlapStart < overlapEnd) {
                    overlaps.add(
                        OverlapRecord(
                            overlapStart,
                            overlapEnd,
                            e.name
                        )
                    )
                }
            }

            val sortedOverlaps = overlaps.sortedWith(RecordComparator(5))
            val distributed = sortedMapOf<Long, BucketAccumulator>()
            // cursor marks the end of time already added to totals, so overlapping entries from
            // different origins are not counted twice.
            var cursor = startMs

            for (overlap in sortedOverlaps) {
                val overlapStart = overlap.start
                val overlapEnd = overlap.end
                val name = overlap.name
                // Indices are bucket offsets from startMs, and subtracting 1 keeps an overlap that
                // ends on a boundary out of the next bucket. Example: startMs 0, bucketMs 60000
                // and overlap 30000 to 120000 give indices 0 to 1.
                val firstIndex = (overlapStart - startMs) / bucketMs
                val lastIndex = (overlapEnd - 1 - startMs) / bucketMs

                var i = firstIndex
                while (i <= lastIndex) {
                    // Every touched bucket records the origin name, even when its time was already
                    // counted.
                    distributed.getOrPut(i) { BucketAccumulator() }.names.add(name)
                    i++
                }

                // only the part not already counted by an earlier overlap adds to the totals
                val from = Math.max(overlapStart, cursor)
                if (from < overlapEnd) {
                    var j = (from - startMs) / bucketMs
                    while (j <= lastIndex) {
                        val acc = distributed.getValue(j)
                        val bs = j * bucketMs + startMs
                        // Each bucket gains the part of from to overlapEnd inside it, clipped at
                        // endMs. Example: bucketMs 60000, from 30000 and overlapEnd 120000 give
                        // 30000 to bucket 0 and 60000 to bucket 1.
                        acc.total = Math.min(overlapEnd, Math.min(bs + bucketMs, endMs)) - Math.max(from, bs) + acc.total
                        j++
                    }
                    cursor = overlapEnd
                }
            }

            // Only buckets touched by an overlap appear, in index order from the sorted map. The
            // last bucket ends at endMs, and totals are converted from milliseconds to minutes.
            buckets = distributed.map { (index, acc) ->
                val bs = index * bucketMs + startMs
                val be = Math.min(bs + bucketMs, endMs)
                val minutes = acc.total / 60_000.0
                val names = acc.names.toList()
                AggregatedBucket(
                    Instant.ofEpochMilli(bs),
                    Instant.ofEpochMilli(be),
                    minutes,
                    names
                )
            }
        }

        return buckets.map {
            RecordFactory.toPoint(it.value, it.start, it.end, it.names)
        }
    }

    /**
     * Queries from Lookback.SAMPLE before startTime up to startTime, newest first, as a single
     * page of pageSize from dataOrigins.
     */
    public suspend fun readFilteredRecords(
        dataType: DataType,
        startTime: Instant,
        pageSize: Int,
        excludedEntities: HashSet<String>,
        dataOrigins: Set<String>
    ): List<HealthRecord>? {

        val earliestTime = startTime.minus(Lookback.SAMPLE)
        val fixedStartTime = if (earliestTime < Instant.EPOCH) Instant.EPOCH else earliestTime

        // A startTime at or before EPOCH leaves no window, so an empty list is returned.
        if (!fixedStartTime.isBefore(startTime)) {
            return emptyList()
        }
        if (!fixedStartTime.isBefore(startTime)) {
            Failures.illegalArgument("end time needs be after start time")
            return null
        }

        val response =
            client.readRecords(
                RecordsQuery(
                    recordType = dataType,
                    timeRange = TimeRange(fixedStartTime, startTime, null),
                    origins = dataOrigins,
                    ascending = false,
                    pageSize = pageSize
                )
            )

        val filteredRecords = ArrayList<HealthRecord>()
        for (record in response.records) {
            // Only the listed record kinds yield a time; any other record gets null and is
            // dropped.
            val time: Instant? = when (record) {
                is SampleRecord -> record.time
                is ReadingRecord -> record.time
                is MeasurementRecord -> record.time
                is EventRecord -> record.time
                is PointRecord -> record.time
                else -> null
            }
            // A record is kept when its time is not before startTime and its metadata id is not in
            // excludedEntities.
            if (time != null && !time.isBefore(startTime) &&
                !excludedEntities.contains(record.metadata().id)
            ) {
                filteredRecords.add(record)
            }
        }

        if (filteredRecords.size <= 1) {
            return filteredRecords.toList()
        }

        // Reversing turns the newest-first query order into oldest first.
        val finalRecords = filteredRecords.toMutableList()
        Collections.reverse(finalRecords)
        return finalRecords
    }

    /**
     * Pages MinuteRecord data from Lookback.SESSION before startTime up to startTime, 500 per
     * page, and returns the kept records in page order.
     */
    public suspend fun readExcludingRecords(
        startTime: Instant,
        excludedEntities: HashSet<String>,
        dataOrigins: Set<String>
    ): List<MinuteRecord>? {
        val earliestTime = startTime.minus(Lookback.SESSION)
        val fixedStartTime = if (earliestTime < Instant.EPOCH) Instant.EPOCH else earliestTime

        if (!fixedStartTime.isBefore(startTime)) {
            return emptyList()
        }

        val allRecords = ArrayList<MinuteRecord>()
        var pageToken: String? = null

        do {
            val recordType = RecordTypes.of(MinuteRecord::class.java)
            if (!fixedStartTime.isBefore(startTime)) {
                Failures.illegalArgument("end time needs be after start time")
                return null
            }
            val response =
                RecordReader.readPage(
                    client,
                    RecordsQuery(
                        recordType = recordType,
                        timeRange = TimeRange(fixedStartTime, startTime, null),
                        origins = dataOrigins,
                        pageSize = 500,
                        pageToken = pageToken
                    )
                )

            allRecords +=
                response.records.filterIsInstance<MinuteRecord>().filter {
                    // A record is kept only if it ends after startTime and its source id is not
                    // excluded.
                    it.end.isAfter(startTime) && !excludedEntities.contains(it.source.id)
                }

            pageToken = response.pageToken
        } while (pageToken != null)

        return allRecords
    }
}

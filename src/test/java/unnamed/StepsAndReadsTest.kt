/*
 * Checks writing and reading through the manager against a client with set permissions. Records go
 * in through write and writeHealthData. They are then totalled by getTotalSteps, read by each kind
 * of HealthRecordsRequestRunner, and bucketed or filtered by RecordAggregator. Times are minute
 * offsets from t0, so the expected totals, bucket sizes and dates can be worked out by hand. A
 * client built with no permissions shows how each path reports the security error.
 */
package unnamed

import android.health.connect.AggregateRecordsGroupedByDurationResponse
import android.health.connect.AggregateRecordsResponse
import android.health.connect.HealthConnectException
import android.health.connect.LocalHealthConnectManager
import android.health.connect.ReadRecordsResponse
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.datatypes.StepsRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class StepsAndReadsTest {
    private val t0 = Instant.parse("2026-12-24T08:00:00Z")
    private fun at(minutes: Long) = t0.plus(Duration.ofMinutes(minutes))
    private fun ms(minutes: Long) = at(minutes).toEpochMilli()

    /**
     * An empty permission list gives a client on which inserts and reads fail with a security
     * error.
     */
    private fun client(permissions: List<String> = PERMISSIONS) =
        LocalHealthConnectManager(RuntimeEnvironment.getApplication(), permissions)

    /**
     * Gives the write's answer: true, an error string or "resultValue".
     */
    private suspend fun HealthDataManager.put(type: String, from: Long, to: Long, value: Number) =
        write(this, "dataTypeKey" to type, "startTime" to ms(from), "endTime" to ms(to), "value" to value)

    @Test
    fun writtenStepsAreTotalledAndExcludedByIdPageByPage() = runBlocking<Unit> {
        val manager = HealthDataManager(client(), PluginScope(coroutineContext), 9)
        // A store holding no steps totals 0, while an empty range, start equal to end, gives null.
        assertEquals(0L, manager.getTotalSteps(at(0), at(60)))
        assertEquals(true, manager.put("STEPS", 0, 30, 3000))
        assertEquals(true, manager.put("STEPS", 40, 50, 1200))
        assertEquals(4200L, manager.getTotalSteps(at(0), at(60)))
        assertNull(manager.getTotalSteps(at(60), at(60)))

        val first = manager.healthClient.readRecords(RecordsQuery(RecordTypes.of(StepCountRecord::class.java), TimeRange(at(0), at(60), null)))
        assertEquals(4200L, manager.getTotalStepsExcluding(at(0), at(60), listOf("other")))
        // The first record read is the 0–30 one, so leaving out its id leaves 1200; an id that
        // matches nothing leaves all 4200.
        assertEquals(1200L, manager.getTotalStepsExcluding(at(0), at(60), listOf(first.records[0].metadata().id)))
        // An end before the start gives null.
        assertNull(manager.getTotalStepsExcluding(at(60), at(0), emptyList<Any>()))
    }

    @Test
    fun writeHealthDataAnswersEachBranch() = runBlocking<Unit> {
        val client = client()
        val manager = HealthDataManager(client, PluginScope(coroutineContext), 9)
        assertEquals("error writeData(STEPS): Start time ${at(5)} must be before end time ${at(1)}", manager.put("STEPS", 5, 1, 10))
        assertEquals("resultValue", manager.put("NOPE", 0, 1, 1))
        // A heart rate of 900 gets the same "resultValue" answer as an unknown key.
        assertEquals("resultValue", manager.put("HEART_RATE", 0, 1, 900))
        assertEquals(true, manager.put("WEIGHT", 10, 10, 70.5))
        val weights = manager.healthClient.readRecords(RecordsQuery(RecordTypes.of(MeasurementRecord::class.java), TimeRange(at(0), at(60), null)))
        // The weight written with equal start and end reads back as 70.5 kg.
        assertEquals(70.5, (weights.records.single() as MeasurementRecord).kilograms, 1e-9)

        val workouts = HealthDataManager(client, PluginScope(coroutineContext), null as HealthUtils?)
        // An unknown activity answers "resultValue" before the missing times are ever read.
        assertEquals("resultValue", write(workouts, "activityType" to "JUGGLING"))
        assertEquals(true, write(workouts, "activityType" to "RUNNING", "startTime" to ms(0), "endTime" to ms(30), "title" to "Run"))
        val run = manager.healthClient.readRecords(RecordsQuery(RecordTypes.of(WorkoutRecord::class.java), TimeRange(at(0), at(60), null)))
        assertEquals("Run", (run.records.single() as WorkoutRecord).title)

        val unpermitted = HealthDataManager(client(emptyList()), PluginScope(coroutineContext), 9)
        // Without permission the insert fails, and the error names insertRecords and the type.
        assertEquals("error insertRecords(STEPS): No Health Connect permission granted", unpermitted.put("STEPS", 0, 1, 5))
        val answer = Answer()
        HealthDataManager.onDataTypeNotFound("NOPE", answer)
        // An unknown data type is answered false.
        assertEquals(false, answer.value.await())
    }

    @Test
    fun runnerServesEachKindAndThrowsTheManagersError() = runBlocking<Unit> {
        val manager = HealthDataManager(client(), PluginScope(coroutineContext), 9)
        manager.put("STEPS", 0, 30, 3000)
        manager.put("STEPS", 40, 50, 1200)
        val range = TimeRange(at(0), at(60), null)
        // A metric named NOPE sits beside the step total and does not change it: the total is
        // still 4200.
        val metrics = setOf(StepCountRecord.TOTAL, MetricKey("NOPE"))
        @Suppress("UNCHECKED_CAST")
        val total = HealthRecordsRequestRunner(manager, AggregateQuery(metrics, range, emptySet()), 0)() as AggregateRecordsResponse<Long>
        assertEquals(4200L, total.get(StepsRecord.STEPS_COUNT_TOTAL))
        val groups = HealthRecordsRequestRunner(manager, GroupedAggregateQuery(metrics, range, emptySet(), Duration.ofMinutes(30)), 1)() as List<*>
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf(3000L, 1200L), groups.map { (it as AggregateRecordsGroupedByDurationResponse<Long>).get(StepsRecord.STEPS_COUNT_TOTAL) })
        val token = HealthRecordsRequestRunner(manager, ChangesTokenQuery(setOf(RecordTypes.of(StepCountRecord::class.java)), emptySet()), 2)()
        assertEquals("2", (token as ChangeLogTokenResponse).token)
        val stepType = RecordTypes.of(StepCountRecord::class.java)
        // Newest first with a page size of 1 gives the 40–50 record; its next-page token then
        // leads to the 0–30 one.
        val read = HealthRecordsRequestRunner(manager, RecordsReadQuery(stepType, range, ascending = false, pageSize = 1), 3)() as ReadRecordsResponse<*>
        assertEquals(ms(40), (read.records.single() as StepsRecord).startTime.toEpochMilli())
        val rest = HealthRecordsRequestRunner(manager, RecordsReadQuery(stepType, range, pageSize = 1, pageToken = read.nextPageToken.toString()), 3)()
        assertEquals(ms(0), ((rest as ReadRecordsResponse<*>).records.single() as StepsRecord).startTime.toEpochMilli())
        // No records come from the other.app origin, so the read is empty.
        val other = HealthRecordsRequestRunner(manager, RecordsReadQuery(stepType, range, origins = setOf("other.app")), 3)()
        assertTrue((other as ReadRecordsResponse<*>).records.isEmpty())

        val unpermitted = HealthDataManager(client(emptyList()), PluginScope(coroutineContext), 9)
        // The runner passes on the manager's HealthConnectException as it is, so its code is still
        // ERROR_SECURITY.
        val error = assertThrows(HealthConnectException::class.java) {
            runBlocking { HealthRecordsRequestRunner(unpermitted, AggregateQuery(metrics, range, emptySet()), 0)() }
        }
        assertEquals(HealthConnectException.ERROR_SECURITY, error.errorCode)
    }

    @Test
    fun aggregateBucketsSplitsSessionsIntoCoveredMinutes() = runBlocking<Unit> {
        val client = client()
        val manager = HealthDataManager(client, PluginScope(coroutineContext), 9)
        manager.put("SLEEP_DEEP", 60, 150, 0)
        manager.put("SLEEP_SESSION", 90, 120, 0)
        val aggregator = RecordAggregator(client)
        // Deep sleep covers 60–150. The hourly buckets from 60 hold 60 minutes for 60–120 and 30
        // for 120–150, and the second bucket starts at minute 120.
        val hourly = aggregator.aggregateBuckets("SLEEP_DEEP", at(60), at(180), Duration.ofHours(1), emptyList<Any>())!!
        assertEquals(listOf(60.0, 30.0), hourly.map { (it as Map<*, *>)["value"] })
        assertEquals(ms(120), (hourly[1] as Map<*, *>)["date_from"])
        // Overlapping sessions count their shared minutes once; a longer interval makes one bucket.
        val sessions = aggregator.aggregateBuckets("SLEEP_SESSION", at(0), at(100), Duration.ofDays(1), emptyList<Any>())!!
        // Sleep sessions cover 60–150 and 90–120. Clipped to 0–100 they cover 60–100, which is 40
        // minutes with the shared 90–100 counted once; date_to is clipped to 100 too.
        assertEquals(40.0, (sessions.single() as Map<*, *>)["value"])
        assertEquals(ms(100), (sessions.single() as Map<*, *>)["date_to"])
        val id = aggregator.readExcludingRecords(at(100), HashSet(), emptySet())!!.first().metadata().id
        val excluded = aggregator.aggregateBuckets("SLEEP_SESSION", at(0), at(100), Duration.ofDays(1), listOf(id))!!
        // Leaving out the first record that reaches minute 100, the deep session, leaves 90–100,
        // which is 10 minutes.
        assertEquals(10.0, (excluded.single() as Map<*, *>)["value"])
        // A range with no length gives an empty list.
        assertEquals(emptyList<Any>(), aggregator.aggregateBuckets("SLEEP_DEEP", at(60), at(60), Duration.ofHours(1), emptyList<Any>()))
        // Both a zero interval and a 10 ns interval are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { aggregator.aggregateBuckets("SLEEP_DEEP", at(0), at(60), Duration.ZERO, emptyList<Any>()) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { aggregator.aggregateBuckets("SLEEP_DEEP", at(0), at(60), Duration.ofNanos(10), emptyList<Any>()) }
        }
    }

    @Test
    fun instantAndSessionReadsKeepWhatReachesStart() = runBlocking<Unit> {
        val client = client()
        val manager = HealthDataManager(client, PluginScope(coroutineContext), 9)
        manager.put("BLOOD_OXYGEN", 100, 100, 97)
        manager.put("BLOOD_OXYGEN", 100, 100, 98)
        // Two oxygen readings share minute 100 and one is at 90; only the two at 100 are read from
        // start 100.
        manager.put("BLOOD_OXYGEN", 90, 90, 95)
        manager.put("SLEEP_SESSION", 0, 120, 0)
        manager.put("SLEEP_SESSION", 10, 60, 0)
        val aggregator = RecordAggregator(client)
        val type = RecordTypes.of(PointRecord::class.java)
        val both = aggregator.readFilteredRecords(type, at(100), 10, HashSet(), emptySet())!!
        // Equal times come back reversed from the newest-first query.
        assertEquals(listOf(98.0, 97.0), both.map { (it as PointRecord).percent })
        // Excluding the id of the first reading, the 98, leaves only the 97.
        val one = aggregator.readFilteredRecords(type, at(100), 10, hashSetOf(both[0].metadata().id), emptySet())!!
        assertEquals(listOf(97.0), one.map { (it as PointRecord).percent })
        assertTrue(aggregator.readFilteredRecords(type, at(100), 10, HashSet(), setOf("other.app"))!!.isEmpty())
        // Reading from Instant.EPOCH finds none of these readings.
        assertTrue(aggregator.readFilteredRecords(type, Instant.EPOCH, 10, HashSet(), emptySet())!!.isEmpty())

        val open = aggregator.readExcludingRecords(at(90), HashSet(), emptySet())!!
        // Of the sessions 0–120 and 10–60, only the one that reaches minute 90 is read.
        assertEquals(listOf(at(120)), open.map { it.end })
        // Excluding the id of that session's source leaves nothing.
        assertTrue(aggregator.readExcludingRecords(at(90), hashSetOf(open[0].source.id), emptySet())!!.isEmpty())
    }
}

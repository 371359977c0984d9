/*
 * The start: does the plug-in engine's part under Robolectric as the Android host. It builds the
 * Health Connect stand-in (LocalHealthConnectManager) and the project's classes as they join, writes
 * records through writeHealthData, then calls every job once and prints its answer. It asserts
 * nothing; its name does not end in Test, so the test command leaves it out.
 */
package unnamed

import android.health.connect.LocalHealthConnectManager
import android.health.connect.datatypes.ExerciseRoute
import androidx.datastore.preferences.core.doublePreferencesKey
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** The engine's call: a method name and its arguments. */
class Call(override val method: String, private val args: Map<String, Any?>) : ChannelCall {
    /**
     * Gives null for any key the call was not built with, so the workout write below that passes
     * no title reaches WriteTask with a null title.
     */
    override fun argument(key: String) = args[key]
}

/** The engine's answer, awaited by the host. */
class Answer : ResultCallback, ReplyHandler {
    /**
     * CompletableDeferred completes only once, so each Answer holds the first reply it gets and
     * ignores any later one; a call that never answers would leave the await hanging.
     */
    val value = CompletableDeferred<Any?>()
    override fun success(value: Any?) { this.value.complete(value) }
    /**
     * An error becomes the string "error code: message", which is the form the tests compare
     * against, for example "error writeData(STEPS): Start time ... must be before end time ...".
     */
    override fun error(code: String, message: String?, details: Any?) { value.complete("error $code: $message") }
    /**
     * A reply becomes "method -> result", so a revoke that succeeds reads "revokePermissions ->
     * Success(true)".
     */
    override fun reply(methodName: String, result: Result<Any?>) { value.complete("$methodName -> $result") }
}

/**
 * Both permissions are granted to the client when it is built; the other tests in this package
 * reuse this list, and also write and runBlock.
 */
val PERMISSIONS = listOf("android.permission.health.READ_STEPS", "android.permission.health.WRITE_STEPS")

/** Writes one record or workout through writeHealthData and gives the answer. */
suspend fun write(manager: HealthDataManager, vararg args: Pair<String, Any?>): Any? {
    val answer = Answer()
    // "recordingMethod" comes first in the map, so a caller's pair with the same key replaces it.
    // "resultValue" is what comes back when nothing is written and no error is raised, as for key
    // NOPE or for the workout with an unknown activity.
    manager.writeHealthData(Call("writeData", mapOf("recordingMethod" to 0, *args)), answer, "resultValue", null)
    return answer.value.await()
}

/** Runs a hand-written suspend block (PermissionLambda) to its answer. */
suspend fun runBlock(block: (Any?) -> Any?): Any? =
    suspendCoroutineUninterceptedOrReturn<Any?> { block.invoke(it) }

@RunWith(RobolectricTestRunner::class)
class HealthExample {
    @Test
    fun start() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val client = LocalHealthConnectManager(context, PERMISSIONS)
        val scope = PluginScope(coroutineContext)
        // The third argument picks how writeHealthData reads the call: with 9 it builds a record
        // from dataTypeKey, and with a null HealthUtils, as in workouts below, it builds a workout
        // from activityType.
        val manager = HealthDataManager(client, scope, 9)
        val t0 = Instant.parse("2026-12-24T08:00:00Z")
        // at(m) is t0 plus m minutes and ms(m) is the same instant in epoch milliseconds, so
        // ms(30) - ms(0) is 1_800_000.
        fun at(minutes: Long) = t0.plus(Duration.ofMinutes(minutes))
        fun ms(minutes: Long) = at(minutes).toEpochMilli()

        println("== writeHealthData")
        // The two step records fall in minutes 0–30 and 40–50, both inside the 0–60 window used
        // below, so their total there is 4200.
        println("steps 0-30: " + write(manager, "dataTypeKey" to "STEPS", "startTime" to ms(0), "endTime" to ms(30), "value" to 3000))
        println("steps 40-50: " + write(manager, "dataTypeKey" to "STEPS", "startTime" to ms(40), "endTime" to ms(50), "value" to 1200))
        // buildRecord ignores value for a sleep stage and stores one stage entry spanning the
        // whole 60–150 session.
        println("sleep 60-150: " + write(manager, "dataTypeKey" to "SLEEP_DEEP", "startTime" to ms(60), "endTime" to ms(150), "value" to 0))
        // WEIGHT is not among RecordWriter.RANGE_TYPES, so an equal start and end is answered
        // true.
        println("weight at 170: " + write(manager, "dataTypeKey" to "WEIGHT", "startTime" to ms(170), "endTime" to ms(170), "value" to 71.5))
        // Each heart rate lasts 1 ms and comes one minute after the last, at minutes 200 to 211
        // with values 60 to 71, so all twelve fall in the 195–220 window that the paged reads use.
        for (i in 0 until 12) write(manager, "dataTypeKey" to "HEART_RATE", "startTime" to ms(200L + i), "endTime" to ms(200L + i) + 1, "value" to 60 + i)
        println("12 heart rates at 200-211 written")
        // STEPS is a range type, so a start after the end is answered with the require message
        // from rangeCheck as an error.
        println("reversed steps: " + write(manager, "dataTypeKey" to "STEPS", "startTime" to ms(5), "endTime" to ms(1), "value" to 1))
        // buildRecord gives null for an unknown key, so nothing is inserted and the answer is
        // "resultValue".
        println("unknown key: " + write(manager, "dataTypeKey" to "NOPE", "startTime" to ms(0), "endTime" to ms(1), "value" to 1))
        val workouts = HealthDataManager(client, scope, null as HealthUtils?)
        // RUNNING is found in WorkoutTypes.activityTypeMap; the workout is inserted with the title
        // "Run" and is read back below as a WorkoutRecord.
        println("workout RUNNING: " + write(workouts, "activityType" to "RUNNING", "startTime" to ms(300), "endTime" to ms(330), "title" to "Run"))
        // JUGGLING has no exercise type in the map, so no workout is written and the answer is
        // "resultValue".
        println("workout unknown: " + write(workouts, "activityType" to "JUGGLING", "startTime" to ms(300), "endTime" to ms(330)))
        val notFound = Answer()
        HealthDataManager.onDataTypeNotFound("NOPE", notFound)
        println("onDataTypeNotFound: " + notFound.value.await())

        println("== steps and reads")
        println("getTotalSteps: " + manager.getTotalSteps(at(0), at(60)))
        println("getTotalSteps reversed: " + manager.getTotalSteps(at(60), at(0)))
        val steps = RecordReader.readPage(client, RecordsQuery(RecordTypes.of(StepCountRecord::class.java), TimeRange(at(0), at(60), null)))
        val firstId = steps.records.first().metadata().id
        // Leaving out the first record read from 0–60 leaves only the 40–50 record, so the
        // expected total is 1200.
        println("getTotalStepsExcluding first: " + manager.getTotalStepsExcluding(at(0), at(60), listOf(firstId)))
        val range = TimeRange(at(0), at(60), null)
        // Kind 0 of the runner aggregates the step total over the range. Kinds 1, 2 and 3 below
        // give the 30-minute groups, a change token and a page of raw records.
        val total = (HealthRecordsRequestRunner(manager, AggregateQuery(setOf(StepCountRecord.TOTAL), range, emptySet()), 0)() as android.health.connect.AggregateRecordsResponse<Long>)
        println("runner kind 0: " + total.get(android.health.connect.datatypes.StepsRecord.STEPS_COUNT_TOTAL))
        val groups = HealthRecordsRequestRunner(manager, GroupedAggregateQuery(setOf(StepCountRecord.TOTAL), range, emptySet(), Duration.ofMinutes(30)), 1)() as List<*>
        println("runner kind 1: " + groups.map { (it as android.health.connect.AggregateRecordsGroupedByDurationResponse<Long>).get(android.health.connect.datatypes.StepsRecord.STEPS_COUNT_TOTAL) })
        val token = HealthRecordsRequestRunner(manager, ChangesTokenQuery(setOf(RecordTypes.of(StepCountRecord::class.java)), emptySet()), 2)()
        println("runner kind 2: " + (token as android.health.connect.changelog.ChangeLogTokenResponse).token)
        val read = HealthRecordsRequestRunner(manager, RecordsReadQuery(RecordTypes.of(StepCountRecord::class.java), range), 3)()
        println("runner kind 3: " + (read as android.health.connect.ReadRecordsResponse<*>).records.size + " step records")
        val aggregator = RecordAggregator(client)
        // Hourly buckets from minute 60 cut the 60–150 deep sleep into 60 minutes in 60–120 and 30
        // minutes in 120–180.
        println("aggregateBuckets SLEEP_DEEP hourly: " + aggregator.aggregateBuckets("SLEEP_DEEP", at(60), at(180), Duration.ofHours(1), emptyList<Any>()))
        println("readFilteredRecords WEIGHT: " + aggregator.readFilteredRecords(RecordTypes.of(MeasurementRecord::class.java), at(170), 10, HashSet(), emptySet())?.map { it.fields() })
        // Only records that reach minute 120 are read, which here means the 60–150 sleep session.
        println("readExcludingRecords: " + aggregator.readExcludingRecords(at(120), HashSet(), emptySet())?.map { it.fields() })

        println("== paged reads")
        val repository = HealthDataRepository(client, EmptyCoroutineContext, context, RecordMapper())
        val service = repository.keyListeners as PageService
        var pageToken: String? = null
        var page = 0
        // Each page holds at most 5 items. The next token of one page goes into the request for
        // the following page, and the loop stops when a page gives no next token. A summary item
        // with "count" is printed by its count and any other item by its value.
        do {
            val answer = Answer()
            DataPageLoader(service, PageRequest("HEART_RATE", at(195), at(220), 5, pageToken), answer)(scope)
            val result = answer.value.await() as Map<*, *>
            println("page ${++page}: " + (result["items"] as List<*>).map { (it as Map<*, *>)["count"] ?: it["value"] })
            pageToken = result["next"] as String?
        } while (pageToken != null)
        val past = Answer()
        // The cursor starts at minute 230, after the read's end at minute 220, so the loader
        // answers with a past-the-end error instead of a page.
        DataPageLoader(service, PageRequest("HEART_RATE", at(195), at(220), 5, PageCursor(ms(230), 1000, null, null, null, emptyList(), false).toToken()), past)(scope)
        println("token past the end: " + past.value.await())

        println("== repository")
        val loader = repository.loader as HealthDataRepository
        println("recordToMap STEPS: " + loader.recordToMap(steps.records.first(), "STEPS"))
        val heart = RecordReader.readPage(client, RecordsQuery(RecordTypes.of(SampleRecord::class.java), TimeRange(at(200), at(201), null))).records.first()
        println("recordToMap HEART_RATE: " + loader.recordToMap(heart, "HEART_RATE"))
        val workout = RecordReader.readPage(client, RecordsQuery(RecordTypes.of(WorkoutRecord::class.java), TimeRange(at(300), at(330), null))).records.first() as WorkoutRecord
        println("recordToMap WORKOUT: " + loader.recordToMap(workout, "WORKOUT"))
        // One route point is enough for WORKOUT_ROUTE to give a route list holding its latitude
        // and longitude.
        val route = ExerciseRoute(listOf(ExerciseRoute.Location.Builder(at(301), 52.5, 13.4).build()))
        val routed = WorkoutRecord(workout.start, workout.end, workout.exerciseType, workout.title, RouteAvailable(route), workout.metadata())
        println("recordToMap WORKOUT_ROUTE available: " + loader.recordToMap(routed, "WORKOUT_ROUTE"))
        // An unavailable route still gives a map with a "route" key, while a workout with no route
        // at all gives an empty map.
        val hidden = WorkoutRecord(workout.start, workout.end, workout.exerciseType, workout.title, RouteUnavailable, workout.metadata())
        println("recordToMap WORKOUT_ROUTE unavailable: " + loader.recordToMap(hidden, "WORKOUT_ROUTE"))
        println("recordToMap WORKOUT_ROUTE none: " + loader.recordToMap(workout, "WORKOUT_ROUTE"))
        val values = HealthDataRepository(mapOf("goal" to 1))
        @Suppress("UNCHECKED_CAST")
        (values.loader as MutableMap<String, Any?>)["goal"] = object : ValueSink {
            override fun update(value: Any?) = println("setValue: sink for goal got $value")
        }
        values.setValue(2, "goal")
        // StoreAccess keeps one DataStore for each file path, so the read back uses the same store
        // instance that ValueWriter wrote 70.0 into.
        ValueWriter("weightGoal", StorePlugin(context), 70.0)(scope)
        println("ValueWriter read back: " + StoreAccess.storeFor(context).data.first()[doublePreferencesKey("weightGoal")])
        // StatusChecker asks for a change token, which works while steps may be read, so available
        // is true here.
        println("SafeStatusCheck: " + SafeStatusCheck(StatusChecker(manager))().outcome.available)

        println("== permissions")
        val granted = ContainsAllSuspend(manager, PERMISSIONS)
        println("ContainsAllSuspend: " + granted())
        // runBlock starts the block with the current continuation as its completion; with kind 0
        // and a helper, the answer is the set of granted permissions.
        println("PermissionLambda kind 0: " + runBlock(PermissionLambda(AcmPermissionHelper(client), null, 0)))
        val revoke = Answer()
        manager.requestRevoke(1, "revokePermissions", revoke)
        println("requestRevoke: " + revoke.value.await())
        // The same ContainsAllSuspend is asked again after the revoke and now answers false.
        println("ContainsAllSuspend after revoke: " + granted())
        // The token request now fails; StatusChecker keeps that error, and the outcome carries
        // HealthConnectException.ERROR_SECURITY as its code.
        val failed = SafeStatusCheck(StatusChecker(manager))().outcome as FailedStatus
        println("SafeStatusCheck after revoke: FailedStatus code ${failed.code}: ${failed.error.message}")
    }
}

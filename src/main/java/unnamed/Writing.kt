/*
 * What writeHealthData needs: RecordWriter builds a record from a type key and the call's values,
 * WorkoutTypes maps activity names to exercise types, and WriteTask inserts the record or workout
 * through the manager and answers the channel.
 */
package unnamed

import android.health.connect.datatypes.ExerciseSessionType
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.MindfulnessSessionRecord
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import java.time.Instant
import kotlin.coroutines.Continuation

object RecordWriter {
    /** The keys of records that span a time range, whose start must come before their end. */
    val RANGE_TYPES = setOf("STEPS", "SLEEP_SESSION", "HEART_RATE", "MINDFULNESS") + RecordEntries.STAGES.keys

    private val MINDFULNESS_TYPES = mapOf(
        "UNKNOWN" to MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_UNKNOWN,
        "MEDITATION" to MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_MEDITATION,
        "BREATHING" to MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_BREATHING,
        "MUSIC" to MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_MUSIC,
        "MOVEMENT" to MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_MOVEMENT,
        "UNGUIDED" to MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_UNGUIDED,
    )

    fun rangeCheck(start: Instant, end: Instant) {
        require(start.isBefore(end)) { "Start time $start must be before end time $end" }
    }

    /** Gives null for a key it does not know; values that the platform rejects throw IllegalArgumentException. */
    fun buildRecord(
        type: String, startTime: Long, endTime: Long, value: Double, metadata: RecordMetadata,
        mindfulnessSessionType: String?, title: String?, notes: String?,
    ): HealthRecord? {
        val start = Instant.ofEpochMilli(startTime)
        val end = Instant.ofEpochMilli(endTime)
        val record = when (type) {
            "STEPS" -> StepCountRecord(value.toLong(), start, end, metadata)
            "SLEEP_SESSION" -> MinuteRecord(start, end, emptyList(), metadata)
            in RecordEntries.STAGES -> MinuteRecord(start, end, listOf(TimeEntry(start, end, RecordEntries.STAGES.getValue(type))), metadata)
            "HEART_RATE" -> SampleRecord(start, end, listOf(HeartRateRecord.HeartRateSample(value.toLong(), start)), metadata)
            "RESPIRATORY_RATE" -> ReadingRecord(start, value, metadata)
            "WEIGHT" -> MeasurementRecord(start, value, metadata)
            "INTERMENSTRUAL_BLEEDING" -> EventRecord(start, metadata)
            "BLOOD_OXYGEN" -> PointRecord(start, value, metadata)
            "MINDFULNESS" -> MindfulnessRecord(
                start, end,
                MINDFULNESS_TYPES[mindfulnessSessionType ?: "UNKNOWN"]
                    ?: throw IllegalArgumentException("Unknown mindfulness session type $mindfulnessSessionType"),
                title, notes, metadata
            )
            else -> null
        }
        record?.platform()
        return record
    }
}

object WorkoutTypes {
    val activityTypeMap: Map<Any, Int> = mapOf(
        "RUNNING" to ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING,
        "WALKING" to ExerciseSessionType.EXERCISE_SESSION_TYPE_WALKING,
        "BIKING" to ExerciseSessionType.EXERCISE_SESSION_TYPE_BIKING,
        "HIKING" to ExerciseSessionType.EXERCISE_SESSION_TYPE_HIKING,
        "SWIMMING_POOL" to ExerciseSessionType.EXERCISE_SESSION_TYPE_SWIMMING_POOL,
        "YOGA" to ExerciseSessionType.EXERCISE_SESSION_TYPE_YOGA,
        "OTHER" to ExerciseSessionType.EXERCISE_SESSION_TYPE_OTHER_WORKOUT,
    )
}

/**
 * Kind 0 inserts payload, a built record; kind 1 builds a workout of exercise type `type` from
 * payload, the channel call. A success answers true; a failure is logged and answered as an error.
 * then, when given, is invoked with the answer afterwards.
 */
class WriteTask(
    val then: ((Any?) -> Any?)?,
    val manager: HealthDataManager,
    val payload: Any?,
    val type: Any?,
    val resultCallback: ResultCallback?,
    val resultValue: Any?,
    val continuation: Continuation<*>?,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val answer: Any? = try {
            val record = if (kind == 0) (payload as HealthRecord).platform() else workout(payload as ChannelCall)
            suspendCancellableCoroutine<Any?> {
                manager.healthClient.insertRecords(listOf(record), manager.scope, OutcomeContinuation(it))
            }
            resultCallback?.success(true)
            true
        } catch (e: Exception) {
            resultCallback?.let { ErrorReporter.report(it, e, "insertRecords($type)") } ?: Log.e("FLUTTER_HEALTH::ERROR", "$e")
            e
        }
        then?.invoke(answer)
    }

    private fun workout(call: ChannelCall) = WorkoutRecord(
        Instant.ofEpochMilli((call.argument("startTime") as Number).toLong()),
        Instant.ofEpochMilli((call.argument("endTime") as Number).toLong()),
        type as Int,
        call.argument("title") as String?,
        null,
        RecordFactory.metadata(Metadata.RECORDING_METHOD_UNKNOWN, null, null, null)
    ).platform()
}

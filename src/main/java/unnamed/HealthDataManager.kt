/*
 * Reads step totals from a health client and starts write and revoke work for a plugin channel.
 * getTotalSteps asks the client for one aggregate total. getTotalStepsExcluding instead pages
 * through raw step records so that excluded ones can be dropped before summing. writeHealthData
 * parses call arguments, builds either a single record or a workout request according to the type
 * byte, and launches the write as a coroutine in the shared scope. requestRevoke hands an action
 * block to TaskRunner in that same scope.
 */
package unnamed

import android.health.connect.HealthConnectManager
import android.util.Log
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * type selects the writeHealthData branch: 9 writes a single data record, and any other value
 * writes a workout.
 */
class HealthDataManager(
    val healthClient: HealthConnectManager,
    val scope: PluginScope,
    val type: Byte,
) {
    /**
     * The secondary constructor ignores utils and fixes type at 8, so instances built through it
     * take the workout branch of writeHealthData.
     */
    constructor(healthClient: HealthConnectManager, scope: PluginScope, utils: HealthUtils?) : this(healthClient, scope, 8)

    /**
     * Reports an illegal argument and returns null when startTime is not strictly before endTime,
     * equal times included; otherwise it issues one aggregate request over that range.
     */
    suspend fun getTotalSteps(startTime: Instant, endTime: Instant): Long? {
        val stepsMetric = StepCountRecord.TOTAL
        val healthConnectData = setOf(stepsMetric)

        if (!startTime.isBefore(endTime)) {
            Failures.illegalArgument("end time needs be after start time")
            return null
        }

        val aggregateRequest = TotalsRequest(healthConnectData, TimeRange(startTime, endTime, null), emptySet())

        val aggregateResponse = healthClient.aggregate(aggregateRequest)

        // The nullable cast plus elvis turns an absent metric into zero steps, so null is returned
        // only for a bad range.
        val totalSteps = aggregateResponse.get(stepsMetric) as Long? ?: 0L

        Log.i("FLUTTER_HEALTH::SUCCESS", "returning $totalSteps steps")
        return totalSteps
    }

    /**
     * Adds up StepCountRecord counts page by page, filtering each page through
     * HealthUtils.withoutExcluded first, and stops when a response carries no next-page token.
     * Example: filtered pages of 3000 and 1200 steps give 4200.
     */
    suspend fun getTotalStepsExcluding(
        startTime: Instant,
        endTime: Instant,
        excludedEntities: List<*>
    ): Long? {
        var totalSteps = 0L
        var pageToken: String? = null

        do {
            val recordType = RecordTypes.of(StepCountRecord::class.java)
            // The check uses only the parameters, so if it fails it does so on the first pass,
            // before any page is read.
            if (!startTime.isBefore(endTime)) {
                Failures.illegalArgument("end time needs be after start time")
                return null
            }
            // Each page holds up to 5000 records, and the token from the previous response is
            // passed back to continue.
            val request = RecordsQuery(
                recordType = recordType,
                timeRange = TimeRange(startTime, endTime, null),
                pageSize = 5000,
                pageToken = pageToken
            )
            val response: AggregatePage = RecordReader.readPage(healthClient, request)
            var pageSteps = 0L
            for (record in HealthUtils.withoutExcluded(excludedEntities, response.records)) {
                pageSteps += (record as StepCountRecord).count
            }
            totalSteps += pageSteps
            pageToken = response.pageToken
        } while (pageToken != null)

        Log.i(
            "FLUTTER_HEALTH::SUCCESS",
            "returning $totalSteps steps (excluding $excludedEntities)"
        )
        return totalSteps
    }

    fun requestRevoke(actionId: Int, methodName: String, reply: ReplyHandler) {
        val block = ActionBlock(this, actionId, null)
        TaskRunner.launch(this.scope, reply, methodName, block)
    }

    /**
     * Arguments are read with !!, so a missing dataTypeKey, startTime, endTime, value or
     * recordingMethod throws instead of answering through resultCallback.
     */
    fun writeHealthData(call: ChannelCall?, resultCallback: ResultCallback?, resultValue: Any?, then: ((Any?) -> Any?)?) {
        when (type.toInt()) {
            9 -> {
                val iType = call!!.argument("dataTypeKey")!! as String

                // startTime and endTime are epoch milliseconds, as the later Instant.ofEpochMilli
                // conversion shows.
                val startTime: Long = (call.argument("startTime") as Number?)!!
                    .toLong()
                val endTime: Long =
                    (call.argument("endTime") as Number?)!!.toLong()
                val value: Double = (call.argument("value") as Number?)!!
                    .toDouble()
                // clientRecordId and the following clientRecordVersion are optional; the version
                // arrives as a Double and is truncated to Long.
                val clientRecordId = call.argument("clientRecordId") as String?
                val clientRecordVersion: Long? =
                    (call.argument("clientRecordVersion") as Double?)?.toLong()
                val recordingMethod: Int =
                    (call.argument("recordingMethod") as Number?)!!.toInt()
                // An absent deviceType gives null, but a value of another type throws
                // ClassCastException.
                val deviceType: Int? = call.argument("deviceType") as Int?
                val mindfulnessSessionType = call.argument("mindfulnessSessionType") as String?
                val title = call.argument("title") as String?
                val notes = call.argument("notes") as String?

                Log.i(
                    "FLUTTER_HEALTH",
                    "Writing data for $iType between $startTime and $endTime, value: $value, recording method: $recordingMethod"
                )

                val metadata =
                    RecordFactory.metadata(recordingMethod, clientRecordId, clientRecordVersion, deviceType)

                try {
                    // Ensure rangeCheck is only called when necessary
                    if (RecordWriter.RANGE_TYPES.contains(iType)) {
                        RecordWriter.rangeCheck(
                            Instant.ofEpochMilli(startTime),
                            Instant.ofEpochMilli(endTime)
                        )
                    }
                } catch (e: IllegalArgumentException) {
                    // A failed range check is reported as an error labelled as method(type), for
                    // example writeData(STEPS), and the call ends before any record is built.
                    ErrorReporter.report(
                        resultCallback!!,
                        e,
                        call.method + "(" + iType + ")"
                    )
                    return
                }

                val healthConnectRecord: HealthRecord?
                try {
                    healthConnectRecord = RecordWriter.buildRecord(
                        iType, startTime, endTime, value,
                        metadata,
                        mindfulnessSessionType,
                        title,
                        notes
                    )
                } catch (e: IllegalArgumentException) {
                    // Unlike a range failure, a failure to build the record is only logged, and
                    // the caller receives resultValue as a normal success.
                    Log.e("FLUTTER_HEALTH::ERROR", "Error writing ${iType}: ${e.message}")
                    resultCallback!!.success(resultValue)
                    return
                }

                // When buildRecord yields null, the call also answers with resultValue and no
                // write is launched.
                if (healthConnectRecord == null) {
                    resultCallback!!.success(resultValue)
                } else {
                    // Otherwise the write runs in a coroutine on the shared scope, and the record,
                    // type key, callbacks and then are handed to WriteTask.
                    scope.launch(
                        block = WriteTask(then, this, healthConnectRecord, iType, resultCallback, resultValue, null, 0)
                    )
                }
            }
            else -> {
                // Workout branch: activityType must be present or !! throws, and this local type
                // shadows the field. An unmapped activity answers with resultValue and logs a
                // warning.
                val type = WorkoutTypes.activityTypeMap[call!!.argument("activityType")!!]
                if (type == null) {
                    resultCallback!!.success(resultValue)
                    Log.w(
                        "FLUTTER_HEALTH::ERROR",
                        "[Health Connect] Workout type not supported"
                    )
                    return
                }
                // Here WriteTask gets the whole call object rather than parsed values, together
                // with the mapped activity type.
                scope.launch(
                    block = WriteTask(then, this, call, type, resultCallback, resultValue, null, 1)
                )
            }
        }
    }

    companion object {
        @JvmStatic
        fun onDataTypeNotFound(type: String, result: ResultCallback) {
            Log.w("FLUTTER_HEALTH::ERROR", "Datatype $type not found in HC")
            result.success(false)
        }
    }
}

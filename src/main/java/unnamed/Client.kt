/*
 * The Health Connect client as the plug-in uses it: the platform's HealthConnectManager, its
 * queries and answers in the plug-in's own types, and the suspending calls made on it. Every
 * record call goes through HealthRecordsRequestRunner, the one place that talks to the manager.
 */
package unnamed

import android.app.Application
import android.health.connect.AggregateRecordsResponse
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.StepsRecord
import android.os.Build
import android.os.OutcomeReceiver
import android.util.Log
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class TimeRange(val start: Instant, val end: Instant, val zoneOffset: ZoneOffset?)

class MetricKey(val name: String)

open class AggregateQuery(
    val metrics: Set<MetricKey>,
    val timeRangeFilter: TimeRange,
    val dataOriginFilter: Set<DataSourceOrigin>,
)

typealias TotalsRequest = AggregateQuery

class GroupedAggregateQuery(
    metrics: Set<MetricKey>,
    timeRangeFilter: TimeRange,
    dataOriginFilter: Set<DataSourceOrigin>,
    val timeRangeSlicer: Duration,
) : AggregateQuery(metrics, timeRangeFilter, dataOriginFilter)

class ChangesTokenQuery(val recordTypes: Set<RecordClassRef>, val dataOriginFilters: Set<DataSourceOrigin>)

/** One read of records; origins are package names. */
class RecordsReadQuery(
    val recordType: RecordClassRef,
    timeRange: TimeRange,
    origins: Set<String> = emptySet(),
    ascending: Boolean = true,
    val pageSize: Int = 1000,
    val pageToken: String? = null,
) {
    val timeRangeFilter = timeRange
    val dataOriginFilter = origins.map { DataSourceOrigin(it) }
    val ascendingOrder = ascending
}

typealias RecordsQuery = RecordsReadQuery

class TotalsResult(private val values: Map<MetricKey, Any?>) {
    fun get(metric: MetricKey) = values[metric]
}

/** One page of records; pageToken is null on the last page. */
class AggregatePage(val records: List<HealthRecord>, val pageToken: String?)

typealias RecordsResult = AggregatePage

object MetricSupport {
    fun isSupported(metric: MetricKey) = metric.name in HealthUtils.AGGREGATIONS
}

object PlatformSupport {
    fun check() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            throw UnsupportedOperationException("Health Connect calls need API 34")
        }
    }
}

object Failures {
    fun illegalArgument(message: String) {
        Log.e("FLUTTER_HEALTH::ERROR", message)
    }
}

/** Resumes the waiting call with the manager's answer, or throws its error there. */
class OutcomeContinuation<R>(private val continuation: Continuation<Any?>) : OutcomeReceiver<R, HealthConnectException> {
    override fun onResult(result: R) = continuation.resume(result)

    override fun onError(error: HealthConnectException) = continuation.resumeWithException(error)
}

object HealthUtils {
    val AGGREGATIONS = mapOf<String, AggregationType<*>>("STEPS_COUNT_TOTAL" to StepsRecord.STEPS_COUNT_TOTAL)

    fun toTimeRangeFilter(range: TimeRange): TimeInstantRangeFilter =
        TimeInstantRangeFilter.Builder().setStartTime(range.start).setEndTime(range.end).build()

    fun toDataOrigin(origin: DataSourceOrigin): DataOrigin = DataOrigin.Builder().setPackageName(origin.name).build()

    @Suppress("UNCHECKED_CAST")
    fun toAggregationType(metric: MetricKey) = AGGREGATIONS.getValue(metric.name) as AggregationType<Any>

    /** The records whose metadata id is not among the excluded ones. */
    fun withoutExcluded(excluded: List<*>, records: List<HealthRecord>) = records.filter { it.metadata().id !in excluded }

    fun reportError(result: ResultCallback, error: Throwable, label: String) = ErrorReporter.report(result, error, label)
}

private suspend fun HealthConnectManager.request(query: Any, kind: Byte) =
    HealthRecordsRequestRunner(HealthDataManager(this, PluginScope(coroutineContext), 9), query, kind)()

suspend fun HealthConnectManager.aggregate(request: TotalsRequest): TotalsResult {
    val response = request(request, 0) as AggregateRecordsResponse<*>
    val supported = request.metrics.filter { MetricSupport.isSupported(it) }
    @Suppress("UNCHECKED_CAST")
    return TotalsResult(supported.associateWith { (response as AggregateRecordsResponse<Any>).get(HealthUtils.toAggregationType(it)) })
}

suspend fun HealthConnectManager.readRecords(query: RecordsQuery): RecordsResult = RecordReader.readPage(this, query)

/** The client's permission controller, for this app's package. */
class PermissionController(private val client: HealthConnectManager) {
    suspend fun getGrantedPermissions(): Set<String> = client.getGrantedHealthPermissions(Application.getProcessName()).toSet()

    suspend fun fetchGranted() = getGrantedPermissions()

    /** Revokes at once and gives Unit; never COROUTINE_SUSPENDED, so continuation is not resumed. */
    fun revokeAll(@Suppress("UNUSED_PARAMETER") continuation: Continuation<*>): Any {
        client.revokeAllHealthPermissions(Application.getProcessName(), "Revoked by the app")
        return Unit
    }
}

fun HealthConnectManager.permissions() = PermissionController(this)

fun HealthConnectManager.getClient() = permissions()

/** Reads pages of records; the graph builds it from either set of collaborators and keeps them. */
class RecordReader private constructor(val parts: List<Any?>) {
    constructor(mapper: RecordMapper, converters: ConverterSet, workoutConverter: WorkoutConverter, dataHandler: DataHandler) :
        this(listOf(mapper, converters, workoutConverter, dataHandler))

    constructor(client: HealthConnectManager, workContext: CoroutineContext, changeReader: ChangeReader, kind: Byte) :
        this(listOf(client, workContext, changeReader, kind))

    companion object {
        suspend fun readPage(client: HealthConnectManager, query: RecordsQuery): AggregatePage {
            val response = client.request(query, 3) as ReadRecordsResponse<*>
            return AggregatePage(
                response.records.map { RecordTypes.fromPlatform(it) },
                response.nextPageToken.takeIf { it >= 0 }?.toString()
            )
        }
    }
}

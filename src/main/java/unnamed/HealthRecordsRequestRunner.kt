/*
 * Turns Health Connect's callback calls into one suspending call. invoke suspends the coroutine,
 * uses the kind byte to choose one of four request shapes, and builds the matching platform
 * request from the query object. It then passes the continuation, wrapped in OutcomeContinuation,
 * to the manager, so the manager's callback resumes the caller. Every call runs on
 * healthDataManager.scope. Kinds 0 and 1 fill the aggregate builder in the same way, kind 2 asks
 * for a change log token, and any other kind reads records.
 */
package unnamed

import android.health.connect.AggregateRecordsRequest
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.changelog.ChangeLogTokenRequest
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Executes a health records request through the Health Connect manager and resumes
 * the suspended call with the result or error carried by the callback.
 */
class HealthRecordsRequestRunner(
    val healthDataManager: HealthDataManager,
    val request: Any?,
    val kind: Byte
) {
    suspend operator fun invoke(): Any? {
        return suspendCancellableCoroutine<Any?> { cont ->
            val healthClient: HealthConnectManager = healthDataManager.healthClient

            // Only 0, 1 and 2 are matched, so a kind of 3 or -1 both fall through to readRecords;
            // request must be the query type that the branch casts to, or the cast throws inside
            // the suspend block.
            when (kind.toInt()) {
                0 -> {  // aggregate
                    val aggregateQuery = request as AggregateQuery
                    PlatformSupport.check()
                    val builder = AggregateRecordsRequest.Builder<Any>(HealthUtils.toTimeRangeFilter(aggregateQuery.timeRangeFilter))
                    aggregateQuery.dataOriginFilter.forEach { builder.addDataOriginsFilter(HealthUtils.toDataOrigin(it)) }
                    // Metrics that MetricSupport does not accept are dropped without error, so a
                    // query whose metrics are all unsupported still sends a request, just with no
                    // aggregation types.
                    aggregateQuery.metrics.filter { MetricSupport.isSupported(it) }.forEach {
                        builder.addAggregationType(HealthUtils.toAggregationType(it))
                    }
                    healthClient.aggregate(
                        builder.build(),
                        healthDataManager.scope,
                        OutcomeContinuation(cont)
                    )
                }
                1 -> {  // aggregateGroupByDuration
                    val groupedQuery = request as GroupedAggregateQuery
                    PlatformSupport.check()
                    val builder = AggregateRecordsRequest.Builder<Any>(HealthUtils.toTimeRangeFilter(groupedQuery.timeRangeFilter))
                    groupedQuery.dataOriginFilter.forEach { builder.addDataOriginsFilter(HealthUtils.toDataOrigin(it)) }
                    groupedQuery.metrics.filter { MetricSupport.isSupported(it) }.forEach {
                        builder.addAggregationType(HealthUtils.toAggregationType(it))
                    }
                    // The builder is filled exactly as in kind 0; the only difference is that
                    // timeRangeSlicer is passed as the bucket length that splits the time range.
                    healthClient.aggregateGroupByDuration(
                        builder.build(),
                        groupedQuery.timeRangeSlicer,
                        healthDataManager.scope,
                        OutcomeContinuation(cont)
                    )
                }
                2 -> {  // getChangeLogToken
                    val tokenQuery = request as ChangesTokenQuery
                    val builder = ChangeLogTokenRequest.Builder()
                    tokenQuery.dataOriginFilters.forEach { builder.addDataOriginFilter(HealthUtils.toDataOrigin(it)) }
                    // Each record type is mapped to its platform record class before it is added,
                    // and each origin is mapped with the same helper the aggregate paths use.
                    tokenQuery.recordTypes.forEach { builder.addRecordType(RecordTypes.toPlatformClass(it)) }
                    healthClient.getChangeLogToken(
                        builder.build(),
                        healthDataManager.scope,
                        OutcomeContinuation(cont)
                    )
                }
                else -> {  // readRecords
                    val readQuery = request as RecordsReadQuery
                    val pageToken = readQuery.pageToken
                    val builder = ReadRecordsRequestUsingFilters.Builder(RecordTypes.toPlatformClass(readQuery.recordType))
                        .setTimeRangeFilter(HealthUtils.toTimeRangeFilter(readQuery.timeRangeFilter))
                        .setPageSize(readQuery.pageSize)
                    readQuery.dataOriginFilter.forEach { builder.addDataOrigins(HealthUtils.toDataOrigin(it)) }
                    // A page token carries on from an earlier read, so the sort order is set only
                    // on the first request; when a token is present, ascendingOrder is ignored.
                    if (pageToken != null) {
                        builder.setPageToken(pageToken.toLong())
                    } else {
                        builder.setAscending(readQuery.ascendingOrder)
                    }
                    healthClient.readRecords(
                        builder.build(),
                        healthDataManager.scope,
                        OutcomeContinuation(cont)
                    )
                }
            }
        }
    }
}

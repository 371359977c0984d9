/*
 * The collaborators that HealthDataRepository wires: the converters that turn records into the
 * channel's result maps, and the holders that the graph builds and hands on.
 */
package unnamed

import android.health.connect.HealthConnectManager
import kotlin.coroutines.CoroutineContext

/**
 * Gives one map per record: the record's fields plus data_type set to type, so every result map
 * names the type it was read as.
 */
open class RecordMapper {
    fun map(record: HealthRecord, type: String): List<Map<String, Any?>> = listOf(record.fields() + ("data_type" to type))

    companion object {
        // Goes through the given mapper, so a subclass's map is the one used.
        fun mapRecords(mapper: RecordMapper, record: HealthRecord, type: String) = mapper.map(record, type)
    }
}

class ConverterSet(val kind: Byte)

/** Types whose records give one map per sample, through DataHandler.collect. */
object SpecialTypes {
    /**
     * DataHandler.collect reads these kinds from their samples rather than from the record as a
     * whole.
     */
    val NAMES = setOf("HEART_RATE")
}

class DataHandler(val mapper: RecordMapper, val converters: ConverterSet) {
    /**
     * Only SampleRecord records are read, and each of their samples adds its own map to results. A
     * record with three samples adds three maps and a record with none adds nothing.
     */
    fun collect(records: List<HealthRecord>, extra: List<Any?>, type: String, results: MutableList<Any?>, from: Any?, to: Any?) {
        for (record in records.filterIsInstance<SampleRecord>()) {
            for (sample in record.samples) {
                val time = sample.time.toEpochMilli()
                // The later map wins on equal keys, so value becomes the sample's beats per
                // minute, and date_from and date_to both become the sample's time instead of the
                // record's span.
                results.add(mapper.map(record, type).first() + mapOf("value" to sample.beatsPerMinute, "date_from" to time, "date_to" to time))
            }
        }
    }
}

class WorkoutConverter(val client: HealthConnectManager, val converters: ConverterSet, val packageName: String) {
    /**
     * Only WorkoutRecord records are read, each adding one map tagged WORKOUT. No route key is
     * added here.
     */
    fun convert(records: List<HealthRecord>, extra: List<Any?>, results: MutableList<Any?>, granted: Set<*>) {
        records.filterIsInstance<WorkoutRecord>().forEach { results.add(it.fields() + ("data_type" to "WORKOUT")) }
    }
}

class RouteFormatter {
    companion object {
        /** The workout with its route's locations; null when the route has none. */
        fun routeMap(workout: WorkoutRecord, routeData: android.health.connect.datatypes.ExerciseRoute): Map<String, Any?>? {
            // A route with no locations gives null rather than a map with an empty route list.
            if (routeData.routeLocations.isEmpty()) return null
            // Each location keeps its order and becomes a map of its time in epoch milliseconds,
            // latitude and longitude.
            return workout.fields() + ("route" to routeData.routeLocations.map {
                mapOf("time" to it.time.toEpochMilli(), "latitude" to it.latitude, "longitude" to it.longitude)
            })
        }

        /**
         * Keeps the route key present but null, for workouts whose route is not given.
         */
        fun placeholderMap(workout: WorkoutRecord) = workout.fields() + ("route" to null)
    }
}

class ReadHandler(
    val client: HealthConnectManager,
    val workContext: CoroutineContext,
    val recordReader: RecordReader,
    val routeFormatter: RouteFormatter,
    val changeReader: ChangeReader,
    val secondChangeReader: ChangeReader,
    val packageName: String,
)

class ChangeReader(val client: HealthConnectManager, val converters: ConverterSet? = null)

class WriteHandler(val client: HealthConnectManager, val workContext: CoroutineContext, val converters: ConverterSet)

interface ValueSink {
    fun update(value: Any?)
}

class StateCallback(val owner: HealthDataRepository, val kind: Byte)

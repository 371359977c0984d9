/*
 * Holds five untyped slots whose contents depend on which constructor ran. The Context constructor
 * wires a graph of readers, converters and handlers. The six-argument constructor stores its
 * collaborators directly. The map constructor turns the slots into a key-value store with per-key
 * listener maps and a StateCallback. recordToMap and setValue cast the slots back to concrete
 * types, so each call needs an instance whose slots hold the types those casts expect.
 */
package unnamed

import android.content.Context
import android.health.connect.HealthConnectManager
import android.os.Build
import kotlin.coroutines.CoroutineContext

/**
 * Holder of five slots; each constructor fills them with its own set of collaborators.
 */
class HealthDataRepository {
    val values: Any

    val keyListeners: Any

    val loader: Any

    val typeListeners: Any

    val handler: Any

    constructor(client: HealthConnectManager, workContext: CoroutineContext, context: Context, mapper: RecordMapper) {
        // A single ConverterSet is shared by the workout converter, data handler, record reader,
        // change reader and write handler.
        val converters = ConverterSet(11)
        val workoutConverter = WorkoutConverter(client, converters, context.packageName)
        val dataHandler = DataHandler(mapper, converters)
        val routeFormatter = RouteFormatter()
        val recordReader = RecordReader(mapper, converters, workoutConverter, dataHandler)
        // The two ChangeReader instances are passed in the same order to both ReadHandler and
        // PageService, so those two share them.
        val changeReader = ChangeReader(client)
        val secondChangeReader = ChangeReader(client)
        values = ReadHandler(client, workContext, recordReader, routeFormatter, changeReader, secondChangeReader, context.packageName)
        // The SDK level is read once, here, and fixed inside the page reader.
        val pageReader = PagingHistogramReader(ClientWrapper(client, DefaultOptions.INSTANCE), Build.VERSION.SDK_INT, false)
        keyListeners = PageService(client, workContext, mapper, recordReader, routeFormatter, changeReader, secondChangeReader, pageReader, context.packageName)
        loader = HealthDataRepository(client, workContext, mapper, workoutConverter, dataHandler, routeFormatter)
        typeListeners = RecordReader(client, workContext, ChangeReader(client, converters), 2)
        handler = WriteHandler(client, workContext, converters)
    }

    /**
     * Converts a record of the given type into a result map, or an empty mapping when nothing was produced.
     */
    suspend fun recordToMap(record: HealthRecord, type: String): Any {
        val results = ArrayList<Any?>()
        // For routes, an available route is formatted and may give null; an unavailable route
        // gives a placeholder map. Any other route state adds nothing, which leads to an empty
        // map.
        if (type == "WORKOUT_ROUTE") {
            val workout = record as WorkoutRecord
            val route = workout.route
            if (route is RouteAvailable) {
                val map = RouteFormatter.routeMap(workout, route.routeData)
                if (map != null) {
                    results.add(map)
                }
            } else if (route is RouteUnavailable) {
                results.add(RouteFormatter.placeholderMap(workout))
            }
            return results.firstOrNull() as Map<*, *>? ?: emptyMap<Any?, Any?>()
        }
        val isWorkout = type == "WORKOUT"
        val none = emptyList<Any?>()
        if (!isWorkout) {
            // Types listed in SpecialTypes.NAMES go through the handler slot's collect, which
            // writes its output into results.
            if (SpecialTypes.NAMES.contains(type)) {
                (handler as DataHandler).collect(listOf(record), none, type, results, null, null)
            } else {
                results.addAll(RecordMapper.mapRecords(loader as RecordMapper, record, type))
            }
            return results.firstOrNull() as Map<*, *>? ?: emptyMap<Any?, Any?>()
        }
        val workoutConverter = typeListeners as WorkoutConverter
        val records = listOf(record)
        // Workout conversion is given the set of granted permissions, fetched through the values
        // slot on each call.
        val granted = (values as HealthConnectManager).permissions().fetchGranted()
        workoutConverter.convert(records, none, results, granted)
        return results.firstOrNull() as Map<*, *>? ?: emptyMap<Any?, Any?>()
    }

    /**
     * Stores the value first, then notifies the ValueSink registered under the same key in loader
     * and in typeListeners; a key with no sink is only stored.
     */
    @Suppress("UNCHECKED_CAST")
    fun setValue(value: Any?, key: String) {
        (values as LinkedHashMap<String, Any?>)[key] = value
        val holder = (loader as LinkedHashMap<*, *>)[key] as ValueSink?
        holder?.update(value)
        val typeHolder = (typeListeners as LinkedHashMap<*, *>)[key] as ValueSink?
        typeHolder?.update(value)
    }

    /**
     * routeFormatter is accepted but not kept in any slot.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(
        client: HealthConnectManager,
        workContext: CoroutineContext,
        mapper: RecordMapper,
        workoutConverter: WorkoutConverter,
        dataHandler: DataHandler,
        routeFormatter: RouteFormatter
    ) {
        values = client
        keyListeners = workContext
        loader = mapper
        typeListeners = workoutConverter
        handler = dataHandler
    }

    constructor(initialValues: Map<*, *>) {
        // initialValues is copied, so later setValue calls never write into the caller's map; the
        // listener maps start empty.
        values = LinkedHashMap<Any?, Any?>(initialValues)
        keyListeners = LinkedHashMap<Any?, Any?>()
        loader = LinkedHashMap<Any?, Any?>()
        typeListeners = LinkedHashMap<Any?, Any?>()
        // handler is assigned last, so the StateCallback receives this after the other four slots
        // are already set.
        handler = StateCallback(this, 3)
    }
}

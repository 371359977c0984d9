/*
 * The plug-in's own records. Each kind stands for one Health Connect platform record and converts
 * to it (platform) and back (RecordTypes.fromPlatform), so that what is written reads back the same.
 * fields gives a record's own values under plain keys for the channel's result maps.
 */
package unnamed

import android.app.Application
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Device
import android.health.connect.datatypes.ExerciseRoute
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.IntermenstrualBleedingRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.MindfulnessSessionRecord
import android.health.connect.datatypes.OxygenSaturationRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RespiratoryRateRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Percentage
import java.time.Duration
import java.time.Instant

/**
 * The name is a package name; platformMetadata writes it as the data origin's package name. As a
 * data class, two origins with the same name are equal, so sets of them hold each name once.
 */
data class DataSourceOrigin(val name: String)

/**
 * A record made by RecordFactory.metadata has an empty id until Health Connect gives it one. A
 * null clientRecordId, clientRecordVersion or deviceType leaves that field unset on the platform
 * metadata.
 */
class RecordMetadata(
    val id: String,
    val origin: DataSourceOrigin,
    val recordingMethod: Int,
    val clientRecordId: String?,
    val clientRecordVersion: Long?,
    val deviceType: Int?,
)

/**
 * value is each kind's own reading. fields puts it under "value", and the subclasses fill it from
 * their platform data.
 */
abstract class HealthRecord(private val meta: RecordMetadata, val start: Instant, val end: Instant, val value: Any?) {
    fun metadata() = meta

    /**
     * Each kind builds its one platform record type from the metadata it is handed.
     */
    abstract fun toPlatform(metadata: Metadata): Record

    /** The platform form; its builder rejects values out of range with IllegalArgumentException. */
    fun platform() = toPlatform(RecordFactory.platformMetadata(meta))

    /**
     * Times go out as epoch milliseconds and the origin as its package name. Subclasses add their
     * own keys on top.
     */
    open fun fields(): Map<String, Any?> = mapOf(
        "uuid" to meta.id,
        "value" to value,
        "date_from" to start.toEpochMilli(),
        "date_to" to end.toEpochMilli(),
        "source_id" to meta.origin.name,
        "recording_method" to meta.recordingMethod,
    )
}

class StepCountRecord(val count: Long, start: Instant, end: Instant, meta: RecordMetadata) :
    HealthRecord(meta, start, end, count) {
    override fun toPlatform(metadata: Metadata): Record = StepsRecord.Builder(metadata, start, end, count).build()

    companion object {
        // Its name is the key under which HealthUtils.AGGREGATIONS holds the platform's step
        // total, so MetricSupport accepts it.
        val TOTAL = MetricKey("STEPS_COUNT_TOTAL")
    }
}

/** A sleep session; its entries are the stages, each with the platform's stage type. */
class MinuteRecord(start: Instant, end: Instant, val entries: List<TimeEntry>, meta: RecordMetadata) :
    HealthRecord(meta, start, end, Duration.between(start, end).toMinutes()) {
    /**
     * The same metadata as metadata(), under another name.
     */
    val source get() = metadata()

    /**
     * Each entry becomes a platform stage with the same bounds and stage type, which fromPlatform
     * turns back into the same entries. The value is whole minutes, rounded down: a session from
     * 22:00 to 06:30 gives 510.
     */
    override fun toPlatform(metadata: Metadata): Record = SleepSessionRecord.Builder(metadata, start, end)
        .setStages(entries.map { SleepSessionRecord.Stage(it.start, it.end, it.stage) }).build()
}

/** Heart rate: a span of timed samples, timed by its start. */
class SampleRecord(val time: Instant, end: Instant, val samples: List<HeartRateRecord.HeartRateSample>, meta: RecordMetadata) :
    HealthRecord(meta, time, end, samples.map { it.beatsPerMinute }) {
    // The samples go to the builder as they are, so they read back unchanged.
    override fun toPlatform(metadata: Metadata): Record = HeartRateRecord.Builder(metadata, time, end, samples).build()
}

/** Respiratory rate, in breaths per minute. */
class ReadingRecord(val time: Instant, val rate: Double, meta: RecordMetadata) : HealthRecord(meta, time, time, rate) {
    override fun toPlatform(metadata: Metadata): Record = RespiratoryRateRecord.Builder(metadata, time, rate).build()
}

/** Weight, in kilograms. */
class MeasurementRecord(val time: Instant, val kilograms: Double, meta: RecordMetadata) : HealthRecord(meta, time, time, kilograms) {
    /**
     * Kilograms are stored as grams: 72.5 kg is written as 72500 g, and fromPlatform divides by
     * 1000 to give 72.5 again.
     */
    override fun toPlatform(metadata: Metadata): Record =
        WeightRecord.Builder(metadata, time, Mass.fromGrams(kilograms * 1000)).build()
}

/** Intermenstrual bleeding, an event with no value. */
class EventRecord(val time: Instant, meta: RecordMetadata) : HealthRecord(meta, time, time, null) {
    override fun toPlatform(metadata: Metadata): Record = IntermenstrualBleedingRecord.Builder(metadata, time).build()
}

/** Blood oxygen saturation, in percent. */
class PointRecord(val time: Instant, val percent: Double, meta: RecordMetadata) : HealthRecord(meta, time, time, percent) {
    /**
     * The percent is passed straight to Percentage.fromValue and read back from percentage.value.
     */
    override fun toPlatform(metadata: Metadata): Record =
        OxygenSaturationRecord.Builder(metadata, time, Percentage.fromValue(percent)).build()
}

/**
 * route is a RouteAvailable when the route was read, RouteUnavailable when the session has a route
 * this app may not read, or null when there is none.
 */
class WorkoutRecord(start: Instant, end: Instant, val exerciseType: Int, val title: String?, val route: Any?, meta: RecordMetadata) :
    HealthRecord(meta, start, end, Duration.between(start, end).toMinutes()) {
    /**
     * Only a RouteAvailable writes a route. For RouteUnavailable or null, setRoute gets null.
     */
    override fun toPlatform(metadata: Metadata): Record = ExerciseSessionRecord.Builder(metadata, start, end, exerciseType)
        .setTitle(title).setRoute((route as? RouteAvailable)?.routeData).build()

    /**
     * Adds the exercise type and title to the base keys. The route is not among the fields.
     */
    override fun fields() = super.fields() + mapOf("workoutActivityType" to exerciseType, "title" to title)
}

class MindfulnessRecord(start: Instant, end: Instant, val sessionType: Int, val title: String?, val notes: String?, meta: RecordMetadata) :
    HealthRecord(meta, start, end, Duration.between(start, end).toMinutes()) {
    override fun toPlatform(metadata: Metadata): Record = MindfulnessSessionRecord.Builder(metadata, start, end, sessionType)
        .setTitle(title).setNotes(notes).build()

    /**
     * Adds the session type, title and notes to the base keys. Null title or notes stay as null
     * values.
     */
    override fun fields() = super.fields() + mapOf("mindfulnessSessionType" to sessionType, "title" to title, "notes" to notes)
}

class RouteAvailable(val routeData: ExerciseRoute)

/** The workout has a route that this app may not read. */
object RouteUnavailable

/**
 * A data class, so two refs to the same class are equal, for example in the sets of
 * ChangesTokenQuery.
 */
data class RecordClassRef(val type: Class<out HealthRecord>)

typealias DataType = RecordClassRef

object RecordTypes {
    /**
     * Pairs each of the nine kinds with the one platform record class it converts to.
     */
    private val PLATFORM = mapOf(
        StepCountRecord::class.java to StepsRecord::class.java,
        MinuteRecord::class.java to SleepSessionRecord::class.java,
        SampleRecord::class.java to HeartRateRecord::class.java,
        ReadingRecord::class.java to RespiratoryRateRecord::class.java,
        MeasurementRecord::class.java to WeightRecord::class.java,
        EventRecord::class.java to IntermenstrualBleedingRecord::class.java,
        PointRecord::class.java to OxygenSaturationRecord::class.java,
        WorkoutRecord::class.java to ExerciseSessionRecord::class.java,
        MindfulnessRecord::class.java to MindfulnessSessionRecord::class.java,
    )

    fun of(type: Class<out HealthRecord>) = RecordClassRef(type)

    @Suppress("UNCHECKED_CAST")
    fun toPlatformClass(ref: RecordClassRef) = PLATFORM.getValue(ref.type) as Class<Record>

    fun fromPlatform(record: Record): HealthRecord {
        // The metadata is converted before the kind is matched, including for records that are
        // then rejected.
        val m = RecordFactory.fromPlatform(record.metadata)
        return when (record) {
            is StepsRecord -> StepCountRecord(record.count, record.startTime, record.endTime, m)
            is SleepSessionRecord ->
                MinuteRecord(record.startTime, record.endTime, record.stages.map { TimeEntry(it.startTime, it.endTime, it.type) }, m)
            is HeartRateRecord -> SampleRecord(record.startTime, record.endTime, record.samples, m)
            is RespiratoryRateRecord -> ReadingRecord(record.time, record.rate, m)
            is WeightRecord -> MeasurementRecord(record.time, record.weight.inGrams / 1000, m)
            is IntermenstrualBleedingRecord -> EventRecord(record.time, m)
            is OxygenSaturationRecord -> PointRecord(record.time, record.percentage.value, m)
            is ExerciseSessionRecord -> WorkoutRecord(
                record.startTime, record.endTime, record.exerciseType, record.title?.toString(),
                record.route?.let { RouteAvailable(it) } ?: if (record.hasRoute()) RouteUnavailable else null, m
            )
            is MindfulnessSessionRecord -> MindfulnessRecord(
                record.startTime, record.endTime, record.mindfulnessSessionType,
                record.title?.toString(), record.notes?.toString(), m
            )
            else -> throw IllegalArgumentException("Unsupported record ${record.javaClass.simpleName}")
        }
    }
}

object RecordFactory {
    /** The record's id is given by Health Connect when it is inserted; its origin is this app. */
    fun metadata(recordingMethod: Int, clientRecordId: String?, clientRecordVersion: Long?, deviceType: Int?) =
        RecordMetadata("", DataSourceOrigin(Application.getProcessName()), recordingMethod, clientRecordId, clientRecordVersion, deviceType)

    /**
     * The id, recording method and origin are always set. The optional fields are set only when
     * present, so null ones keep the builder's defaults.
     */
    fun platformMetadata(meta: RecordMetadata): Metadata {
        val builder = Metadata.Builder().setId(meta.id).setRecordingMethod(meta.recordingMethod)
            .setDataOrigin(DataOrigin.Builder().setPackageName(meta.origin.name).build())
        // A device is built only when a device type is known, and it carries just that type.
        meta.clientRecordId?.let { builder.setClientRecordId(it) }
        meta.clientRecordVersion?.let { builder.setClientRecordVersion(it) }
        meta.deviceType?.let { builder.setDevice(Device.Builder().setType(it).build()) }
        return builder.build()
    }

    /**
     * A null package name becomes the empty string.
     */
    fun fromPlatform(m: Metadata) = RecordMetadata(
        m.id, DataSourceOrigin(m.dataOrigin.packageName ?: ""), m.recordingMethod,
        m.clientRecordId, m.clientRecordVersion, m.device.type
    )

    /** One bucket of aggregateBuckets: covered minutes, its bounds and the origins that touched it. */
    fun toPoint(value: Double, start: Instant, end: Instant, names: List<String>) = mapOf(
        "value" to value,
        "date_from" to start.toEpochMilli(),
        "date_to" to end.toEpochMilli(),
        "source_name" to names,
    )
}

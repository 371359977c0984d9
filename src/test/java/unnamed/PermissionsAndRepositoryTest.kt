/*
 * Covers permission grants, the repository's map output and stored values. A revoke through the
 * manager turns off both the granted check and the status check. PermissionLambda is resumed
 * directly to see what it hands its completion and which receivers it takes. recordToMap is
 * checked for steps, heart rate, workouts and the three route cases. setValue and ValueWriter are
 * checked for what they store and whom they notify.
 */
package unnamed

import android.health.connect.HealthConnectException
import android.health.connect.LocalHealthConnectManager
import android.health.connect.datatypes.ExerciseRoute
import android.health.connect.datatypes.HeartRateRecord
import androidx.datastore.preferences.core.doublePreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class PermissionsAndRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so each test gets its own client with both
     * permissions granted.
     */
    private val client = LocalHealthConnectManager(context, PERMISSIONS)
    private val t0 = Instant.parse("2026-12-24T08:00:00Z")
    private val meta = RecordFactory.metadata(0, null, null, null)

    @Test
    fun revokeEndsTheGrantedCheckAndTheStatus() = runBlocking<Unit> {
        val manager = HealthDataManager(client, PluginScope(coroutineContext), 9)
        val granted = ContainsAllSuspend(manager, PERMISSIONS)
        assertTrue(granted())
        // Sleep reading was never granted, so that check is false, while an empty list below
        // counts as all granted even after the revoke.
        assertEquals(false, ContainsAllSuspend(manager, listOf("android.permission.health.READ_SLEEP"))())
        assertTrue(SafeStatusCheck(StatusChecker(manager))().outcome.available)
        // With kind 0 and a helper, the block answers with the granted permissions as a set.
        assertEquals(PERMISSIONS.toSet(), runBlock(PermissionLambda(AcmPermissionHelper(client), null, 0)))

        val reply = Answer()
        manager.requestRevoke(1, "revokePermissions", reply)
        assertEquals("revokePermissions -> Success(true)", reply.value.await())
        assertEquals(false, granted())
        assertTrue(ContainsAllSuspend(manager, emptyList())())
        val failed = SafeStatusCheck(StatusChecker(manager))().outcome as FailedStatus
        // The status check fails after the revoke with HealthConnectException.ERROR_SECURITY as
        // its code.
        assertEquals(HealthConnectException.ERROR_SECURITY, failed.code)
    }

    @Test
    fun permissionLambdaResumesItsCompletionAndChecksItsReceiver() {
        val manager = HealthDataManager(client, PluginScope(EmptyCoroutineContext), 9)
        var answer: Result<Any?>? = null
        // Keeps whatever result the block finally sends to its completion.
        val completion = Continuation<Any?>(EmptyCoroutineContext) { answer = it }
        // A revoke that suspended resumes the block later, which then answers its completion.
        val block = PermissionLambda(manager, null, 1).create(completion) as PermissionLambda
        // invoked is set before resumeWith, so the call takes the path that follows a suspension.
        // Kind 1 then answers true, and kind 0 passes on the value it was resumed with.
        block.invoked = true
        block.resumeWith(Result.success(Unit))
        assertEquals(true, answer!!.getOrNull())
        val helperBlock = PermissionLambda(AcmPermissionHelper(client), null, 0).create(completion) as PermissionLambda
        helperBlock.invoked = true
        helperBlock.resumeWith(Result.success("granted"))
        assertEquals("granted", answer!!.getOrNull())
        // Kind 0 with a manager as its receiver fails as soon as the block is created.
        assertThrows(ClassCastException::class.java) { PermissionLambda(manager, null, 0).create(completion) }
    }

    @Test
    fun recordToMapGivesOneMapForEachKindOfType() = runBlocking<Unit> {
        val repository = HealthDataRepository(client, EmptyCoroutineContext, context, RecordMapper()).loader as HealthDataRepository
        val steps = StepCountRecord(30, t0, t0.plusSeconds(60), meta)
        // Steps give their count under "value" as a Long.
        assertEquals(30L, (repository.recordToMap(steps, "STEPS") as Map<*, *>)["value"])
        val heart = SampleRecord(t0, t0.plusSeconds(60), listOf(HeartRateRecord.HeartRateSample(80, t0.plusSeconds(5))), meta)
        val sample = repository.recordToMap(heart, "HEART_RATE") as Map<*, *>
        // A heart-rate map takes its value and date_from from the sample, which is 5 s after the
        // record's start.
        assertEquals(listOf(80L, t0.plusSeconds(5).toEpochMilli()), listOf(sample["value"], sample["date_from"]))
        val route = ExerciseRoute(listOf(ExerciseRoute.Location.Builder(t0, 52.5, 13.4).build()))
        val workout = WorkoutRecord(t0, t0.plusSeconds(600), 56, "Run", RouteAvailable(route), meta)
        assertEquals("Run", (repository.recordToMap(workout, "WORKOUT") as Map<*, *>)["title"])
        val routed = repository.recordToMap(workout, "WORKOUT_ROUTE") as Map<*, *>
        assertEquals(52.5, ((routed["route"] as List<*>)[0] as Map<*, *>)["latitude"])
        val hidden = WorkoutRecord(t0, t0.plusSeconds(600), 56, "Run", RouteUnavailable, meta)
        // An unavailable route still yields a "route" key, and a workout with no route yields an
        // empty map.
        assertEquals(true, (repository.recordToMap(hidden, "WORKOUT_ROUTE") as Map<*, *>).containsKey("route"))
        val none = WorkoutRecord(t0, t0.plusSeconds(600), 56, "Run", null, meta)
        assertEquals(emptyMap<Any?, Any?>(), repository.recordToMap(none, "WORKOUT_ROUTE"))
    }

    @Test
    fun valuesAreStoredAndSinksNotified() = runBlocking<Unit> {
        val repository = HealthDataRepository(mapOf("goal" to 1))
        val seen = ArrayList<Any?>()
        @Suppress("UNCHECKED_CAST")
        (repository.typeListeners as MutableMap<String, Any?>)["goal"] = object : ValueSink {
            override fun update(value: Any?) { seen += value }
        }
        // setValue stores both values but only notifies the sink under "goal", so seen holds just
        // 2.
        repository.setValue(2, "goal")
        repository.setValue(3, "other")
        assertEquals(listOf<Any?>(2), seen)
        assertEquals(mapOf("goal" to 2, "other" to 3), repository.values)

        ValueWriter("weightGoal", StorePlugin(context), 70.0)(PluginScope(coroutineContext))
        // StoreAccess gives back the store ValueWriter wrote to, so the double key reads 70.0.
        assertEquals(70.0, StoreAccess.storeFor(context).data.first()[doublePreferencesKey("weightGoal")])
    }
}

/*
 * The status check that SafeStatusCheck wraps: StatusChecker asks the Health Connect manager for
 * this app's change token, which answers only while the app may read its data.
 */
package unnamed

import android.health.connect.HealthConnectException

open class StatusOutcome(val available: Boolean)

class FailedStatus(val error: Throwable, val code: Int) : StatusOutcome(false)

data class StatusResult(val outcome: StatusOutcome, val checked: Boolean)

class StatusChecker(val manager: HealthDataManager) {
    private var lastError: Throwable? = null

    @Suppress("UNUSED_PARAMETER")
    suspend fun fetchStatus(refresh: Boolean): StatusOutcome {
        val query = ChangesTokenQuery(setOf(RecordTypes.of(StepCountRecord::class.java)), emptySet())
        try {
            HealthRecordsRequestRunner(manager, query, 2)()
        } catch (e: Exception) {
            lastError = e
            throw e
        }
        return StatusOutcome(true)
    }

    fun errorCodes() = ErrorCodes()

    inner class ErrorCodes {
        /** The platform's error code of the last failure. */
        fun resolveCode() = (lastError as? HealthConnectException)?.errorCode ?: HealthConnectException.ERROR_UNKNOWN
    }
}

/*
 * Wraps fetchStatus(true) so the caller receives a StatusResult unless it is cancelled; when it
 * throws, the failure code is taken from the checker's error codes.
 */
package unnamed

import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs a status check and turns any failure but cancellation into a failed outcome carrying
 * the error and a resolved code instead of propagating it; the outcome is
 * paired with TRUE.
 */
class SafeStatusCheck(
    val checker: StatusChecker,
) {
    suspend operator fun invoke(): StatusResult {
        val outcome: StatusOutcome = try {
            checker.fetchStatus(true)
        } catch (e: CancellationException) {
            throw e
        } catch (th: Throwable) {
            val code = checker.errorCodes().resolveCode()
            FailedStatus(th, code)
        }
        return StatusResult(outcome, true)
    }
}

/*
 * Fetches one data page while holding a permit from the service's semaphore, which caps concurrent
 * page loads; a failure is reported to the callback tagged with the requested data type.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withPermit

class DataPageLoader(
    val service: PageService,
    val request: PageRequest,
    val result: ResultCallback,
) {
    // Fetches a page while holding a permit; failures are reported to the callback.
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(scope: CoroutineScope) {
        service.semaphore.withPermit {
            try {
                service.fetchPage(request, result)
            } catch (th: Throwable) {
                HealthUtils.reportError(result, th, "getDataPage(${request.dataType})")
            }
        }
    }
}

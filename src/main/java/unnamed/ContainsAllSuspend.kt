/*
 * Suspending predicate that fetches the granted permissions on every call and checks that they
 * cover the expected list.
 */
package unnamed

/**
 * Checks whether every expected item is in the set returned by the client's granted permissions.
 */
internal class ContainsAllSuspend(
    private val owner: HealthDataManager,
    private val expected: List<Any?>,
) : suspend () -> Boolean {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(): Boolean {
        val set = owner.healthClient.getClient().getGrantedPermissions()
        // An empty expected list gives true, and a duplicated entry needs only one match.
        return (set as Set<Any?>).containsAll(expected)
    }
}

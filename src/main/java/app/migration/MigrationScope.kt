package app.migration

/**
 * The holder of the data that a migration block runs on.
 */
interface MigrationScope {
    /** Replaces the held data with what [transform] makes of it. */
    suspend fun updateData(transform: suspend (Any?) -> Any?)
}

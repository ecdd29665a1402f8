/*
 * Declares the three suspend steps of one migration: a check on the data, a transform returning
 * new data, and a cleanup.
 */
package app.migration

/**
 * One step of a data migration, applied by [MigrationRunner] when [shouldMigrate] answers true.
 */
interface Migration {
    suspend fun shouldMigrate(data: Any?): Boolean

    suspend fun migrate(data: Any?): Any?

    /** Runs after the migrated data has been stored. */
    suspend fun cleanUp()
}

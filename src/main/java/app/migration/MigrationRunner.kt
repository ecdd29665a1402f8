package app.migration

sealed class MigrationRunner {

    companion object {
        /**
         * Returns a block that applies [migrations] to the scope it is invoked on.
         */
        fun createMigrationBlock(migrations: List<Migration>): suspend MigrationScope.() -> Unit = {
            applyMigrations(migrations, this)
        }

        /**
         * Passes the data through every migration that applies, then runs the collected
         * clean-ups, rethrowing the first clean-up failure with later ones suppressed.
         */
        private suspend fun applyMigrations(migrations: List<Migration>, scope: MigrationScope) {
            val cleanUps = mutableListOf<suspend () -> Unit>()
            // Each migration receives the previous one's output; clean-ups are queued only for
            // migrations that ran.
            scope.updateData { startingData ->
                migrations.fold(startingData) { data, migration ->
                    if (migration.shouldMigrate(data)) {
                        cleanUps.add { migration.cleanUp() }
                        migration.migrate(data)
                    } else {
                        data
                    }
                }
            }
            // Clean-ups run only after updateData returns, in migration order, and every one runs
            // even if an earlier one fails.
            var failure: Throwable? = null
            cleanUps.forEach { cleanUp ->
                try {
                    cleanUp()
                } catch (throwable: Throwable) {
                    if (failure == null) {
                        failure = throwable
                    } else {
                        failure?.addSuppressed(throwable)
                    }
                }
            }
            // The first failure is thrown and later ones are attached to it as suppressed.
            failure?.let { throw it }
        }
    }
}

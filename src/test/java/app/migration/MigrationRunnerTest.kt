/*
 * Tests the block that MigrationRunner.createMigrationBlock builds. Run on a MigrationScope, the
 * block applies the migrations in list order, each one only when shouldMigrate accepts the data as
 * migrated so far. It stores the result once through updateData and only afterwards calls cleanUp
 * on every migration that applied. When cleanups fail, all of them still run, and the first
 * exception is thrown with the later ones suppressed on it.
 */
package app.migration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class MigrationRunnerTest {
    private val log = mutableListOf<String>()
    private var data: Any? = listOf<String>()

    /** A caller's scope: it stores what the transform makes of the data it holds. */
    private val scope = object : MigrationScope {
        override suspend fun updateData(transform: suspend (Any?) -> Any?) {
            data = transform(data)
            log.add("stored")
        }
    }

    /** Appends [name] to the data when it holds [after], or always when [after] is null. */
    private fun migration(name: String, after: String? = null, failure: Exception? = null) = object : Migration {
        override suspend fun shouldMigrate(data: Any?) = after == null || after in data as List<*>
        override suspend fun migrate(data: Any?) = data as List<*> + name
        override suspend fun cleanUp() {
            log.add("clean $name")
            failure?.let { throw it }
        }
    }

    private fun run(vararg migrations: Migration): Result<Unit> {
        var result: Result<Unit>? = null
        // Nothing here suspends, so the completion runs before startCoroutine returns, and
        // result!! finds it set.
        MigrationRunner.createMigrationBlock(migrations.toList()).startCoroutine(scope, Continuation(EmptyCoroutineContext) { result = it })
        return result!!
    }

    @Test
    fun migrationsThatApplyRunInOrderAndAreCleanedUpAfterTheDataIsStored() {
        // Trace: [] becomes [a]; b sees [a] and gives [a, b]; c waits for x, so it neither
        // migrates nor cleans up.
        run(migration("a"), migration("b", after = "a"), migration("c", after = "x")).getOrThrow()

        assertEquals(listOf("a", "b"), data)
        assertEquals(listOf("stored", "clean a", "clean b"), log)
    }

    @Test
    fun everyCleanUpRunsAndTheFirstFailureCarriesTheLaterOnes() {
        val first = IllegalStateException("first")
        val second = IllegalArgumentException("second")

        val failure = run(migration("a", failure = first), migration("b", failure = second), migration("c")).exceptionOrNull()

        assertSame(first, failure)
        assertEquals(listOf(second), first.suppressed.toList())
        assertEquals(listOf("stored", "clean a", "clean b", "clean c"), log)
    }
}

/*
 * Tests three coroutine helpers by their effects. runSuspendBlock runs a block on one argument and
 * resumes its completion once, with the value, with the exception or, after the block suspends,
 * with the later value, and installs the completion's thread context while the block runs.
 * runInScope returns the value, throws the exception or answers COROUTINE_SUSPENDED.
 * runInScopeWithCancel, on a scope already cancelled by a timeout, still answers the block's own
 * outcome when the timeout is the scope's own, but throws the timeout when another job timed out.
 * The file-wide suppression lets the test build the internal ScopeCoroutine.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CoroutineRunnerTest {
    private val results = mutableListOf<Result<Any?>>()
    /**
     * Every outcome the completion receives lands in results, so a missing or doubled resumption
     * changes the count.
     */
    private fun completion(context: CoroutineContext = EmptyCoroutineContext) = Continuation<Any?>(context) { results.add(it) }

    @Test
    fun suspendBlockResumesTheCompletionOnceWithItsOutcome() {
        runSuspendBlock({ name -> "hello $name" }, "world", completion())
        val failure = IllegalStateException("broken")
        runSuspendBlock({ throw failure }, null, completion())
        var later: Continuation<String>? = null
        runSuspendBlock({ suspendCoroutine<String> { later = it } }, null, completion())
        // The third block has parked its continuation in later, so its completion has not run yet.
        assertEquals(2, results.size)
        later!!.resume("later")

        assertEquals(listOf(Result.success("hello world"), Result.failure(failure), Result.success("later")), results)
    }

    private object Name : ThreadContextElement<String?>, CoroutineContext.Key<Name> {
        val current = ThreadLocal<String?>()
        override val key get() = this
        /**
         * Hands back the thread's previous value, here caller, for restoreThreadContext to put
         * back.
         */
        override fun updateThreadContext(context: CoroutineContext): String? = current.get().also { current.set("block") }
        override fun restoreThreadContext(context: CoroutineContext, oldState: String?) = current.set(oldState)
    }

    @Test
    fun threadContextOfTheCompletionIsInstalledWhileTheBlockRuns() {
        Name.current.set("caller")

        runSuspendBlock({ Name.current.get() }, null, completion(Name))

        assertEquals(listOf(Result.success("block")), results)
        // The caller's value is back once the block has finished.
        assertEquals("caller", Name.current.get())
    }

    private fun scope() = ScopeCoroutine(EmptyCoroutineContext, completion())

    @Test
    fun runInScopeAnswersResultFailureOrSuspended() {
        assertEquals("done", runInScope(scope(), null) { "done" })
        assertThrows(IllegalStateException::class.java) { runInScope(scope(), null) { throw IllegalStateException() } }
        assertSame(COROUTINE_SUSPENDED, runInScope(scope(), null) { suspendCoroutine<String> { } })
    }

    /** Runs [block] in a scope cancelled by a timeout of [other], or of the scope itself. */
    private fun timedOut(other: Job? = null, block: suspend (Any?) -> String): Any? {
        val scope = scope()
        // The scope is cancelled before the block starts, and the timeout names other as its
        // coroutine, or else the scope itself.
        scope.cancel(TimeoutCancellationException("timed out", other ?: scope))
        return runInScopeWithCancel(scope, null, block)
    }

    @Test
    fun runInScopeWithCancelPrefersTheBlockOverItsOwnTimeout() {
        assertEquals("own", timedOut { "own" })
        assertThrows(IllegalArgumentException::class.java) { timedOut { throw IllegalArgumentException() } }
        assertThrows(TimeoutCancellationException::class.java) { timedOut(Job()) { "own" } }
    }
}

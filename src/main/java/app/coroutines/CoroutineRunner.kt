@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Starts [block] in the current thread with the completion's thread context installed,
 * resuming [completion] directly when the block does not suspend.
 */
fun runSuspendBlock(
    block: suspend (Any?) -> Any?,
    receiver: Any?,
    completion: Continuation<Any?>
) {
    // Debug probes may wrap the completion, so only the returned continuation is started and
    // resumed below.
    val clean = probeCoroutineCreated(completion)
    val result = try {
        val ctx = completion.context
        // The completion's thread-context elements are installed only while the block runs
        // synchronously, and restored even if it throws.
        val old = updateThreadContext(ctx, null)
        try {
            block.startCoroutineUninterceptedOrReturn(receiver, clean)
        } finally {
            restoreThreadContext(ctx, old)
        }
    } catch (t: Throwable) {
        // A synchronous throw goes to the completion as a failure; returning here keeps it from
        // being resumed a second time.
        clean.resumeWith(Result.failure(t))
        return
    }
    // When the block suspends, it resumes the completion itself later, so nothing is done here.
    if (result !== COROUTINE_SUSPENDED) {
        clean.resumeWith(Result.success(result))
    }
}

/**
 * Runs [block] in [scope] and returns its final state, or [COROUTINE_SUSPENDED]
 * while the block or the scope's children are still running.
 */
internal fun <T> runInScope(
    scope: ScopeCoroutine<T>,
    receiver: Any?,
    block: suspend (Any?) -> T
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, scope)
    } catch (t: Throwable) {
        // A thrown exception is turned into a completion state so it passes through the scope like
        // a normal result.
        CompletedExceptionally(t)
    }

    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    val final = scope.makeCompletingOnce(result)
    // Children are still active, so the caller suspends and the scope resumes it once they finish.
    if (final === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED

    if (final is CompletedExceptionally) {
        // Failures from the block or a child surface to the caller as an exception.
        throw final.cause
    }

    return final.unboxState()
}

/**
 * Like [runInScope], but a timeout of this very scope yields the block's own result
 * instead of the timeout exception.
 */
internal fun <T> runInScopeWithCancel(
    scope: ScopeCoroutine<T>,
    receiver: Any?,
    block: suspend (Any?) -> T
): Any? {
    val blockResult = try {
        block.startCoroutineUninterceptedOrReturn(receiver, scope)
    } catch (t: Throwable) {
        CompletedExceptionally(t)
    }

    if (blockResult === COROUTINE_SUSPENDED)
        return COROUTINE_SUSPENDED

    val finished = scope.makeCompletingOnce(blockResult)
    if (finished === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED

    return if (finished is CompletedExceptionally) {
        val cause = finished.cause
        // Only a timeout raised for this scope is replaced; one from any other scope is rethrown.
        if (cause is TimeoutCancellationException && cause.coroutine === scope) {
            // The block's own outcome wins, so its exception, not the timeout, is thrown.
            if (blockResult is CompletedExceptionally) throw blockResult.cause
            blockResult
        } else
            throw cause
    } else {
        finished.unboxState()
    }
}

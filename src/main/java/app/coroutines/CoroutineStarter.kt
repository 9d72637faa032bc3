@file:JvmName("CoroutineStarter")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Runs the block immediately in the current thread under the context of [completion]
 * and resumes [completion] directly unless the block suspends.
 */
internal fun <R, T> (suspend R.() -> T).startUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    // Debug probes may wrap completion, so every resume below goes through the returned
    // continuation instead of completion.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val current = completion.context
        // The context's thread elements apply only while the block runs synchronously. The finally
        // restores the caller's values even if the block throws.
        val oldValue = updateThreadContext(current, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(current, oldValue)
        }
    } catch (e: Throwable) {
        // A throw during the synchronous start completes the continuation with a failure instead
        // of reaching the caller. The return prevents a second resume.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // When suspended, the block resumes the continuation itself later, so resuming here would
    // complete it twice.
    if (result === COROUTINE_SUSPENDED) {
        return
    }
    @Suppress("UNCHECKED_CAST")
    actualCompletion.resumeWith(Result.success(result as T))
}

/**
 * Runs the block immediately with this coroutine as its continuation and returns its
 * result, or [COROUTINE_SUSPENDED] if the result is not available yet.
 */
internal fun <T, R> ScopeCoroutine<T>.undispatchedResult(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // The failure is wrapped so it passes through makeCompletingOnce like a value, and the
        // job's final state decides what is thrown.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    val state = makeCompletingOnce(result)
    // Children are still running, the final result arrives later
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    if (state is CompletedExceptionally) {
        val exception = state.cause
        val continuation = uCont
        // With stack recovery on, the rethrown exception gets the caller's frames from uCont.
        throw if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame) {
            recoverStackTrace(exception, continuation)
        } else {
            exception
        }
    }
    return state.unboxState()
}

/**
 * Like [undispatchedResult], but a timeout raised by this coroutine itself is not rethrown:
 * the block's own result is returned, or its own failure thrown.
 */
internal fun <T, R> ScopeCoroutine<T>.undispatchedResultWithRecovery(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    val state = makeCompletingOnce(result)
    // Children are still running, the final result arrives later
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    if (state is CompletedExceptionally) {
        val exception = state.cause
        // Only a timeout raised by this coroutine itself is absorbed. Any other failure, including
        // another coroutine's timeout, is rethrown.
        if (exception !is TimeoutCancellationException || exception.coroutine !== this) {
            val continuation = uCont
            throw if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame) {
                recoverStackTrace(exception, continuation)
            } else {
                exception
            }
        }
        // After this coroutine's own timeout, the block's raw outcome wins: its exception is
        // thrown, or its value returned without unboxing.
        if (result is CompletedExceptionally) {
            val blockException = result.cause
            val continuation = uCont
            throw if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame) {
                recoverStackTrace(blockException, continuation)
            } else {
                blockException
            }
        }
        return result
    }
    return state.unboxState()
}

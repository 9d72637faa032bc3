/*
 * Checks three coroutine starters of this package by what their callers see: startUndispatched
 * against a Continuation that records every Result it gets, and undispatchedResult and
 * undispatchedResultWithRecovery inside a ScopeCoroutine that scoped builds over the test's own
 * continuation. The Suppress lets the file reach internal kotlinx.coroutines members, namely
 * ScopeCoroutine and the TimeoutCancellationException constructor that takes a Job.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CoroutineStarterTest {
    /** Runs [start] with a ScopeCoroutine over the caller's continuation, as coroutineScope does. */
    private suspend fun <T> scoped(start: ScopeCoroutine<T>.() -> Any?): T =
        suspendCoroutineUninterceptedOrReturn { uCont -> ScopeCoroutine(uCont.context, uCont).start() }

    /**
     * Returns what block throws if it is an E; anything else, including the AssertionError raised
     * when block returns normally, is rethrown so the case fails with it.
     */
    private inline fun <reified E : Throwable> thrown(block: () -> Unit): E =
        try {
            block()
            throw AssertionError("nothing thrown")
        } catch (e: Throwable) {
            e as? E ?: throw e
        }

    @Test
    fun startUndispatchedRunsAtOnceAndResumesOnce() {
        val results = mutableListOf<Result<Int>>()
        val completion = Continuation<Int>(EmptyCoroutineContext) { results += it }
        val caller = Thread.currentThread()

        // No dispatch: the block sees the caller's thread, and success(4), from "four".length, is
        // recorded before startUndispatched returns.
        val block: suspend String.() -> Int = { assertSame(caller, Thread.currentThread()); length }
        block.startUndispatched("four", completion)
        assertEquals(listOf(Result.success(4)), results)

        // The exception reaches completion as a failure Result instead of escaping the call, since
        // nothing here catches it.
        val failing: suspend String.() -> Int = { throw IllegalStateException(this) }
        failing.startUndispatched("broken", completion)
        assertEquals("broken", results[1].exceptionOrNull()!!.message)

        var resume: Continuation<Int>? = null
        val suspending: suspend String.() -> Int = { suspendCoroutine { resume = it } }
        suspending.startUndispatched("later", completion)
        // Suspending calls completion with nothing; the one resume(7) then adds exactly one entry.
        assertEquals(2, results.size)
        resume!!.resume(7)
        assertEquals(listOf(Result.success(7)), results.drop(2))
    }

    @Test
    fun undispatchedResultReturnsWaitsForChildrenAndRethrows() = runBlocking {
        // 2 + 3 finishes without suspending or children, so 5 comes back directly.
        assertEquals(5, scoped<Int> { undispatchedResult(2) { this + 3 } })

        val gate = CompletableDeferred<Unit>()
        var returned: Any? = null
        val waiting = launch {
            returned = scoped<String> {
                // launch runs on the ScopeCoroutine given as receiver, so the child belongs to the
                // scope and the starter returns COROUTINE_SUSPENDED; the string reaches returned
                // only after the child ends.
                undispatchedResult(this) { launch { gate.await() }; "after children" }.also { assertSame(COROUTINE_SUSPENDED, it) }
            }
        }
        gate.complete(Unit)
        waiting.join()
        assertEquals("after children", returned)

        val failure = thrown<IllegalArgumentException> { scoped<Int> { undispatchedResult(0) { throw IllegalArgumentException("bad") } } }
        assertEquals("bad", failure.message)
    }

    @Test
    fun undispatchedResultWithRecoveryKeepsTheBlocksOwnResultAfterItsOwnTimeout() = runBlocking {
        val own = scoped<String> {
            // The exception names this scope, which makes it the block's own timeout, so the
            // block's "late" is kept.
            undispatchedResultWithRecovery(this) { cancel(TimeoutCancellationException("timed out", this)); "late" }
        }
        assertEquals("late", own)

        // After its own timeout, an exception from the block still wins.
        val ownFailure = thrown<IllegalStateException> {
            scoped<String> { undispatchedResultWithRecovery(this) { cancel(TimeoutCancellationException("timed out", this)); throw IllegalStateException("block") } }
        }
        assertEquals("block", ownFailure.message)

        val other = Job()
        // A timeout naming another Job is not recovered and propagates with its own message.
        val foreign = thrown<TimeoutCancellationException> {
            scoped<String> { undispatchedResultWithRecovery(this) { cancel(TimeoutCancellationException("other", other)); "late" } }
        }
        assertEquals("other", foreign.message)
        other.cancel()
    }
}

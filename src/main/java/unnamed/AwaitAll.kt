/*
 * Suspends until every given Deferred has completed, then resumes with their results in input
 * order, or with the first failure seen. awaitAll registers one completion node per deferred. Each
 * success decrements a shared atomic counter, and the node that brings it to zero collects the
 * results. A failing node resumes the caller with its cause and disposes every node's handler, and
 * the same disposer removes them if the waiting coroutine is cancelled.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
@file:OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)

package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

import kotlin.coroutines.resume

import kotlinx.coroutines.CancelHandler
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobNode
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AwaitAll<T>(private val deferreds: Array<out Deferred<T>>) {
    @Volatile
    private var notCompletedCount = deferreds.size

    suspend fun awaitAll(): List<T> = suspendCancellableCoroutine { cont ->
        val nodes = Array(deferreds.size) { i ->
            val job = deferreds[i]
            job.start() // Starts lazily started deferreds
            ChildJobNode(cont, job).also {
                // invokeOnCompletion can run the node at once for a deferred that has already
                // finished, so the continuation may be resumed before this loop ends.
                it.handle = job.invokeOnCompletion(it)
            }
        }

        val disposer = DisposeHandlersOnCancel(nodes)
        for (node in nodes) {
            // Set only after every handle exists, because disposeAll reads each handle; a node
            // that failed during registration saw a null disposer, a case the isCompleted check
            // below covers.
            node.disposer = disposer
        }

        if (cont.isCompleted) {
            // Continuation already completed; dispose all handlers now
            disposer.disposeAll()
        } else {
            // Try and register DisposeHandlersOnCancel
            cont.invokeOnCancellation(disposer)
        }
    }

    // The handler's function type is named again so that the compiler writes the invoke(Object)
    // bridge, which the library's abstract handler bases do not carry.
    private inner class ChildJobNode(
        private val continuation: CancellableContinuation<List<T>>,
        job: Job
    ): JobNode<Job>(job), (Throwable?) -> Unit {
        lateinit var handle: DisposableHandle

        @Volatile
        var disposer: DisposeHandlersOnCancel? = null

        override fun invoke(cause: Throwable?) {
            if (cause != null) {
                // Only the first resume yields a token; later failures get null and change
                // nothing.
                val token = continuation.tryResumeWithException(cause)

                if (token != null) {
                    continuation.completeResume(token)
                    disposer?.disposeAll() // Dispose all other child job nodes
                }
            } else {
                // With three deferreds, only the third success sees zero and builds the list.
                if (notCompletedCountUpdater.decrementAndGet(this@AwaitAll) == 0) {
                    val result = ArrayList<T>(deferreds.size)
                    for (deferred in deferreds) {
                        result.add(deferred.getCompleted())
                    }
                    continuation.resume(result)
                }
            }
        }
    }

    private inner class DisposeHandlersOnCancel(private val nodes: Array<ChildJobNode>): CancelHandler(), (Throwable?) -> Unit {
        fun disposeAll() {
            for (node in nodes) {
                node.handle.dispose()
            }
        }

        override fun invoke(cause: Throwable?) {
            disposeAll()
        }

        override fun toString(): String = "DisposeHandlersOnCancel[$nodes]"
    }

    companion object {
        /**
         * Decrements the volatile Int field in place, without wrapping it in an atomic object.
         */
        private val notCompletedCountUpdater = AtomicIntegerFieldUpdater.newUpdater(
            AwaitAll::class.java,
            AwaitAll<*>::notCompletedCount.name
        )
    }
}

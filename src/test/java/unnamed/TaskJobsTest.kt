/*
 * Runs suspending routines built from CoroutineState and checks their observable results. It
 * covers dropping a request from the registry when its job ends, running initializers in turn,
 * applying a block to a held value, sending commands to overloads, and draining a queue. It also
 * covers awaiting deferreds in list order, forwarding deferred values or failures to targets, and
 * failing on a resume past the end. Most tests run inside runBlocking, so launched routines share
 * one thread and need yield or join before assertions.
 */
package unnamed

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskJobsTest {
    /**
     * JUnit builds a new instance for each test, so calls starts empty every time.
     */
    private val calls = mutableListOf<String>()
    /**
     * Each overload records its own name, so a test can see which overload ran and in what order.
     */
    private val processor = object : CommandProcessor {
        override suspend fun process(command: PrimaryCommand) { calls += "primary" }

        override suspend fun process(command: SecondaryCommand) { calls += "secondary" }

        override suspend fun process(command: TertiaryCommand) { calls += "tertiary" }

        override suspend fun process(command: QuaternaryCommand) { calls += "quaternary" }
    }

    @Test
    fun requestLeavesTheRegistryWhenItsJobCompletes() = runBlocking {
        val job = Job()
        val request = ActiveRequest(job)
        val other = ActiveRequest(Job())
        val registry = RequestRegistry().apply { activeRequests += listOf(request, other) }
        val watcher = launch(block = CoroutineState(request, registry, null, 4).asBlock())
        // The yield lets the watcher start and suspend on the job, so both requests are still
        // registered here.
        yield()
        assertEquals(setOf(request, other), registry.activeRequests)
        job.complete()
        // Joining the watcher makes sure the removal is done; only the request whose job completed
        // leaves, and the other stays.
        watcher.join()
        assertEquals(setOf(other), registry.activeRequests)
    }

    @Test
    fun initializersRunInOrderWithTheScope() = runBlocking {
        val scope = object : InitScope {}
        val seen = mutableListOf<Any>()
        // The first initializer suspends before recording, so 1 appearing before 2 shows that the
        // second waits for the first.
        val initializers = listOf<suspend (InitScope) -> Unit>({ yield(); seen += 1 to it }, { seen += 2 to it })
        (CoroutineState(initializers, null, 8) as suspend (InitScope) -> Unit)(scope)
        assertEquals(listOf(1 to scope, 2 to scope), seen)
    }

    @Test
    fun blockAnswersForTheHeldValue() {
        val block: suspend (Any?) -> Any? = { yield(); "got $it" }
        // The block's yield forces a real suspend and resume before it answers "got 4" for
        // ValueHolder(4).
        assertEquals("got 4", runBlocking(block = CoroutineState(block, ValueHolder(4), null, 9).asBlock<Any?>()))
    }

    @Test
    fun eachCommandReachesItsOverload() = runBlocking {
        val handler = CoroutineState(processor, null, 14) as suspend (Command) -> Unit
        for (command in listOf(PrimaryCommand(), SecondaryCommand(), TertiaryCommand(), QuaternaryCommand())) handler(command)
        assertEquals(listOf("primary", "secondary", "tertiary", "quaternary"), calls)
    }

    @Test
    fun queueProcessesTheItemOnceThroughItsHandler() = runBlocking {
        val queue = ProcessingQueue(CoroutineState(processor, null, 14))
        // The join waits for the whole run, so a single entry in calls shows the item was handled
        // once.
        launch(block = CoroutineState(queue, TertiaryCommand(), null, 15).asBlock()).join()
        assertEquals(listOf("tertiary"), calls)
    }

    @Test
    fun deferredValuesAnswerInOrderAfterTheSlowest() = runBlocking {
        val slow = CompletableDeferred<Any?>()
        val answer = async(block = CoroutineState(listOf(slow, CompletableDeferred<Any?>("fast")), "control", null, 17).asBlock<Any?>())
        yield()
        // The fast value is already there, yet nothing is answered while the first deferred is
        // pending.
        assertFalse(answer.isCompleted)
        slow.complete("slow")
        // Values follow list order, not completion order. The empty list below answers an empty
        // list.
        assertEquals(listOf("slow", "fast"), answer.await())
        assertEquals(emptyList<Any?>(), async(block = CoroutineState(emptyList<Any?>(), "control", null, 17).asBlock<Any?>()).await())
    }

    @Test
    fun suppliedDeferredCompletesTheTargetWithItsValueOrFailure() = runBlocking {
        val sources = listOf(CompletableDeferred<Any?>(), CompletableDeferred<Any?>())
        val targets = sources.map { source ->
            val supplier: suspend () -> Any? = { source }
            // Each routine is joined before its source completes, so the target is completed
            // later, when the source does.
            CompletableDeferred<Any?>().also { launch(block = CoroutineState(supplier, it, null, 19).asBlock()).join() }
        }
        sources[0].complete(5)
        sources[1].completeExceptionally(IOException("lost"))
        assertEquals(5, targets[0].await())
        // A failed source fails the target with the same message.
        assertEquals("lost", runCatching { targets[1].await() }.exceptionOrNull()?.message)
    }

    @Test
    fun suppliedDeferredsCompleteTheTargetsAtTheirIndex() = runBlocking {
        val sources = listOf(CompletableDeferred<Any?>(), CompletableDeferred<Any?>())
        val targets = arrayListOf(CompletableDeferred<Any?>(), CompletableDeferred<Any?>())
        val supplier: suspend () -> Any? = { sources }
        launch(block = CoroutineState(supplier, targets, null, 20).asBlock()).join()
        // Completing in reverse order still fills each target from the source at its own index.
        sources[1].complete("b")
        sources[0].complete("a")
        assertEquals(listOf("a", "b"), targets.awaitAll())
    }

    @Test
    fun resumingPastTheLastSuspensionPointFails() {
        // Label 2 sets the state beyond its last suspension point.
        val state = CoroutineState(emptyFlow<Any?>(), null, null, 0).apply { label = 2 }
        val error = assertThrows(IllegalStateException::class.java) { state.invokeSuspend(Result.success(Unit)) }
        assertEquals("call to 'resume' before 'invoke' with coroutine", error.message)
    }
}

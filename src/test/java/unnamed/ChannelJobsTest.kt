/*
 * Tests the channel and flow coroutine bodies picked by case index: a counted consumer (16 around
 * 18), flow-to-collector (0) and flow-to-channel (21), producer in channelFlow (6), flow re-emit
 * (7) and channel relay (10). Each test casts a CoroutineState to the block type that launch,
 * runBlocking, channelFlow, flow or produce expects, and checks the items that come out and their
 * order.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The body as a caller hands it to launch, async or runBlocking. */
fun <T> CoroutineState.asBlock() = this as suspend CoroutineScope.() -> T

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    @Test
    fun countedConsumerHandsOnExactlyTheCountedItems() = runBlocking {
        val channel = Channel<Any?>(Channel.UNLIMITED)
        val received = mutableListOf<Any?>()
        // Case 18 wraps a collector that records every item handed to it.
        val consumer = CoroutineState(FlowCollector<Any?> { received.add(it) }, null, 18)
        // Slots: the scope, the consumer, the source channel and the remaining count, here 3.
        val slots = SlotHolder(this, consumer, channel, RefBox(AtomicInteger(3)))
        val job = launch(block = CoroutineState(slots, null, 16).asBlock())
        for (item in listOf("a", "b", "c", "d")) {
            channel.send(item)
            // Yielding after each send lets the consumer take one item before the next arrives;
            // after three items the count is used up and the job ends, so "d" stays in the
            // channel.
            yield()
        }
        job.join()
        assertEquals(listOf("a", "b", "c"), received)
        assertEquals("d", channel.tryReceive().getOrNull())
    }

    @Test
    fun countedConsumerWithNoCountLeftFails() {
        val channel = Channel<Any?>(Channel.UNLIMITED).apply { trySend("a") }
        val received = mutableListOf<Any?>()
        // A count of 0 must fail before any item is taken, so "a" never reaches the collector.
        val slots = SlotHolder(null, CoroutineState(FlowCollector<Any?> { received.add(it) }, null, 18), channel, RefBox(AtomicInteger(0)))
        val error = assertThrows(IllegalStateException::class.java) { runBlocking(block = CoroutineState(slots, null, 16).asBlock<Any?>()) }
        assertEquals("Check failed.", error.message)
        assertEquals(emptyList<Any?>(), received)
    }

    @Test
    fun streamItemsReachTheCollectorInOrder() = runBlocking {
        val received = mutableListOf<Any?>()
        launch(block = CoroutineState(flowOf(1, 2, 3), FlowCollector<Any?> { received.add(it) }, null, 0).asBlock()).join()
        assertEquals(listOf(1, 2, 3), received)
    }

    @Test
    fun streamItemsAreSentIntoTheChannel() = runBlocking {
        val channel = Channel<Any?>()
        // The channel is a rendezvous, so each send waits for a receive below; the job is not
        // joined because the three receives drive it to the end.
        launch(block = CoroutineState(flowOf(1, 2, 3), channel, null, 21).asBlock())
        assertEquals(listOf(1, 2, 3), List(3) { channel.receive() })
    }

    @Test
    fun channelFlowGivesWhatTheProducerSends() = runBlocking {
        val producer = object : ChannelProducer {
            override suspend fun produce(scope: ProducerScope<Any?>?) {
                scope!!.send("a")
                scope.send("b")
            }
        }
        // toList ends once the producer returns and the channelFlow closes.
        assertEquals(listOf("a", "b"), channelFlow(CoroutineState(producer, null, 6) as suspend ProducerScope<Any?>.() -> Unit).toList())
    }

    @Test
    fun flowEmitsEverySourceItem() = runBlocking {
        assertEquals(listOf(1, 2), flow(CoroutineState(flowOf(1, 2), null, 7) as suspend FlowCollector<Any?>.() -> Unit).toList())
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun relayHandsOnEveryItemUntilTheSourceCloses() = runBlocking {
        val source = Channel<Any?>(Channel.UNLIMITED)
        val relayed = produce(block = CoroutineState(ChannelRelay(source), null, 10) as suspend ProducerScope<Any?>.() -> Unit)
        source.send(1)
        source.send(2)
        // Closing the source ends the relay, which lets toList finish.
        source.close()
        assertEquals(listOf(1, 2), relayed.toList())
    }
}

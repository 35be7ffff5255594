package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    @Test
    fun countedConsumerHandsOnExactlyTheCountedItems() = runBlocking {
        val channel = Channel<Any?>(Channel.UNLIMITED)
        val received = mutableListOf<Any?>()
        val consumer = CoroutineState(FlowCollector<Any?> { received.add(it) }, null, 18)
        val slots = SlotHolder(this, consumer, channel, RefBox(AtomicInteger(3)))
        val job = launch(block = CoroutineState(slots, null, 16) as suspend CoroutineScope.() -> Unit)
        for (item in listOf("a", "b", "c", "d")) {
            channel.send(item)
            yield()
        }
        job.join()
        assertEquals(listOf("a", "b", "c"), received)
        assertEquals("d", channel.tryReceive().getOrNull())
    }
}

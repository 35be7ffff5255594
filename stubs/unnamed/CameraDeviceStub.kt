// Stand-in for the camera device, which is not rebuilt here: it captures submitted requests
// and answers feature combination queries from the image formats it is told it supports.
package unnamed

import kotlinx.coroutines.CompletableDeferred

class CameraDeviceStub(private val supportedFormats: Set<Int> = emptySet()) : CaptureRequestHost.Processor, FeatureCombinationChecker {
    private var frameNumber = 0L

    /** Completes with one result a request: the frame it was captured in. */
    override fun submit(requests: List<*>): CompletableDeferred<Any?> =
        CompletableDeferred(requests.map { "frame ${frameNumber++}: $it" })

    override suspend fun check(config: SessionConfig): QueryResult {
        val formats = config.outputs.flatMap { output -> output.streams.map { it.format } }
        return QueryResult(if (supportedFormats.containsAll(formats)) 1 else 2)
    }
}

// Stand-in for the analytics backend, which is not rebuilt here: it records the events it is sent.
package unnamed

class RecordingEventTracker : EventTracker {
    val events = mutableListOf<AnalyticsEvent>()

    override fun track(event: AnalyticsEvent) {
        events += event
    }
}

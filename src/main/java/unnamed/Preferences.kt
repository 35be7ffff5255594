/*
 * Wraps a Preferences DataStore together with a flag for a running edit, and supplies the suspend
 * lambda handed to DataStore's edit. EditBlock stores the MutablePreferences that create receives
 * and calls the plain block with them when the body runs. The body never suspends and always
 * answers Unit, so nothing the block returns reaches the caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package unnamed

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class DataStorage(val store: DataStore<Preferences>) {
    /** True while an edit callback runs. */
    val editing = AtomicBoolean(false)
}

/** The `suspend (MutablePreferences) -> Unit` handed to DataStore's edit: calls [block] with the preferences. */
class EditBlock(private val block: Function1<Any?, Any?>, completion: Continuation<Any?>?, private val caseIndex: Int) :
    SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Set only by create, from the preferences argument that DataStore passes.
     */
    private var preferences: Any? = null

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Any?> =
        EditBlock(block, completion as Continuation<Any?>, caseIndex).also { it.preferences = value }

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<*>) as EditBlock).invokeSuspend(Result.success(Unit))

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows a failure handed in before the block runs.
        result.getOrThrow()
        // The block's own result is discarded.
        block.invoke(preferences)
        return Unit
    }
}

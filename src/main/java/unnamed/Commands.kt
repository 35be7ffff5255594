/*
 * Defines four command kinds under a sealed base and a processor interface with one suspend
 * overload for each kind. Each extension function wraps one overload so that it can be called with
 * an explicit continuation, answering the result or COROUTINE_SUSPENDED through
 * CoroutineSupport.startOrReturn.
 */
package unnamed

import kotlin.coroutines.Continuation

/**
 * Sealed, so a when over Command that covers these four subclasses is exhaustive.
 */
sealed class Command

class PrimaryCommand : Command()

class SecondaryCommand : Command()

class TertiaryCommand : Command()

class QuaternaryCommand : Command()

/** Handles each kind of [Command]; the caller implements it. */
interface CommandProcessor {
    suspend fun process(command: PrimaryCommand)

    suspend fun process(command: SecondaryCommand)

    suspend fun process(command: TertiaryCommand)

    suspend fun process(command: QuaternaryCommand)
}

/**
 * The overload is picked from the static type of command, so a value typed only as Command must be
 * narrowed first.
 */
fun CommandProcessor.process(command: PrimaryCommand, continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { process(command) }

fun CommandProcessor.process(command: SecondaryCommand, continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { process(command) }

fun CommandProcessor.process(command: TertiaryCommand, continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { process(command) }

fun CommandProcessor.process(command: QuaternaryCommand, continuation: Continuation<*>): Any? =
    CoroutineSupport.startOrReturn(continuation) { process(command) }

/**
 * Holds the coroutine body that handles the queued commands.
 */
class ProcessingQueue(val handler: CoroutineState)

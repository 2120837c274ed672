/*
 * Adapts a coroutine Continuation to a plain callback, so callback-based code can resume a
 * suspended caller with a CheckTaskUpdateState.
 */
package ad.download.task

import ad.model.CheckTaskUpdateState
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ResumeContinuation (private val continuation: Continuation<CheckTaskUpdateState>) : (CheckTaskUpdateState) -> Unit {
    fun resume(state: CheckTaskUpdateState) {
        continuation.resume(state)

    }

    override fun invoke(state: CheckTaskUpdateState) {
        resume(state)

    }
}

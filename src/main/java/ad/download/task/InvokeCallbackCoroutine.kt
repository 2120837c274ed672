/*
 * Hands an AllInProgressTaskModel to its callback from inside a suspending call, in the context of
 * whichever coroutine runs it.
 */
package ad.download.task

import ad.model.AllInProgressTaskModel

class InvokeCallbackCoroutine (private val callback: (AllInProgressTaskModel) -> Unit,private val model: AllInProgressTaskModel) {
    suspend fun execute() {
        callback.invoke(model)
    }
}

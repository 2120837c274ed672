/*
 * Handles the server's reply to a posted ad record. On success it copies the reward, status and
 * task id into the shared ProgressTask, saves a PREPA_DOWNLOAD row in the background and passes
 * the task on. On any failure it passes null.
 */
package ad.download.task

import ad.model.AdTaskData
import ad.model.ApiResponse
import ad.model.ProgressTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TaskResponseCallback (private val callback: (ProgressTask?) -> Unit,private val task: ProgressTask) : Callback<ApiResponse<AdTaskData>> {
    override fun onFailure(call: Call<ApiResponse<AdTaskData>>, t: Throwable) {
        callback.invoke(null)

    }

    override fun onResponse(call: Call<ApiResponse<AdTaskData>>, response: Response<ApiResponse<AdTaskData>>) {
        // Only a body with code 0 and data counts as success. A null body, null data or any other
        // code reports null.
        if (response.body()?.code == 0) {
            response.body()?.data?.let { data ->
                runCatching {
                    task.reward = data.reward.toString()
                    task.state = data.status.toString()
                    task.id = data.taskId.toString()
                    // The insert runs on GlobalScope, so callback(task) may run before the row is
                    // stored.
                    GlobalScope.launch {
                        InsertPrepaDownloadCoroutine(data).execute()
                    }
                }
                callback(task)
            } ?: callback.invoke(null)
        }else{
            callback.invoke(null)
        }
    }
}

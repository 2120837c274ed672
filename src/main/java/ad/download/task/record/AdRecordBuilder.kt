package ad.download.task.record

import android.content.Context
import org.json.JSONObject

/**
 * Builds the data_n payload of an Idlt call: a JSON object of the fields put, with the time.
 */
class AdRecordBuilder(private val context: Context) {
    private val fields = JSONObject()

    fun setTime(time: Long) {
        // A later put of "time" replaces this value.
        fields.put("time", time)
    }

    fun put(key: String, value: Any?) {
        // A null value is kept as JSON null rather than dropping the key.
        fields.put(key, value ?: JSONObject.NULL)
    }

    fun putLong(key: String, value: Long) {
        fields.put(key, value)
    }

    fun build(): String = fields.toString()
}

/*
 * Holds a task id and nullable mutable fields; msg is null when omitted.
 */
package ad.model

data class ProgressTask(
    var id: String,
    var state: String?,
    var reward: String?,
    var nextRewardTime: String?,
    var nextReward: String?,
    var targetAppIcon: String?,
    var msg: String? = null
)

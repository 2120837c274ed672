/*
 * Holds one ad task's user, status, rewards, expiry and task id as immutable integers.
 */
package ad.model

data class AdTaskData(
    val uid: Int,//用户id
    val status: Int,//任务状态
    val reward: Int,//奖励
    val nextReward: Int,//下一次奖励
    val expiration_time: Int,//任务过期时间
    val taskId: Int,//任务id
) {
    /**
     * Prints all six fields in declaration order, labelled DlAdTaskData.
     */
    override fun toString(): String {
        return "DlAdTaskData(uid=$uid, status=$status, reward=$reward, nextReward=$nextReward, expiration_time=$expiration_time, taskId=$taskId)"
    }
}

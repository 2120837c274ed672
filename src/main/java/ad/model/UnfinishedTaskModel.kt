/*
 * Holds an unfinished task's id, status, rewards, expiry and retention countdown, all stored as
 * strings rather than numbers, in an immutable data class.
 */
package ad.model

/**
 * Description: 未完成任务
 */
data class UnfinishedTaskModel(
    /**
     * 任务id
     */
    val id: String,

    /**
     * 任务状态
     */
    val status: String,

    /**
     * 奖励
     */
    val reward: String,

    /**
     * 下一次奖励
     */
    val nextReward: String,

    /**
     * 过期时间
     */
    val expiration_time: String,

    /**
     * 保留倒计时
     */
    val retention_countdown: String,
) {
    /**
     * Replaces the generated string, printing every field in declaration order under the label
     * UnFinshModel.
     */
    override fun toString(): String {
        return "UnFinshModel(id=$id, status=$status, reward=$reward, nextReward=$nextReward, expiration_time=$expiration_time, retention_countdown=$retention_countdown)"
    }
}

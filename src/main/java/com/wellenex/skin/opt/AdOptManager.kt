/*
 * Holds one flag, made @Volatile so writes from any thread are seen.
 */
package com.wellenex.skin.opt

object AdOptManager {
    // 激励视频正在展示
    @Volatile
    private var rewardShowing = false

    fun setRewardShowing(showing: Boolean) {
        rewardShowing = showing
    }
}

package ad.model

/**
 * Reply to Idlt/updateAdInfo; code 0 means the server accepted the ad for the task.
 */
data class AdInfoResult(val code: Int)

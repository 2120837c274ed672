package ad.model

/**
 * Reply to Dassp/addks.
 */
data class AddKsResult(val code: Int)

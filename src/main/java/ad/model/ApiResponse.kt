package ad.model

/**
 * Envelope of the Idlt replies: code 0 is success, msg explains any other code.
 */
data class ApiResponse<T>(
    val code: Int,
    val msg: String?,
    val data: T?
)

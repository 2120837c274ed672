/*
 * Pairs two integers, coupons and status, in one read-only value.
 */
package ad.model

data class RewardData(
    val coupons: Int,
    val status: Int
)

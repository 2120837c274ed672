/*
 * Carries a response code, a TitledContent list and two message strings, all four printed by
 * toString.
 */
package ad.model

data class NoticeText(
    val code: Int,
    val data: List<TitledContent>,
    val message: String,
    val msg: String
) {
    override fun toString(): String {
        return "NoticeText(code=$code, data=$data, message=$message, msg=$msg)"
    }
}

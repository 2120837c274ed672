/*
 * Pairs two read-only strings; the constructor takes content before title.
 */
package ad.model

data class TitledContent(
    val content: String,
    val title: String
)

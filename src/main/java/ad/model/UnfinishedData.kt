/*
 * Wraps a list of UnfinishedTaskModel; equality compares the lists' elements.
 */
package ad.model

data class UnfinishedData(
    val list: List<UnfinishedTaskModel>
)

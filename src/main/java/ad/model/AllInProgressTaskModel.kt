/*
 * Holds a list of ProgressTask entries, and toString prints that list.
 */
package ad.model

data class AllInProgressTaskModel(val listTask: List<ProgressTask>) {
    override fun toString(): String {
        return "AllInProgressTaskModel(listTask=$listTask)"
    }
}

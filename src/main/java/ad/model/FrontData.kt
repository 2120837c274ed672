/*
 * Holds one integer, canCreate, with data-class equality and copy.
 */
package ad.model

data class FrontData(
    val canCreate: Int
)

/*
 * Carries a nullable list of strings; null and empty lists compare unequal.
 */
package ad.model

data class VideoExtraInfoModel(val disableKeys:List<String>?)

/*
 * Groups three nullable strings, each of which can be reassigned after construction.
 */
package ad.model

data class OpenAdInfoModel(var pgm: String?, var scheme: String?, var adtype: String?)

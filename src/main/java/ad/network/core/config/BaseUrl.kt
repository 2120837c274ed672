package ad.network.core.config

/**
 * The root URL of an API service for each environment; ApiFactory picks one.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class BaseUrl(val preUrl: String, val testUrl: String, val releaseUrl: String)

package ad.core.base.net

import ad.network.core.config.BaseUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds Retrofit services whose root comes from the service's @BaseUrl.
 */
object ApiFactory {
    /**
     * "release", "pre" or "test" picks that root of @BaseUrl; any other value is itself the root
     * (for example a server on this machine). Starts from the system property ad.api.env.
     */
    @JvmStatic
    var environment: String = System.getProperty("ad.api.env", "release")

    private val client = OkHttpClient()

    @JvmStatic
    fun <T> create(service: Class<T>): T {
        // Without @BaseUrl, urls is null and "release", "pre" or "test" throws; any other
        // environment still works as the root.
        val urls = service.getAnnotation(BaseUrl::class.java)
        val root = when (environment) {
            "release" -> urls!!.releaseUrl
            "pre" -> urls!!.preUrl
            "test" -> urls!!.testUrl
            else -> environment
        }
        // A new Retrofit is built on each call, but every service shares the one OkHttpClient.
        return Retrofit.Builder()
            .baseUrl(root)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
    }
}

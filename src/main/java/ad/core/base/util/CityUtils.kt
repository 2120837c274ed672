package ad.core.base.util

import android.content.Context
import android.location.Geocoder
import android.location.LocationManager

object CityUtils {
    /**
     * The city of the device's last known location, or "" when no location or city is known.
     */
    @JvmStatic
    fun getCity(context: Context): String {
        // Any failure, such as a missing location permission or a geocoder I/O error, gives ""
        // rather than an exception.
        return try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Uses the first enabled provider that has a last known location, however old that fix
            // is.
            val location = manager.getProviders(true)
                .firstNotNullOfOrNull { manager.getLastKnownLocation(it) } ?: return ""
            @Suppress("DEPRECATION")
            Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()?.locality ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}

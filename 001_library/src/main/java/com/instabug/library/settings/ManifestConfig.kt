/*
 * Reads the application's manifest meta-data once per process and exposes an app token and a
 * platform override from it. The bundle is loaded when the object is constructed, and any failure
 * leaves it null, so every reader below falls back quietly. getInstance builds one shared instance
 * lazily under a class-level lock.
 */
package com.instabug.library.settings

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.extenstions.logError

internal class ManifestConfig private constructor(context: Context) {
    private val metaData: Bundle? = try {
        val appInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        appInfo.metaData
    } catch (e: Exception) {
        logError("Error while reading Android manifest config", e, "IBG-Core")
        null
    }

    val appToken: String? = try {
        metaData?.getString(MANIFEST_APP_TOKEN)
    } catch (e: Exception) {
        logError("Error while reading token from Android Manifest", e, "IBG-Core")
        null
    }

    /**
     * Returns the input unchanged when there is no ibg_platform entry or reading it throws;
     * otherwise the manifest string is paired with the caller's value, and the platform mapper's
     * result is returned.
     */
    fun mapPlatform(platform: Int): Int = try {
        metaData?.getString(MANIFEST_IBG_PLATFORM)?.let { host ->
            CoreServiceLocator.getPlatformMapper().map(host to platform)
        } ?: platform
    } catch (e: Exception) {
        logError("Error while reading ibg_platform from Android Manifest", e, "IBG-Core")
        platform
    }

    companion object {
        private const val MANIFEST_APP_TOKEN = "com.instabug.library.application_token"
        private const val MANIFEST_IBG_PLATFORM = "com.instabug.library.ibg_platform"

        @Volatile
        private var instance: ManifestConfig? = null

        @JvmStatic
        fun getInstance(context: Context): ManifestConfig {
            // The first read of the volatile field skips the lock; the second read inside the lock
            // stops two threads from both constructing an instance.
            return instance ?: synchronized(ManifestConfig::class.java) {
                val localInstance = instance
                if (localInstance == null) {
                    // Storing the application context, not the caller's, keeps a short-lived
                    // context such as an activity from being held by the singleton.
                    val appContext = context.applicationContext
                    ManifestConfig(appContext).also { instance = it }
                } else {
                    localInstance
                }
            }
        }
    }
}

/*
 * Hands out the token-mapping collaborators. Every call returns a new handler and a new network
 * manager, while the configuration is always the same shared object. The fetch job it returns is
 * bound to that shared configuration.
 */
package com.instabug.library.tokenmapping

import com.instabug.library.InstabugNetworkJob
import com.instabug.library.networkv2.INetworkManager
import com.instabug.library.networkv2.NetworkManager

object TokenMappingServiceLocator {
    @JvmStatic
    fun getTokenMappingConfigsHandler(): TokenMappingConfigsHandler {
        return TokenMappingConfigsHandlerImpl()
    }

    @JvmStatic
    fun getTokenMappingConfigs(): TokenMappingConfigurations {
        return TokenMappingConfigsImpl
    }

    @JvmStatic
    @JvmName("getTokenMappingSync")
    fun getTokenMappingSync(): InstabugNetworkJob {
        return MappedTokenFetchJob(getTokenMappingConfigs())
    }

    fun getNetworkManager(): INetworkManager {
        return NetworkManager()
    }
}

/* Stand-in for the vendor's separate APM SDK (com.instabug.apm), not served: the network capture flags, as settings. */
package com.instabug.apm.networking

class ApmNetworkInterceptorHelper {
    companion object {
        @JvmField @Volatile var nativeInterceptionEnabled = true
        @JvmField @Volatile var graphQlEnabled = true
        @JvmField @Volatile var networkSpansEnabled = true
        @JvmField @Volatile var grpcInterceptionEnabled = true

        @JvmStatic
        fun isNativeInterceptionEnabled() = nativeInterceptionEnabled

        @JvmStatic
        fun isGraphQlEnabled() = graphQlEnabled

        @JvmStatic
        fun isNetworkSpansEnabled() = networkSpansEnabled

        @JvmStatic
        fun isGrpcInterceptionEnabled() = grpcInterceptionEnabled
    }
}

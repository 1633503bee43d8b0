/*
 * A mutable mapping flag and mapped token, plus a read-only effective token.
 */
package com.instabug.library.tokenmapping

interface TokenMappingConfigurations {
    var isTokenMappingEnabled: Boolean
    var mappedAppToken: String?
    val availableAppToken: String?
}

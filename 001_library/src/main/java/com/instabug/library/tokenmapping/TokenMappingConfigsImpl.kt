/*
 * Keeps the mapping flag and mapped token in core preferences, defaulting to false and an empty
 * string.
 */
package com.instabug.library.tokenmapping

import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.settings.SettingsManager

object TokenMappingConfigsImpl : TokenMappingConfigurations {
    override var isTokenMappingEnabled: Boolean by corePref("ib_is_token_mapping_enabled", false)

    override var mappedAppToken: String? by corePref("ib_mapped_app_token", "")

    override val availableAppToken: String?
        get() = takeIf {
            isTokenMappingEnabled && !mappedAppToken.isNullOrEmpty()
        }?.mappedAppToken ?: SettingsManager.getInstance().appToken
}

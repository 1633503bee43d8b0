package com.instabug.library

import com.instabug.library.map.Mapper

/**
 * Maps a platform name to its numeric code, falling back to the given number for unknown platforms.
 */
internal class PlatformTypeMapper : Mapper<Pair<String, Number>, Int> {
    /**
     * Case-sensitive match; an unknown name returns the fallback truncated by toInt(), so 3.9
     * gives 3.
     */
    override fun map(from: Pair<String, Number>) = when (from.first) {
        "ANDROID" -> 2
        "RN" -> 4
        "FLUTTER" -> 8
        "XAMARIN" -> 5
        "UNITY" -> 7
        "CORDOVA" -> 6

        else -> from.second.toInt()
    }
}

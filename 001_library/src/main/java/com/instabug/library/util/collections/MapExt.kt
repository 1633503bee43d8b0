package com.instabug.library.util.collections

/**
 * Joins the entries as `key=value` pairs with `&`, in the map's order and without encoding.
 */
fun Map<String, String>.toQueryString(): String =
    entries.joinToString("&") { "${it.key}=${it.value}" }

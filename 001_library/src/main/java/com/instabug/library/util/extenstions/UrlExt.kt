package com.instabug.library.util.extenstions

/**
 * The query parameters of [url] in their order, as they stand in the url (not decoded); null when
 * the url has no query.
 */
fun extractQueryParams(url: String?): Map<String, String>? {
    val query = url?.substringBefore('#')?.substringAfter('?', "")
    if (query.isNullOrEmpty()) return null
    return query.split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to it.substringAfter('=', "") }
}

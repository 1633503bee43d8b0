/*
 * Keeps one shared instance that forwards each insert, update, delete, query and raw statement to
 * the SDK database, opening a wrapper per call through DatabaseManager. Where arguments come in as
 * IBGWhereArg lists and are reduced to their string values before binding. kQuery and kDelete give
 * the same calls with named defaults.
 */
package com.instabug.library.internal.storage.cache.dbv2

import com.instabug.library.internal.storage.cache.db.DatabaseManager

/**
 * Reads and writes the SDK's shared database, with where arguments bound as parameters.
 */
class IBGDbManager private constructor() {

    /**
     * A getter, not a stored value: DatabaseManager.getInstance() runs on each access, so any call
     * throws IllegalStateException while the SDK has no context.
     */
    private val database get() = DatabaseManager.getInstance().openDatabase()

    /**
     * Returns -1 when a row with the same key exists, since the wrapper inserts with conflicts
     * ignored.
     */
    fun insert(table: String, nullColumnHack: String?, values: IBGContentValues): Long =
        database.insertWithOnConflict(table, nullColumnHack, values.values)

    fun update(table: String, values: IBGContentValues, whereClause: String?, whereArgs: List<IBGWhereArg>?): Int =
        database.update(table, values.values, whereClause, whereArgs.asStrings())

    fun delete(table: String, whereClause: String?, whereArgs: List<IBGWhereArg>?): Int =
        database.delete(table, whereClause, whereArgs.asStrings())

    fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: List<IBGWhereArg>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String?
    ): IBGCursor? = IBGCursor(
        database.query(table, columns, selection, selectionArgs.asStrings(), groupBy, having, orderBy, limit)
    )

    fun execSQL(sql: String, bindArgs: Array<out Any?>) = database.execSQL(sql, bindArgs)

    /**
     * Null stays null, so a clause without placeholders binds nothing; for example a list holding
     * one argument with value "a" becomes an array holding "a".
     */
    private fun List<IBGWhereArg>?.asStrings() = this?.map { it.value }?.toTypedArray()

    companion object {
        // lazy creates the manager once, on first use, and is thread-safe by default.
        private val manager by lazy { IBGDbManager() }

        @JvmStatic
        fun getInstance(): IBGDbManager = manager
    }
}

fun IBGDbManager.kQuery(
    table: String,
    columns: Array<String>? = null,
    where: Pair<String, List<IBGWhereArg>>? = null,
    orderBy: String? = null,
    limit: String? = null
): IBGCursor? = query(table, columns, where?.first, where?.second, null, null, orderBy, limit)

fun IBGDbManager.kDelete(table: String, where: String? = null, whereArgs: List<IBGWhereArg>? = null): Int =
    delete(table, where, whereArgs)

/**
 * One `?` per item, in brackets: three items give "(?,?,?)".
 */
fun List<String>.joinToArgs(): String = joinToString(",", "(", ")") { "?" }

/**
 * Marks every value as secured; pair it with joinToArgs, for example listOf("x", "y") gives
 * "(?,?)" and two arguments.
 */
fun List<String>.asArgs(): List<IBGWhereArg> = map { IBGWhereArg(it, true) }

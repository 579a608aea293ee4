/*
 * Keeps recognition results in one SQLite table, history, opened through SQLiteOpenHelper and
 * created on first open at version 1. ResultHistory is the row shape; add inserts it with bound
 * arguments, so quotes in the result text need no escaping, and list reads all rows into memory at
 * once.
 */
package com.bribenor.scanner.model.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ResultHistory(val type: Int, val typeName: String, val filePath: String, val result: String)

/**
 * The recognition results; list() gives them newest first.
 */
class ResultHistoryDao(context: Context) : SQLiteOpenHelper(context, "result_history.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, type_name TEXT, file_path TEXT, result TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun add(history: ResultHistory) {
        writableDatabase.execSQL(
            "INSERT INTO history (type, type_name, file_path, result) VALUES (?, ?, ?, ?)",
            arrayOf<Any>(history.type, history.typeName, history.filePath, history.result)
        )
    }

    fun list() = readableDatabase.rawQuery("SELECT * FROM history ORDER BY _id DESC", null).use {
        val list = ArrayList<ResultHistory>()
        // Columns are read by position: 0 is _id and 1 to 4 follow the CREATE order, so reordering
        // them breaks list.
        while (it.moveToNext()) list.add(ResultHistory(it.getInt(1), it.getString(2), it.getString(3), it.getString(4)))
        list
    }
}

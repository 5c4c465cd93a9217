/*
 * SQLite storage for profiles and for the node picked in each group, with one helper tied to the
 * current application object. The profiles table is keyed by uuid. The selections table is keyed
 * by (uuid, proxy), so each group of a profile holds one selected node. SelectionProxyDao and
 * ImportedDao each wrap a SQLiteDatabase, and ImportedDao defaults to the singleton's writable
 * database.
 */
package com.github.kr328.clash.service.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.service.model.Profile
import java.util.UUID

/**
 * The profile store: one row per profile, and the node picked in each selector group of it.
 */
class Database(private val owner: Context) : SQLiteOpenHelper(owner, "profiles.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE profiles (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, type TEXT NOT NULL, " +
                "source TEXT NOT NULL, interval INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                "imported INTEGER NOT NULL, age_secret_key TEXT)"
        )
        db.execSQL(
            "CREATE TABLE selections (uuid TEXT NOT NULL, proxy TEXT NOT NULL, selected TEXT NOT NULL, " +
                "PRIMARY KEY (uuid, proxy))"
        )
    }

    /**
     * With version 1 and an upgrade that does nothing, the tables only ever come from onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun openSelectionProxyDao() = SelectionProxyDao(writableDatabase)

    companion object {
        private var instance: Database? = null

        // One database per application object.
        val database: Database
            // The cached helper is reused only while its owner is the same application instance;
            // otherwise a new helper replaces it. @Synchronized keeps two threads from building
            // two helpers at once.
            @Synchronized get() = instance?.takeIf { it.owner === Global.application }
                ?: Database(Global.application).also { instance = it }
    }
}

class Selection(val uuid: UUID, val proxy: String, val selected: String)

class SelectionProxyDao(private val db: SQLiteDatabase) {
    fun querySelections(uuid: UUID): List<Selection> =
        db.rawQuery("SELECT proxy, selected FROM selections WHERE uuid = ?", arrayOf(uuid.toString())).use {
            // generateSequence stops at the first null, which happens when the cursor has no more
            // rows. A profile with no saved choices gives an empty list.
            generateSequence { if (it.moveToNext()) Selection(uuid, it.getString(0), it.getString(1)) else null }.toList()
        }

    fun setSelected(selection: Selection) {
        // CONFLICT_REPLACE overwrites an earlier choice with the same (uuid, proxy) key, so each
        // group keeps only its latest selection.
        db.insertWithOnConflict("selections", null, ContentValues().apply {
            put("uuid", selection.uuid.toString())
            put("proxy", selection.proxy)
            put("selected", selection.selected)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteProxies(proxies: List<String>, uuid: UUID) {
        // Issues one delete per group name, so an empty list deletes nothing.
        proxies.forEach { db.delete("selections", "uuid = ? AND proxy = ?", arrayOf(uuid.toString(), it)) }
    }

    fun clear(uuid: UUID) {
        db.delete("selections", "uuid = ?", arrayOf(uuid.toString()))
    }
}

/**
 * Reads and writes profile rows; queryByUUID returns only a profile whose files are imported.
 */
class ImportedDao(private val db: SQLiteDatabase = Database.database.writableDatabase) {
    /**
     * Filters the full list in memory and passes no active uuid, so every profile returned here
     * reports itself as inactive.
     */
    fun queryByUUID(uuid: UUID): Profile? = queryAll(null).firstOrNull { it.uuid == uuid && it.imported }

    fun queryAll(active: UUID?): List<Profile> =
        db.rawQuery("SELECT uuid, name, type, source, interval, updated_at, imported, age_secret_key FROM profiles", null)
            .use { generateSequence { if (it.moveToNext()) it.toProfile(active) else null }.toList() }

    private fun Cursor.toProfile(active: UUID?): Profile {
        // The column indexes follow the SELECT order in queryAll, from 0 for uuid up to 7 for
        // age_secret_key.
        val uuid = UUID.fromString(getString(0))
        val imported = getInt(6) != 0
        // Profile.Type.valueOf throws on a stored type string that matches no enum name. The
        // imported flag is passed both as read and negated.
        return Profile(
            uuid, getString(1), Profile.Type.valueOf(getString(2)), getString(3), uuid == active,
            getLong(4), 0, 0, 0, 0, getLong(5), imported, !imported, getString(7),
        )
    }

    fun insert(uuid: UUID, name: String, type: Profile.Type, source: String) {
        // insertOrThrow raises SQLException on a duplicate uuid instead of returning -1.
        // age_secret_key is left null.
        db.insertOrThrow("profiles", null, ContentValues().apply {
            put("uuid", uuid.toString())
            put("name", name)
            put("type", type.name)
            put("source", source)
            put("interval", 0L)
            put("updated_at", 0L)
            put("imported", 0)
        })
    }

    fun update(uuid: UUID, values: ContentValues) {
        // Only the columns present in values change. A uuid with no row updates nothing, and no
        // error is raised.
        db.update("profiles", values, "uuid = ?", arrayOf(uuid.toString()))
    }

    fun remove(uuid: UUID) {
        db.delete("profiles", "uuid = ?", arrayOf(uuid.toString()))
    }
}

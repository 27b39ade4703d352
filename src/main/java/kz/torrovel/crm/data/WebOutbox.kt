/*
 * Keeps operations saved on the phone in a local SQLite file until they are confirmed or rejected,
 * with each operation identified by an id and scoped by owner and branch. enqueue adds a row to
 * pending, and pending() lists the rows that have no error, in the order they were queued.
 * accepted() records the id in accepted together with any result values and deletes its pending
 * row, while rejected() writes an error onto the row so that pending() no longer returns it.
 * snapshot, outcome, result, error and status read these three tables back. An id found in
 * accepted counts as accepted; otherwise its pending row is pending when error is null and
 * rejected when it is not.
 */
package kz.torrovel.crm.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class WebOutbox(context: Context) :
    SQLiteOpenHelper(context, "fenix_web_outbox.db", null, 3) {
    // Helpers on several threads may open a new file at once; one at a time, so onCreate runs once.
    override fun getWritableDatabase(): SQLiteDatabase = synchronized(WebOutbox::class.java) { super.getWritableDatabase() }

    override fun getReadableDatabase(): SQLiteDatabase = synchronized(WebOutbox::class.java) { super.getReadableDatabase() }

    override fun onCreate(db: SQLiteDatabase) {
        // A null error marks a row that is still waiting to be sent; a non-null error marks it as
        // rejected.
        db.execSQL("CREATE TABLE pending(id TEXT PRIMARY KEY, owner TEXT NOT NULL, branch INTEGER NOT NULL, form TEXT NOT NULL, error TEXT, created INTEGER NOT NULL)")
        ensureAcknowledgements(db)
    }

    /**
     * IF NOT EXISTS lets this run from both onCreate and onUpgrade without failing when the tables
     * already exist.
     */
    private fun ensureAcknowledgements(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS accepted(id TEXT PRIMARY KEY,owner TEXT NOT NULL,branch INTEGER NOT NULL,created INTEGER NOT NULL)")
        // The key includes result_key, so each operation holds at most one value per key.
        db.execSQL("CREATE TABLE IF NOT EXISTS operation_results(id TEXT NOT NULL,owner TEXT NOT NULL,branch INTEGER NOT NULL,result_key TEXT NOT NULL,result_value TEXT NOT NULL,created INTEGER NOT NULL,PRIMARY KEY(id,owner,branch,result_key))")
    }
    /**
     * An upgrade only adds the acknowledgement tables; the pending table is left unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = ensureAcknowledgements(db)

    fun enqueue(owner: String, branch: Long, id: String, form: String): Boolean {
        // The id must be 16 to 80 letters, digits, underscores or hyphens, and the form must be at
        // most 100,000 characters; otherwise the method returns false before the database is
        // opened.
        if (!Regex("[A-Za-z0-9_-]{16,80}").matches(id) || form.length > 100_000) return false
        val db = writableDatabase
        db.beginTransaction()
        return try {
            // An already queued id counts as success only if it is the same operation.
            db.rawQuery("SELECT owner,branch,form FROM pending WHERE id=?", arrayOf(id)).use {
                // Returning here skips setTransactionSuccessful, so the transaction ends without
                // writing anything. A queued id with a different owner, branch or form gives
                // false.
                if (it.moveToFirst()) return it.getString(0) == owner && it.getLong(1) == branch && it.getString(2) == form
            }
            // If the insert throws, the exception propagates and finally rolls the transaction
            // back.
            db.insertOrThrow("pending", null, ContentValues().apply {
                put("id", id); put("owner", owner); put("branch", branch)
                put("form", form); put("created", System.currentTimeMillis())
            })
            db.setTransactionSuccessful()
            true
        } finally { db.endTransaction() }
    }

    /**
     * rowid breaks ties between rows created in the same millisecond. This covers all of the
     * owner's branches.
     */
    fun pending(owner: String) = readableDatabase.rawQuery(
        "SELECT id,branch,form FROM pending WHERE owner=? AND error IS NULL ORDER BY created,rowid",
        arrayOf(owner)).use { c -> buildList {
            while (c.moveToNext()) add(WebPending(c.getString(0), c.getLong(1), c.getString(2)))
        } }

    /**
     * Unlike pending(), this includes rejected rows.
     */
    fun activeIds(owner: String, branch: Long) = readableDatabase.rawQuery(
        "SELECT id FROM pending WHERE owner=? AND branch=?", arrayOf(owner, branch.toString())
    ).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * Accepted rows are read after pending rows, so they overwrite the state for the same id. For
     * example, id a with an error and also in accepted ends as "accepted" but keeps its entry in
     * errors.
     */
    fun snapshot(owner: String, branch: Long): WebOutboxSnapshot {
        val states = linkedMapOf<String, String>()
        val errors = linkedMapOf<String, String>()
        val results = linkedMapOf<String, MutableMap<String, String>>()
        val db = readableDatabase
        db.rawQuery("SELECT id,error FROM pending WHERE owner=? AND branch=?", arrayOf(owner, branch.toString())).use {
            while (it.moveToNext()) {
                val id = it.getString(0)
                if (it.isNull(1)) states[id] = "pending" else {
                    states[id] = "rejected"
                    errors[id] = readableOutboxError(it.getString(1).orEmpty())
                }
            }
        }
        db.rawQuery("SELECT id FROM accepted WHERE owner=? AND branch=?",
            arrayOf(owner, branch.toString())).use {
            while (it.moveToNext()) states[it.getString(0)] = "accepted"
        }
        db.rawQuery("SELECT id,result_key,result_value FROM operation_results WHERE owner=? AND branch=?",
            arrayOf(owner, branch.toString())).use {
            // Groups the result rows by operation id.
            while (it.moveToNext()) results.getOrPut(it.getString(0)) { linkedMapOf() }[it.getString(1)] = it.getString(2)
        }
        return WebOutboxSnapshot(states.toMap(), errors.toMap(), results.mapValues { it.value.toMap() })
    }

    /**
     * Everything runs in one transaction. CONFLICT_REPLACE means a repeated acknowledgement
     * overwrites the earlier row and refreshes created. Blank result values are skipped.
     */
    fun accepted(owner: String, row: WebPending, results: Map<String, String> = emptyMap()) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.insertWithOnConflict("accepted", null, ContentValues().apply {
                put("id", row.id); put("owner", owner); put("branch", row.branch)
                put("created", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE)
            results.filterValues { it.isNotBlank() }.forEach { (key, value) ->
                db.insertWithOnConflict("operation_results", null, ContentValues().apply {
                    put("id", row.id); put("owner", owner); put("branch", row.branch)
                    put("result_key", key); put("result_value", value)
                    put("created", System.currentTimeMillis())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.delete("pending", "id=? AND owner=? AND branch=?",
                arrayOf(row.id, owner, row.branch.toString()))
            // The cutoffs are 604,800,000 ms (7 days) here and 2,592,000,000 ms (30 days) below.
            // Pruning applies to every owner and branch.
            db.delete("accepted", "created<?",
                arrayOf((System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1_000L).toString()))
            db.delete("operation_results", "created<?",
                arrayOf((System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1_000L).toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun result(owner: String, branch: Long, id: String, key: String) =
        readableDatabase.rawQuery(
            "SELECT result_value FROM operation_results WHERE id=? AND owner=? AND branch=? AND result_key=?",
            arrayOf(id, owner, branch.toString(), key)
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Acceptance is checked first, so an id found in accepted is never reported as pending.
     */
    fun outcome(owner: String, branch: Long, id: String): String {
        val accepted = readableDatabase.rawQuery(
            "SELECT 1 FROM accepted WHERE id=? AND owner=? AND branch=?",
            arrayOf(id, owner, branch.toString())
        ).use { it.moveToFirst() }
        if (accepted) return "accepted"
        return readableDatabase.rawQuery(
            "SELECT error FROM pending WHERE id=? AND owner=? AND branch=?",
            arrayOf(id, owner, branch.toString())
        ).use {
            when {
                it.moveToFirst() && it.isNull(0) -> "pending"
                // This second moveToFirst only runs when the first one found a row whose error is
                // not null.
                it.moveToFirst() -> "rejected"
                else -> "unknown"
            }
        }
    }

    /**
     * Returns an empty string when there is no matching row.
     */
    fun error(owner: String, branch: Long, id: String) = readableDatabase.rawQuery(
        "SELECT error FROM pending WHERE owner=? AND branch=? AND id=?",
        arrayOf(owner, branch.toString(), id)
    ).use { if (it.moveToFirst()) readableOutboxError(it.getString(0).orEmpty()) else null }.orEmpty()

    /**
     * Matches by id alone, across every owner and branch.
     */
    fun rejected(id: String, error: String) {
        writableDatabase.update("pending", ContentValues().apply { put("error", error) }, "id=?", arrayOf(id))
    }

    /**
     * MAX(error) returns one error text, the largest non-null one, and is null only when no row
     * has an error.
     */
    fun status(owner: String, branch: Long) =
        readableDatabase.rawQuery("SELECT COUNT(*),MAX(error) FROM pending WHERE owner=? AND branch=?",
            arrayOf(owner, branch.toString())).use {
            if (!it.moveToFirst() || it.getInt(0) == 0) "Все сохранённые операции отправлены."
            else "Сохранено на телефоне: ${it.getInt(0)}" +
                (it.getString(1)?.let { error -> ". Одна из операций требует проверки: ${readableOutboxError(error)}" } ?: " · отправим автоматически при появлении связи")
        }

    /**
     * Returns the form of the oldest rejected row, or an empty string when there is none.
     */
    fun rejectedForm(owner: String, branch: Long) = readableDatabase.rawQuery(
        "SELECT form FROM pending WHERE owner=? AND branch=? AND error IS NOT NULL ORDER BY created LIMIT 1",
        arrayOf(owner, branch.toString())).use { if (it.moveToFirst()) it.getString(0) else "" }

    /**
     * Deletes only rejected rows whose form matches exactly; waiting rows with the same form stay.
     */
    fun removeRejected(owner: String, branch: Long, form: String) {
        writableDatabase.delete("pending", "owner=? AND branch=? AND form=? AND error IS NOT NULL",
            arrayOf(owner, branch.toString(), form))
    }
}

/*
 * Persists Gson-serialized values in the private "native_preview" shared preferences, prefixing
 * every key with the scope so several scopes share one file. Saved operations go first into a JSON
 * journal, written with commit, then into a WebOutbox queue, after which WebSyncWorker is
 * scheduled. An operation's state is read from per-id "replaced" and "accepted" flags in
 * preferences, falling back to the outbox outcome. Accepted outcomes are copied into the flags so
 * later reads skip the outbox. Saving a new operation marks earlier rejected entries with the same
 * entity, action and screen as replaced.
 */
package kz.torrovel.crm.data

import android.content.Context
import com.google.gson.Gson
import java.util.UUID

class NativeCache(internal val context: Context, val scope: String) {
    private val prefs = context.getSharedPreferences("native_preview", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Any missing key or JSON that fails to parse into the type yields null instead of throwing.
     */
    fun <T> get(key: String, type: Class<T>): T? = runCatching {
        prefs.getString("$scope:$key", null)?.let { gson.fromJson(it, type) }
    }.getOrNull()

    fun put(key: String, value: Any) {
        prefs.edit().putString("$scope:$key", gson.toJson(value)).apply()
    }

    /**
     * Unlike put, this writes synchronously with commit and throws if the write fails.
     */
    fun putDurable(key: String, value: Any) = putCritical(key, value)

    fun durableOperationId(key: String): String {
        // Locking on prefs makes concurrent first calls for the same key return the one UUID
        // instead of each storing its own.
        synchronized(prefs) {
            val name = "$scope:operation:$key"
            val current = prefs.getString(name, null)
            if (current != null) return current
            val operation = UUID.randomUUID().toString()
            // commit blocks until written; a false result makes check throw IllegalStateException,
            // so no id is returned that was not stored.
            check(prefs.edit().putString(name, operation).commit()) {
                "Не удалось сохранить номер операции. Повторите."
            }
            return operation
        }
    }

    private fun putCritical(key: String, value: Any) {
        check(prefs.edit().putString("$scope:$key", gson.toJson(value)).commit()) {
            "Не удалось сохранить данные на телефоне"
        }
    }

    fun journal(): List<NativeJournal> =
        get("journal", Array<NativeJournal>::class.java)?.toList() ?: emptyList()

    fun snapshot(owner: String, branch: Long): NativeJournalSnapshot {
        val entries = journal()
        val outbox = WebOutbox(context).use { it.snapshot(owner, branch) }
        // Flags are read once up front so entries accepted only according to the outbox can be
        // told apart below.
        val acceptedByPrefs = entries.associate {
            it.id to prefs.getBoolean("$scope:accepted:${it.id}", false)
        }
        val newlyAccepted = mutableListOf<String>()
        val visible = entries.map {
            val replaced = prefs.getBoolean("$scope:replaced:${it.id}", false)
            // Replaced wins over accepted, and both win over the outbox state; ids the outbox does
            // not report become "unknown".
            val state = when {
                replaced -> "replaced"
                acceptedByPrefs[it.id] == true -> "accepted"
                else -> outbox.states[it.id] ?: "unknown"
            }
            // Only outbox-reported acceptances reach this list, because flagged ones already have
            // the preference set.
            if (state == "accepted" && acceptedByPrefs[it.id] != true) newlyAccepted.add(it.id)
            NativeJournalEntry(it, NativeRules.decode(it.form).toMap(), state)
        }
        if (newlyAccepted.isNotEmpty()) {
            val editor = prefs.edit()
            newlyAccepted.forEach { editor.putBoolean("$scope:accepted:$it", true) }
            editor.apply()
        }
        return NativeJournalSnapshot(visible, outbox.results, outbox.errors)
    }

    // Large journals are compacted, keeping entries the outbox still tracks.
    private fun journalForAppend(owner: String, branch: Long): List<NativeJournal> {
        val entries = journal()
        // At 250 entries or fewer the journal is appended as is; for example, 251 entries triggers
        // compaction.
        if (entries.size <= 250) return entries
        val active = WebOutbox(context).use { it.activeIds(owner, branch) }
        return NativeRules.compactJournal(entries, active)
    }

    fun saveApiOperation(
        owner: String,
        branch: Long,
        screen: String,
        label: String,
        entity: String,
        fields: Map<String, String>,
    ): String {
        if (!NativeRules.queuedApiAction(screen, fields["action"]))
            error("Операция не поддерживает фоновую отправку")
        val entries = journalForAppend(owner, branch)
        // Each older entry of the same entity costs a state lookup; one still pending blocks the
        // new save with an exception.
        entries.filter { it.entity == entity }.forEach { old ->
            check(state(owner, branch, old.id) != "pending") {
                "Предыдущее изменение ещё отправляется. Дождитесь подтверждения."
            }
        }
        val operation = UUID.randomUUID().toString()
        val action = fields.getValue("action")
        // The action is passed separately and the operation id is freshly generated, so both are
        // dropped from the payload, and the screen is appended as native_screen.
        val payload = fields
            .filterKeys { it != "action" && it != "operation_id" }
            .toList() + listOf("native_screen" to screen)
        val form = NativeRules.form(action, branch, operation, payload)
        // The journal entry is committed before the outbox enqueue, so the entry exists in the
        // journal when the outbox is written.
        putCritical("journal", (entries + NativeJournal(operation, label, form, entity)).toTypedArray())
        WebOutbox(context).use { outbox ->
            if (!outbox.enqueue(owner, branch, operation, form)) error("Не удалось сохранить оплату на телефоне")
        }
        // Runs after the new entry is journaled, because replaceEarlierRejected returns early if
        // it cannot find newId.
        replaceEarlierRejected(owner, branch, entity, operation)
        WebSyncWorker.schedule(context)
        return operation
    }

    fun saveOperation(
        owner: String,
        branch: Long,
        action: String,
        label: String,
        entity: String,
        fields: List<Pair<String, String>>,
    ): String {
        val operation = UUID.randomUUID().toString()
        val form = NativeRules.form(action, branch, operation, fields)
        putCritical("journal", (journalForAppend(owner, branch) + NativeJournal(operation, label, form, entity)).toTypedArray())
        WebOutbox(context).use {
            if (!it.enqueue(owner, branch, operation, form)) error("Не удалось сохранить операцию")
        }
        replaceEarlierRejected(owner, branch, entity, operation)
        WebSyncWorker.schedule(context)
        return operation
    }

    fun state(owner: String, branch: Long, id: String): String {
        // Same precedence as snapshot: replaced, then accepted, then the outbox outcome.
        if (prefs.getBoolean("$scope:replaced:$id", false)) return "replaced"
        if (prefs.getBoolean("$scope:accepted:$id", false)) return "accepted"
        return WebOutbox(context).use { it.outcome(owner, branch, id) }.also {
            // Caching "accepted" lets later calls return before opening a WebOutbox.
            if (it == "accepted") prefs.edit().putBoolean("$scope:accepted:$id", true).apply()
        }
    }

    fun result(owner: String, branch: Long, id: String, key: String): String? =
        WebOutbox(context).use { it.result(owner, branch, id, key) }

    fun replaceRejected(owner: String, branch: Long, id: String) {
        // An id missing from the journal leaves preferences and the outbox untouched.
        val entry = journal().firstOrNull { it.id == id } ?: return
        WebOutbox(context).use { outbox ->
            if (outbox.outcome(owner, branch, id) == "rejected") {
                outbox.removeRejected(owner, branch, entry.form)
            }
        }
        // The replaced flag is set whatever the outbox outcome was; only rejected entries are also
        // removed from the outbox.
        prefs.edit().putBoolean("$scope:replaced:$id", true).commit()
    }

    private fun replaceEarlierRejected(owner: String, branch: Long, entity: String, newId: String) {
        val entries = journal()
        val current = entries.firstOrNull { it.id == newId } ?: return
        val currentFields = NativeRules.decode(current.form).toMap()
        entries
            .filter { it.entity == entity && it.id != newId }
            .filter { state(owner, branch, it.id) == "rejected" }
            .filter {
                val old = NativeRules.decode(it.form).toMap()
                // Map lookups return null for absent keys, so two forms that both lack
                // native_screen count as matching on it.
                old["action"] == currentFields["action"] &&
                    old["native_screen"] == currentFields["native_screen"]
            }
            .forEach { replaceRejected(owner, branch, it.id) }
    }
}

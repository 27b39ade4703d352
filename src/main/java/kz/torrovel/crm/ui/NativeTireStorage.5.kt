package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.NativeTireRules

// Tire storage screen: shows either the intake form or the list of stored sets,
// plus the selected contract card and the private media preview. Also loads the
// data, saves the intake draft and polls the outbox in the background.
@Composable
private fun NativeTireStorageContent(
    api: MobileApi,
    bearer: String,
    branch: Long,
    ownerScope: String,
    onBack: () -> Unit,
    startIntake: Boolean = false,
    onIntakeStarted: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // State keyed on owner scope and branch is rebuilt when either changes, so cached data, the
    // draft and the outbox never leak between branches. The unkeyed flags below are kept.
    val cache = remember(ownerScope, branch) {
        NativeCache(context, NativeTireRules.storageScope(ownerScope, branch))
    }
    val data = remember(ownerScope, branch) { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val owner = remember(ownerScope, branch) { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val outbox = remember(ownerScope, branch) { mutableStateOf(NativeJournalSnapshot.EMPTY) }
    val intake = remember { mutableStateOf(false) }
    val media = remember { mutableStateOf<PrivateMedia?>(null) }
    val selected = remember { mutableStateOf<JsonObject?>(null) }
    val draft = remember(ownerScope, branch) { mutableStateOf(TireIntakeDraft()) }
    val draftReady = remember(ownerScope, branch) { mutableStateOf(false) }
    LaunchedEffect(ownerScope, branch) {
        loadTireStorage(
            ownerScope,
            api,
            bearer,
            branch,
            busy,
            owner,
            cache,
            data,
            draft,
            outbox,
            draftReady,
            message
        )
    }
    // The caller's request opens the form once. onIntakeStarted lets the caller clear the flag so
    // the form does not reopen.
    LaunchedEffect(startIntake) {
        if (startIntake) {
            intake.value = true
            onIntakeStarted()
        }
    }
    // Each edit restarts this effect and cancels the previous delay, so a save happens only after
    // 200 ms without changes.
    LaunchedEffect(draft.value, draftReady.value) {
        // Until the stored draft is loaded, saving would overwrite it with the empty default.
        if (draftReady.value) {
            delay(200)
            withContext(Dispatchers.IO) { saveDraft(cache, draft) }
        }
    }
    // Polls the outbox and reloads once a previously pending tire-storage entry is accepted.
    LaunchedEffect(cache) {
        // This starts empty, so the first poll only records what is pending and can never trigger
        // a reload.
        var pending = emptySet<String>()
        while (true) {
            delay(2_000)
            // Polling waits until the owner is known.
            if (owner.value.isBlank()) continue
            val nextSnapshot = withContext(Dispatchers.IO) {
                nextOutboxSnapshot(cache, branch, owner)
            }
            val nextPending = nextSnapshot.entries
                .filter {
                    it.journal.entity.startsWith("tire-storage:") && it.state == "pending"
                }
                .map { it.journal.id }
                .toSet()
            // Only ids that left the pending set are checked, and a reload happens only if one of
            // them is now accepted. Ids that vanished or failed trigger nothing.
            for (id in pending.minus(nextPending)) {
                if (nextSnapshot.entries.any {
                        it.journal.id == id && it.state == "accepted"
                    }
                ) {
                    loadTireStorage(
                        ownerScope,
                        api,
                        bearer,
                        branch,
                        busy,
                        owner,
                        cache,
                        data,
                        draft,
                        outbox,
                        draftReady,
                        message
                    )
                    // One reload refreshes everything, so the remaining ids need no check.
                    break
                }
            }
            pending = nextPending
            if (nextSnapshot != outbox.value) outbox.value = nextSnapshot
        }
    }
    // Back closes the intake form first and leaves the screen only from the list.
    BackHandler {
        if (intake.value) {
            intake.value = false
        } else {
            onBack()
        }
    }

    val payload = data.value
    // Rows are re-extracted only when a new payload object arrives.
    val sets = remember(payload) { payload?.rows("sets") ?: emptyList() }
    if (intake.value) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            TextButton(onClick = { intake.value = false }) {
            }
            Heading("Принять шины")
            if (busy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (message.value.isNotBlank()) Note(message.value)
            TireIntakeForm(
                payload,
                draft.value,
                { update(draft, it) },
                busy.value,
                { submit(scope, busy, draft, cache, branch, owner, message, outbox, context, intake, ownerScope, api, bearer, data, draftReady) }
            )
        }
    } else {
        val list = rememberLazyListState()
        LazyColumn(
            Modifier.fillMaxSize(),
            list,
            PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            tireStorageItems(
                sets,
                onBack,
                scope,
                ownerScope,
                api,
                bearer,
                branch,
                cache,
                busy,
                owner,
                data,
                draft,
                outbox,
                draftReady,
                intake,
                context,
                selected,
                message,
                media
            )
        }
    }

    selected.value?.let { storage ->
        val labels = data.value?.getAsJsonObject("status_labels")
        // Without a label for the code, the raw status is shown.
        val status = labels?.text(storage.text("status")) ?: storage.text("status")
        TireStorageCard(
            storage,
            status,
            { selected.value = null },
            {
                media.value = PrivateMedia(
                    "tire-storage",
                    mapOf(
                        "export" to "contract",
                        "format" to "pdf",
                        "contract_id" to storage.text("contract_id")
                    ),
                    "Договор ${storage.text("contract_no")}",
                    "${storage.text("contract_no").ifBlank { "acme-tire-contract" }}.pdf"
                )
            }
        )
    }
    media.value?.let {
        NativePrivateMedia(api, bearer, branch, it) { media.value = null }
    }
}

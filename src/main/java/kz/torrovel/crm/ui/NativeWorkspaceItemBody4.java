/*
 * Composable row body for a lazy list of journals. The typed invoke skips the row when scope and
 * index are unchanged. Otherwise it restores a draft from the journal's form and finds the first
 * snapshot entry whose journal id equals this journal's id. It then emits a Panel whose content
 * gets the draft, that entry's state and two state holders.
 */
package kz.torrovel.crm.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import kz.torrovel.crm.data.NativeDraft;
import kz.torrovel.crm.data.NativeJournal;
import kz.torrovel.crm.data.NativeJournalEntry;
import kz.torrovel.crm.data.NativeRules;

// Item content of a lazy list of journals: each journal is restored to a draft and shown
// in a panel with the state of its matching snapshot entry.
public final class NativeWorkspaceItemBody4 extends Lambda implements Function4 {
    private final List items;
    /**
     * Holds the snapshot whose entries are searched again for every row.
     */
    private final MutableState journalSnapshotDelegate;
    private final MutableState pageDelegate;
    private final MutableState historyDelegate;

    public NativeWorkspaceItemBody4(List items, MutableState journalSnapshotDelegate, MutableState pageDelegate,
            MutableState historyDelegate) {
        // Arity 4 matches the Function4 invoke.
        super(4);
        this.items = items;
        this.journalSnapshotDelegate = journalSnapshotDelegate;
        this.pageDelegate = pageDelegate;
        this.historyDelegate = historyDelegate;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty = changed;
        if ((changed & 0b0110) == 0) {
            dirty |= composer.changed(scope) ? 0b0100 : 0b0010;
        }
        if ((changed & 0b00110000) == 0) {
            dirty |= composer.changed(index) ? 0b0100000 : 0b0010000;
        }
        // Nothing changed and the composer may skip: keep the previous content.
        if ((dirty & 0b10010011) == 0b10010010 && composer.getSkipping()) {
            // Skipping needs bits 0b0010 and 0b0010000 from the checks above, 0b10000000 from the
            // caller, and bit 0b1 clear.
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // The cast fails if the element at the index is not a NativeJournal.
        NativeJournal journal = (NativeJournal) items.get(index);
        composer.startReplaceGroup(1103584027);
        // The draft is rebuilt on every recomposition of this row.
        NativeDraft draft = NativeRules.INSTANCE.restore(journal.getForm());
        // First snapshot entry that belongs to this journal.
        NativeJournalEntry match = null;
        // Linear scan per row, so the cost grows with the number of entries; the break keeps the
        // first match if several entries share the id.
        for (Object candidate : (Iterable<?>) AppKt.NativeWorkspace$lambda$194(journalSnapshotDelegate).getEntries()) {
            // Objects.equals accepts null ids, and two null ids count as a match.
            if (Objects.equals(((NativeJournalEntry) candidate).getJournal().getId(), journal.getId())) {
                match = (NativeJournalEntry) candidate;
                break;
            }
        }
        String state = match != null ? match.getState() : null;
        // No matching entry and a null state both end up as an empty string, so the panel never
        // receives null here.
        if (state == null) {
            state = "";
        }
        AppKt.Panel((Function3) ComposableLambdaKt.rememberComposableLambda(568837570, true,
                new AppKt$NativeWorkspace$47$1$33$1$3$1(draft, state, pageDelegate, historyDelegate), composer, 54),
                composer, 6);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}

/*
 * Composable row body for a lazy list of workspace items. The boxed invoke unboxes its arguments
 * for the typed one. The typed invoke skips the row when scope and index are unchanged. Otherwise
 * it takes the item at the index, derives a queue reference and emits a Panel whose content
 * receives the item, that reference and the state holders given to the constructor.
 */
package kz.torrovel.crm.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import kz.torrovel.crm.data.WorkspaceItem;

// Item content of a lazy list of workspace items: each item is shown in a panel
// together with its queue reference.
public final class NativeWorkspaceItemBody16 extends Lambda implements Function4 {
    /**
     * Indexed by the row index; every element is cast to WorkspaceItem.
     */
    private final List items;
    /**
     * This and the other holders are only forwarded to the panel content, never read here.
     */
    private final MutableState catalogDelegate;
    private final MutableState companyWashDelegate;
    private final List pending;
    private final MutableState editingIdDelegate;

    public NativeWorkspaceItemBody16(List items, MutableState catalogDelegate, MutableState companyWashDelegate,
            List pending, MutableState editingIdDelegate) {
        super(4);
        this.items = items;
        this.catalogDelegate = catalogDelegate;
        this.companyWashDelegate = companyWashDelegate;
        this.pending = pending;
        this.editingIdDelegate = editingIdDelegate;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty = changed;
        // Zero scope bits mean the caller left the check to this method: 0b0100 marks scope
        // changed, 0b0010 unchanged.
        if ((changed & 0b0110) == 0) {
            dirty |= composer.changed(scope) ? 0b0100 : 0b0010;
        }
        if ((changed & 0b00110000) == 0) {
            dirty |= composer.changed(index) ? 0b0100000 : 0b0010000;
        }
        // Nothing changed and the composer may skip: keep the previous content.
        if ((dirty & 0b10010011) == 0b10010010 && composer.getSkipping()) {
            // Example: changed 0b10000000 with scope and index unchanged gives dirty 0b10010010,
            // which matches the mask; a changed index sets 0b0100000 instead, and the row
            // recomposes.
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        WorkspaceItem item = (WorkspaceItem) items.get(index);
        // Closed by endReplaceGroup below on every path that gets past the skip.
        composer.startReplaceGroup(1108200299);
        // Local queue reference, else the queue id, else the item id.
        String queueRef = item.getLocalQueueRef();
        if (queueRef == null) {
            Long queueId = item.getQueueId();
            // Example: with no local reference and queue id 42 this gives "42"; with no queue id
            // either, the item id is used.
            queueRef = queueId != null ? queueId.toString() : String.valueOf(item.getId());
        }
        AppKt.Panel((Function3) ComposableLambdaKt.rememberComposableLambda(1431162888, true,
                new AppKt$NativeWorkspace$47$1$33$1$9$1(item, queueRef, catalogDelegate, companyWashDelegate,
                        pending, editingIdDelegate), composer, 54), composer, 6);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}

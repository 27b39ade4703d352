/*
 * Composable row body for a lazy list of workspace items, built like the other item bodies but
 * with different captured state. The typed invoke skips the row when scope and index are
 * unchanged. Otherwise it takes the item at the index and emits a Panel whose content gets the
 * item, the context and the four state holders.
 */
package kz.torrovel.crm.ui;

import android.content.Context;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableLongState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import kz.torrovel.crm.data.WorkspaceItem;

// Item content of a lazy list of workspace items: each item is shown in a panel with
// its prepayment and finance queue details.
public final class NativeWorkspaceItemBody20 extends Lambda implements Function4 {
    private final List items;
    private final MutableState pageDelegate;
    private final MutableState prepayBayDelegate;
    /**
     * Android context held only to pass on to the panel content.
     */
    private final Context context;
    /**
     * A long-valued state holder, unlike the others; also forwarded unchanged.
     */
    private final MutableLongState financeQueueDelegate;
    private final MutableState historyDelegate;

    public NativeWorkspaceItemBody20(List items, MutableState pageDelegate, MutableState prepayBayDelegate,
            Context context, MutableLongState financeQueueDelegate, MutableState historyDelegate) {
        // Arity 4 matches the four-argument invoke.
        super(4);
        this.items = items;
        this.pageDelegate = pageDelegate;
        this.prepayBayDelegate = prepayBayDelegate;
        this.context = context;
        this.financeQueueDelegate = financeQueueDelegate;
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
        // The caller supplied no scope bits, so the composer compares scope itself; the index
        // check below works the same way with its bits shifted left by four.
        if ((changed & 0b0110) == 0) {
            dirty |= composer.changed(scope) ? 0b0100 : 0b0010;
        }
        if ((changed & 0b00110000) == 0) {
            dirty |= composer.changed(index) ? 0b0100000 : 0b0010000;
        }
        // Nothing changed and the composer may skip: keep the previous content.
        if ((dirty & 0b10010011) == 0b10010010 && composer.getSkipping()) {
            // Skipping keeps the previously emitted panel; it returns before any trace event
            // starts, so none needs ending.
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // An index outside items makes get throw before any group is opened.
        WorkspaceItem item = (WorkspaceItem) items.get(index);
        composer.startReplaceGroup(1108935216);
        // The content lambda is remembered in the composition, so Panel gets the same lambda
        // object each time while its captured values are refreshed.
        AppKt.Panel((Function3) ComposableLambdaKt.rememberComposableLambda(1638516865, true,
                new AppKt$NativeWorkspace$47$1$33$1$11$1(item, pageDelegate, prepayBayDelegate, context,
                        financeQueueDelegate, historyDelegate), composer, 54), composer, 6);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}

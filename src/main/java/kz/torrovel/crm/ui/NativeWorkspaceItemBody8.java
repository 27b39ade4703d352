/*
 * Composable row body for a lazy list of workspace items, showing per item the controls chosen by
 * three flags. The typed invoke skips the row when scope and index are unchanged. Otherwise it
 * takes the item at the index and emits a Panel. The panel's content receives the item, the flags,
 * the pending list and six state holders, all passed exactly as given to the constructor.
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

// Item content of a lazy list of workspace items: each item is shown in a panel with
// its wash control, vehicle review and order actions.
public final class NativeWorkspaceItemBody8 extends Lambda implements Function4 {
    private final List items;
    /**
     * These three flags are fixed per instance; changing one needs a new body object.
     */
    private final boolean canWashControl;
    private final boolean canReviewVehicle;
    private final boolean demo;
    private final MutableState vehicleReviewDelegate;
    /**
     * The same pending list reference is handed to every row's content.
     */
    private final List pending;
    private final MutableState editingIdDelegate;
    private final MutableState queueWhatsAppDelegate;
    private final MutableState startOrderDelegate;
    private final MutableState adminDelegate;
    private final MutableState cancelOrderDelegate;

    public NativeWorkspaceItemBody8(List items, boolean canWashControl, boolean canReviewVehicle, boolean demo,
            MutableState vehicleReviewDelegate, List pending, MutableState editingIdDelegate,
            MutableState queueWhatsAppDelegate, MutableState startOrderDelegate, MutableState adminDelegate,
            MutableState cancelOrderDelegate) {
        super(4);
        this.items = items;
        this.canWashControl = canWashControl;
        this.canReviewVehicle = canReviewVehicle;
        this.demo = demo;
        this.vehicleReviewDelegate = vehicleReviewDelegate;
        this.pending = pending;
        this.editingIdDelegate = editingIdDelegate;
        this.queueWhatsAppDelegate = queueWhatsAppDelegate;
        this.startOrderDelegate = startOrderDelegate;
        this.adminDelegate = adminDelegate;
        this.cancelOrderDelegate = cancelOrderDelegate;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // Boxed entry point; the result is always Unit.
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
            // Zero index bits (0b00110000) mean no caller info, so the composer compares the
            // index: 0b0100000 marks it changed, 0b0010000 unchanged.
            dirty |= composer.changed(index) ? 0b0100000 : 0b0010000;
        }
        // Nothing changed and the composer may skip: keep the previous content.
        if ((dirty & 0b10010011) == 0b10010010 && composer.getSkipping()) {
            // Even when every bit check matches, the row only skips while composer.getSkipping()
            // is true.
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            // Started only while tracing, and ended below under the same check.
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // Throws if index is outside items.
        WorkspaceItem item = (WorkspaceItem) items.get(index);
        // Each row body uses its own group key; this group wraps only the Panel call.
        composer.startReplaceGroup(1104162208);
        // The item and ten constructor values are passed in constructor order, and the lambda is
        // remembered so Panel gets one stable object.
        AppKt.Panel((Function3) ComposableLambdaKt.rememberComposableLambda(-1246729789, true,
                new AppKt$NativeWorkspace$47$1$33$1$5$1(item, canWashControl, canReviewVehicle, demo,
                        vehicleReviewDelegate, pending, editingIdDelegate, queueWhatsAppDelegate, startOrderDelegate,
                        adminDelegate, cancelOrderDelegate), composer, 54), composer, 6);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}

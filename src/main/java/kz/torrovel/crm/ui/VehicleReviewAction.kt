/*
 * A reusable onClick object: invoking it writes its item into vehicleReviewState, and whatever
 * observes that state reacts.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.WorkspaceItem

// Opens the vehicle review for the given item.
class VehicleReviewAction(
    private val item: WorkspaceItem,
    private val vehicleReviewState: MutableState<WorkspaceItem?>,
) : () -> Unit {
    override fun invoke() {
        vehicleReviewState.value = item
    }
}

/*
 * Renders one waiting workspace item as card content inside a column: plate, vehicle and customer,
 * services, amount, and a notice when the item has local changes. Which actions appear depends on
 * two permission flags. Without wash control, only a hint is shown. With it, a required vehicle
 * review replaces the WhatsApp and check-in buttons with a review button, and cancel is offered in
 * both cases. No button acts directly; each one writes the item into a MutableState that the
 * caller observes. Buttons are disabled while queued reports a matching operation key among the
 * pending journal entries, so the same action cannot be submitted twice.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kz.torrovel.crm.data.AdminDataResponse
import kz.torrovel.crm.data.NativeJournal
import kz.torrovel.crm.data.WorkspaceItem

/**
 * The MutableState parameters other than editingId serve as outputs for button clicks or as inputs
 * read for enabling. pending and editingId are only passed on to queued.
 */
@Composable
internal fun ColumnScope.WorkspaceItemPanel(
    q: WorkspaceItem,
    canWashControl: Boolean,
    canReviewVehicle: Boolean,
    demo: Boolean,
    vehicleReview: MutableState<WorkspaceItem?>,
    pending: List<NativeJournal>,
    editingId: MutableState<String?>,
    queueWhatsApp: MutableState<WorkspaceItem?>,
    startOrder: MutableState<WorkspaceItem?>,
    admin: MutableState<AdminDataResponse?>,
    cancelOrder: MutableState<WorkspaceItem?>,
) {
                    Text(
                        q.plate,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text("${q.vehicle} · ${q.customer}", color = Muted)
                    Text(q.services)
                    Text(money(q.amount), color = Green, fontWeight = FontWeight.Bold)
                    // This notice is shown only when localDirty is set; its text says the item is
                    // saved on the phone.
                    if (q.localDirty) {
                        Text(
                            "Сохранено на телефоне",
                            color = Muted,
                            fontSize = 12.sp,
                        )
                    }
                    // Local queue reference first, then the server queue id, then the item id
                    val operationId = q.localQueueRef ?: q.queueId?.toString() ?: q.id.toString()
                    // The review key is built from vehicleReviewId rather than operationId, so a
                    // pending decision is tracked per review. When vehicleReviewId is null, the
                    // key ends in the text "null".
                    val reviewKey = "vehicle-review:${q.vehicleReviewId}"
                    if (canWashControl) {
                        // When a review is required, the WhatsApp and check-in buttons are not
                        // rendered at all; only the review path and cancel remain.
                        if (q.vehicleReviewRequired) {
                            Surface(
                                shape = RoundedCornerShape(14.dp),
                                color = Color(0xFF3B2B14),
                                border = BorderStroke(1.dp, Color(0xFFFFB85C)),
                            ) {
                                Text(
                                    "Осмотр защиты кузова",
                                    modifier = Modifier.padding(12.dp),
                                    color = Color(0xFFFFD71C),
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            if (canReviewVehicle) {
                                // The same result both disables the button and switches its label
                                // to "decision awaiting sending", so a second decision for this
                                // review key cannot be opened.
                                val pendingReview = queued(pending, editingId, reviewKey)
                                Button(
                                    onClick = remember(q) {
                                        VehicleReviewAction(q, vehicleReview)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !pendingReview,
                                ) { Text(if (pendingReview) "Решение ожидает отправки" else "Проверить автомобиль") }
                            } else {
                                Text(
                                    "Проверку выполняет администратор, управляющий или владелец.",
                                    color = Muted,
                                    fontSize = 12.sp,
                                )
                            }
                        } else {
                            // WhatsApp is offered only for online bookings whose phone
                            // normalizePhone turns into a non-null value.
                            if (q.onlineBooking && CompletionWhatsApp.normalizePhone(q.phone) != null) {
                                Button(
                                    onClick = remember(q) {
                                        { queueWhatsApp.value = q }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF20B867)),
                                ) { Text("WhatsApp после завершения мойки") }
                            }
                            // Check-in is enabled only when no "queue:" operation for this item is
                            // pending, and only if demo mode is on or admin data has loaded. For
                            // example, with operationId "abc" the key checked is "queue:abc". The
                            // same check also turns the label into "car added to the bay".
                            Button(
                                onClick = remember(q) {
                                    { startOrder.value = q }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !queued(pending, editingId, "queue:$operationId") && (demo || admin.value != null),
                            ) { Text(if (queued(pending, editingId, "queue:$operationId")) "Машина добавлена в бокс" else "Заехать в бокс") }
                        }
                        // Cancel is shown in both branches and uses the same operationId as
                        // check-in, with a "cancel:" prefix. It is disabled only while that cancel
                        // operation is pending.
                        OutlinedButton(
                            onClick = remember(q) {
                                { cancelOrder.value = q }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !queued(pending, editingId, "cancel:$operationId"),
                        ) { Text("Отменить заказ") }
                        Text(
                            if (q.vehicleReviewRequired) {
                                "Сначала проверьте автомобиль. Отмена мойки остаётся отдельным действием."
                            } else {
                                "Выберите свободный бокс и мойщика, затем подтвердите заезд."
                            },
                            color = Muted,
                            fontSize = 12.sp,
                        )
                    } else {
                        // Without wash control, no buttons render at all, even when a vehicle
                        // review is required.
                        Text(
                            "Ожидает заезда. Заезд выполняет сотрудник с правом управления мойкой.",
                            color = Muted,
                            fontSize = 12.sp,
                        )
                    }
}

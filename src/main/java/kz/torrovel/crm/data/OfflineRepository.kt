/*
 * Stores wash orders and clients locally and logs each change as a sync queue entry before asking
 * SyncWorker to run. createRequest and changeStatus both write the order as PENDING, enqueue the
 * operation with a JSON payload, and then trigger sync.
 */
package kz.torrovel.crm.data

import android.content.Context

import com.google.gson.Gson

import java.util.UUID

import kz.torrovel.crm.sync.SyncWorker

class OfflineRepository(context: Context) {
    private val app = context.applicationContext
    private val dao = FenixDatabase.get(app).dao()
    private val gson = Gson()

    suspend fun findClient(phone: String): ClientEntity? = dao.clientByPhone(phone.trim())
    suspend fun localOrders(): List<WashOrderEntity> = dao.orders()

    suspend fun createRequest(request: AdminActionRequest): WashOrderEntity {
        val now = System.currentTimeMillis()
        val orderId = "local-" + UUID.randomUUID()
        // Blank or missing phones become null, so no client row is written and clientId stays
        // null.
        val phone = request.phone?.takeIf { it.isNotBlank() }?.trim()
        var clientId: String? = null
        if (phone != null) {
            val existing = dao.clientByPhone(phone)
            // Reuses the stored client's id for this phone, so a repeat request updates that row.
            clientId = existing?.id ?: "client-" + UUID.randomUUID()
            dao.upsertClient(ClientEntity(clientId!!, phone, request.customerName.orEmpty(), now))
        }
        // An order with a bay starts as QUEUED, otherwise as NEW, and the whole request is kept on
        // it as JSON.
        val order = WashOrderEntity(orderId, request.plate.orEmpty(), clientId, request.bayId?.toString(), if (request.bayId != null) "QUEUED" else "NEW", gson.toJson(request), now, "PENDING")
        dao.upsertOrder(order)
        dao.enqueue(SyncQueueEntity(UUID.randomUUID().toString(), "wash_order", orderId, "create_request", gson.toJson(request), now))
        SyncWorker.now(app)
        return order
    }

    suspend fun markArrived(order: WashOrderEntity) = changeStatus(order, "ARRIVED", "arrive")
    suspend fun startWash(order: WashOrderEntity, boxId: String) = changeStatus(order.copy(boxId = boxId), "WASHING", "start_wash", mapOf("box_id" to boxId))
    suspend fun markReady(order: WashOrderEntity) = changeStatus(order, "READY", "ready")
    suspend fun markExited(order: WashOrderEntity) = changeStatus(order, "EXITED", "exit")
    suspend fun cancel(order: WashOrderEntity) = changeStatus(order, "CANCELLED", "cancel_request")

    /**
     * The default payload holds only the new status; for example, cancel enqueues
     * {"status":"CANCELLED"}.
     */
    suspend fun changeStatus(order: WashOrderEntity, status: String, operation: String, payload: Any = mapOf("status" to status)) {
        val now = System.currentTimeMillis()
        dao.upsertOrder(order.copy(status = status, updatedAt = now, syncState = "PENDING"))
        dao.enqueue(SyncQueueEntity(UUID.randomUUID().toString(), "wash_order", order.id, operation, gson.toJson(payload), now))
        SyncWorker.now(app)
    }
}

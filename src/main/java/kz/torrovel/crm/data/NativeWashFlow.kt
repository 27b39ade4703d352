/*
 * Builds the car wash board, made of bays, a waiting queue and unpaid parked cars, by merging
 * server workspace items with pending and accepted entries from a local journal snapshot. Server
 * orders are first overlaid with what the server bays report as washing. Each add_queue journal
 * event then yields a base card, and server orders not claimed by such an event are added as bases
 * without a journal reference. For each base, the latest matching start, completion, cancel,
 * settlement, company and extension events decide its status, bay, washer, payment and planned
 * end. Finally each bay takes the washing card assigned to it or is reset to free.
 */
package kz.torrovel.crm.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Собирает оперативную доску автомойки из нативного журнала и ответов сервера.
 */
internal object NativeWashFlow {

    /**
     * Takes the snapshot for this owner and branch from the cache and delegates to the snapshot
     * overload.
     */
    fun build(
        cache: NativeCache,
        owner: String,
        branch: Long,
        catalog: RequestFormResponse?,
        serverBays: List<WorkspaceItem>,
        serverOrders: List<WorkspaceItem>
    ): NativeWashBoard = build(cache.snapshot(owner, branch), catalog, serverBays, serverOrders)

    fun build(
        snapshot: NativeJournalSnapshot,
        catalog: RequestFormResponse?,
        serverBays: List<WorkspaceItem>,
        serverOrders: List<WorkspaceItem>
    ): NativeWashBoard {
        val journal = snapshot.entries.filter { it.state == "pending" || it.state == "accepted" }
        // Entries without an action field fall under the empty key, which no lookup below reads.
        val actions = journal.groupBy { it.fields["action"] ?: "" }
        // Cancelled server orders are dropped before anything else. The map is mutable because the
        // bay loop below overwrites or inserts entries by queue id. With duplicate ids, the last
        // order wins.
        val serverOrdersById = serverOrders.filter { it.status != "cancelled" }.associateBy { it.id }.toMutableMap()
        // Bays without a queue id are left out, so they can only appear later as free bays. If two
        // bays report one queue id, the later bay wins.
        val serverWashingByBay = serverBays
            .filter { it.queueId != null }
            .associateBy { requireNotNull(it.queueId) }
        // Маппинги по справочнику: форма хранит id, а экран показывает имя.
        val makeNames = catalog?.makes?.associate { it.id to it.name }.orEmpty()
        val modelNames = catalog?.models?.associate { it.id to it.name }.orEmpty()

        // Машины, которые сервер показывает в боксах, попадают в заказы со статусом «washing»;
        // пустые поля дополняются из уже известного заказа.
        serverBays.filter { it.queueId != null }.forEach { serverWash ->
            val queueId = requireNotNull(serverWash.queueId)
            val existing = serverOrdersById[queueId]
            // When no order is known, a copy of the bay item re-keyed to the queue id becomes the
            // order. Blank text fields fall back to the known order, and amount is taken from the
            // bay only when positive, so bay 0 with order 5000 gives 5000. sessionId and
            // estimatedEndAt always take the bay's value, even null.
            serverOrdersById[queueId] = (existing ?: serverWash.copy(id = queueId)).copy(
                name = serverWash.name,
                status = "washing",
                plate = serverWash.plate.ifBlank { existing?.plate ?: "" },
                vehicle = serverWash.vehicle.ifBlank { existing?.vehicle ?: "" },
                customer = serverWash.customer.ifBlank { existing?.customer ?: "" },
                phone = serverWash.phone.ifBlank { existing?.phone ?: "" },
                services = serverWash.services.ifBlank { existing?.services ?: "" },
                washer = serverWash.washer.ifBlank { existing?.washer ?: "" },
                amount = if (serverWash.amount > 0) serverWash.amount else existing?.amount ?: 0,
                sessionId = serverWash.sessionId,
                queueId = queueId,
                startedAt = serverWash.startedAt ?: existing?.startedAt,
                estimatedEndAt = serverWash.estimatedEndAt
            )
        }

        val activeLocalBases = mutableListOf<FlowBase>()
        val representedQueueIds = mutableSetOf<Long>()
        journal.filter { it.fields["action"] == "add_queue" }.forEach { event ->
            val queueId = snapshot.result(event.journal.id, "queue_id")?.toLongOrNull()
            val serverItem = queueId?.let { serverOrdersById[it] }
            // An accepted event whose order is no longer active on the server is dropped. A
            // pending event stays, so a car added offline still shows as waiting.
            if (event.state == "accepted" && (queueId == null || serverItem == null)) return@forEach
            queueId?.let(representedQueueIds::add)
            val form = NativeRules.restore(event.journal.form)
            // Имя из справочника, иначе сохранённый в форме текст.
            val make = makeNames[form.make] ?: form.makeText
            val model = modelNames[form.model] ?: form.modelText
            val services = catalog?.let { NativeRules.selected(it, form).joinToString(", ") { service -> service.name } }.orEmpty()
            // Without a catalog, services are empty and the amount is 0.
            val amount = catalog?.let { NativeRules.total(it, form) } ?: 0
            // With no server id, a negative id derived from the journal id keeps the card distinct
            // from server orders.
            val stableId = queueId ?: localId(event.journal.id)
            val localItem = WorkspaceItem(
                id = stableId,
                status = "waiting",
                plate = form.plate.ifBlank { "Без номера" },
                vehicle = listOf(make, model).filter { it.isNotBlank() }.joinToString(" "),
                customer = form.name,
                phone = form.phone,
                services = services,
                amount = amount,
                queueId = queueId,
                localQueueRef = event.journal.id,
                localDirty = event.state == "pending"
            )
            // The server item is preferred over the locally built one, but it is tagged with the
            // journal ref so events that match by queue_ref still find it.
            activeLocalBases += FlowBase(
                (serverItem ?: localItem).copy(localQueueRef = event.journal.id),
                event.journal.id,
                event.journal.time
            )
        }
        // Remaining server orders get no queue ref and time 0, so they can be matched only by
        // queue_id.
        serverOrdersById.values.filter { it.id !in representedQueueIds }.forEach { serverItem ->
            activeLocalBases += FlowBase(serverItem, null, 0L)
        }

        val cards = activeLocalBases.map { base ->
            val queueId = base.item.queueId ?: base.item.id.takeIf { it > 0 }
            val start = actions["start_wash"].orEmpty()
                .filter { matchesQueue(it.fields, base.queueRef, queueId) }
                .maxByOrNull { it.journal.time }
            val startFields = start?.fields.orEmpty()
            val serverBay = queueId?.let { serverWashingByBay[it] }
            // Session id priority is the start event's recorded result, then the server bay, then
            // the item's own value.
            val sessionId = start?.let { snapshot.result(it.journal.id, "session_id")?.toLongOrNull() }
                ?: serverBay?.sessionId
                ?: base.item.sessionId
            val sessionRef = start?.journal?.id
            // Completion events match by the start event's session_ref, by queue, or by session
            // id. The latest of the three actions by journal time wins.
            val completion = listOf("complete", "park_unpaid", "finish_wash")
                .flatMap { actions[it].orEmpty() }
                .filter { event ->
                    (sessionRef != null && event.fields["session_ref"] == sessionRef) ||
                            matchesQueue(event.fields, base.queueRef, queueId) ||
                            (sessionId != null && event.fields["session_id"] == sessionId.toString())
                }
                .maxByOrNull { it.journal.time }
            val canceled = actions["cancel_queue"].orEmpty()
                .filter { matchesQueue(it.fields, base.queueRef, queueId) }
                .maxByOrNull { it.journal.time }
            val settlement = actions["settle_parked_payment"].orEmpty()
                .filter { matchesQueue(it.fields, base.queueRef, queueId) }
                .maxByOrNull { it.journal.time }
            val companyEvent = actions["set_queue_company"].orEmpty()
                .filter { matchesQueue(it.fields, base.queueRef, queueId) }
                .maxByOrNull { it.journal.time }
            // Ожидающие платежи одной машины суммируются.
            val paidNow = actions["payment"].orEmpty()
                .filter { it.state == "pending" && it.fields["native_screen"] == "finance" && matchesQueue(it.fields, base.queueRef, queueId) }
            // A comma is read as a decimal point and the value is truncated: "1500,50" counts as
            // 1500, and an unparsable amount counts as 0.
            val paidAmount = paidNow.sumOf { event ->
                event.fields["amount"]?.replace(',', '.')?.toBigDecimalOrNull()?.toInt() ?: 0
            }
            // A pending settlement marks the car paid, and so do pending finance payments covering
            // a positive amount. For example, amount 3000 with payments 1000 and 2000 is paid,
            // while amount 0 never becomes paid this way.
            val paidFullFromLocalEvent = settlement?.state == "pending" ||
                (paidAmount >= base.item.amount && base.item.amount > 0)
            val paidFull = base.item.paymentStatus == "paid" || paidFullFromLocalEvent

            // Order of checks gives cancelled priority over completed, completed over washing, and
            // washing over waiting. A cancel event therefore wins even over a server status of
            // completed.
            val status = when {
                canceled != null || base.item.status == "cancelled" -> "cancelled"
                completion != null || base.item.status == "completed" -> "completed"
                start != null || serverBay != null || base.item.status == "washing" -> "washing"
                else -> "waiting"
            }
            // A local start time comes from the start event, else from an earlier stored start,
            // else 0, which disables the local end calculation.
            val eventTime = start?.journal?.time ?: base.item.localStartedAt.takeIf { it > 0 } ?: 0L
            val bayId = startFields["bay_id"]?.toLongOrNull() ?: serverBay?.id
            val washer = startFields["employee_name"].orEmpty().ifBlank { serverBay?.washer.orEmpty().ifBlank { base.item.washer } }
            val bayName = startFields["bay_name"].orEmpty().ifBlank { serverBay?.name.orEmpty() }
            // The item's own estimate wins over the start event's minutes field. Negative values
            // become 0.
            val minutes = (base.item.estimatedMinutes.takeIf { it > 0 } ?: startFields["minutes"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
            val estimatedEink = serverBay?.estimatedEndAt ?: base.item.estimatedEndAt
            // Без времени окончания от сервера конец считается от старта и заданных минут.
            var localEnd = BayTiming.parseServerMillis(estimatedEink)
            // For example, a start at T with 30 minutes gives an end of T + 1,800,000 ms.
            if (localEnd <= 0L && eventTime > 0L && minutes > 0) {
                localEnd = eventTime + minutes * 60_000L
            }
            val extensions = actions["extend_wash"].orEmpty()
                .filter { event ->
                    (sessionRef != null && event.fields["session_ref"] == sessionRef) ||
                            (sessionId != null && event.fields["session_id"] == sessionId.toString()) ||
                            matchesQueue(event.fields, base.queueRef, queueId)
                }
                .sortedBy { it.journal.time }
            // Продления сдвигают плановый конец мойки.
            extensions.forEach { event ->
                if (event.state == "pending" || localEnd <= event.journal.time) {
                    // Extensions are clamped to 5..180 minutes, and a missing or unparsable value
                    // defaults to 15.
                    val add = event.fields["add_minutes"]?.toIntOrNull()?.coerceIn(5, 180) ?: 15
                    // An extension made after the end counts from its own time. With an end of
                    // 10:00, an extension at 10:10 adding 20 ends at 10:30, while a pending one at
                    // 9:50 ends at 10:20.
                    localEnd = maxOf(localEnd, event.journal.time) + add * 60_000L
                }
            }
            // Each card is paired with its bay id, which is null when neither the start event nor
            // a server bay names one.
            Pair(
                base.item.copy(
                    name = bayName.ifBlank { base.item.name },
                    status = status,
                    washer = washer,
                    sessionId = sessionId,
                    queueId = queueId,
                    paymentStatus = if (paidFull) "paid" else base.item.paymentStatus,
                    companyId = companyEvent?.fields?.get("company_id")?.toLongOrNull() ?: base.item.companyId,
                    estimatedEndAt = if (localEnd > 0) serverTime(localEnd) else null,
                    estimatedMinutes = minutes,
                    localQueueRef = base.queueRef,
                    localSessionRef = sessionRef,
                    localStartedAt = eventTime,
                    localDirty = listOfNotNull(start, completion, canceled, settlement, companyEvent)
                        .plus(extensions)
                        .any { it.state == "pending" }
                ),
                bayId
            )
        }

        // Для каждого бокса остаётся последняя моющаяся в нём машина.
        val activeCars = cards.filter { it.first.status == "washing" && it.second != null }
            .associateBy { requireNotNull(it.second) }
        // Server bays come before catalog bays, so distinctBy keeps the server version of a shared
        // id. A washing card copied into a bay takes the bay's id and name.
        val bays = (serverBays + catalog.orEmptyBays()).distinctBy { it.id }.sortedBy { it.id }.map { bay ->
            activeCars[bay.id]?.first?.copy(id = bay.id, name = bay.name, status = "washing")
                ?: bay.copy(
                    status = "free", plate = "", vehicle = "", customer = "",
                    phone = "", services = "", washer = "", amount = 0,
                    sessionId = null, queueId = null,
                    localQueueRef = null, localSessionRef = null, localStartedAt = 0L,
                    localDirty = false
                )
        }
        // Washing cards without a bay id show neither in the bays nor in the queue.
        val queue = cards.filter { it.first.status == "waiting" }.map { it.first }
        // Неоплаченные машины на парковке выводятся отдельным списком.
        val parkingDebts = cards.filter { isPrivateParkingDebt(it.first) }.map { it.first }
        return NativeWashBoard(bays, queue, parkingDebts)
    }

    /**
     * Always at most -1, for example hash 42 gives -43 and hash 0 gives -1, so it never equals a
     * positive server id.
     */
    private fun localId(value: String): Long = -(kotlin.math.abs(value.hashCode().toLong()) + 1)

    /**
     * Matches by the journal queue ref or by a positive queue id compared as text.
     */
    private fun matchesQueue(fields: Map<String, String>, ref: String?, id: Long?): Boolean =
        (ref != null && fields["queue_ref"] == ref) ||
                (id != null && id > 0 && fields["queue_id"] == id.toString())

    /**
     * Formats in the device's default time zone with the pattern yyyy-MM-dd HH:mm:ss.
     */
    private fun serverTime(millis: Long): String {
        return Instant.ofEpochMilli(millis)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }

    /**
     * Catalog bays become free items carrying only id and name. A null catalog yields none.
     */
    private fun RequestFormResponse?.orEmptyBays(): List<WorkspaceItem> = this?.bays.orEmpty().map {
        WorkspaceItem(id = it.id, name = it.name, status = "free")
    }
}

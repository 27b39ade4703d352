/*
 * Fixed sample data for a demo mode: a request-form catalog, three workers and one starting order,
 * plus a function that turns demo orders into a wash board. The catalog's four bays drive the
 * board's bay row. Orders are split by status: "washing" orders fill bays, "waiting" ones form the
 * queue, and "completed" ones go to the third list only if they pass isPrivateParkingDebt.
 */
package kz.torrovel.crm.data

object NativeDemo {

    /**
     * The bays are generated rather than listed: ids 1 to 4, named "Бокс 1" through "Бокс 4", and
     * board iterates exactly these.
     */
    val catalog = RequestFormResponse(
        ok = true,
        title = "Новая заявка",
        vehicleTypes = listOf(
            AdminOption(1, "Легковая"),
            AdminOption(2, "Внедорожник")
        ),
        makes = listOf(
            RequestMake(1, "Toyota"),
            RequestMake(2, "Chevrolet"),
            RequestMake(3, "BYD")
        ),
        models = listOf(
            RequestModel(1, 1, "Camry", 1),
            RequestModel(2, 1, "Land Cruiser", 2),
            RequestModel(3, 2, "Cobalt", 1),
            RequestModel(4, 3, "Song Plus", 2)
        ),
        services = listOf(
            AdminService(1, "Комплекс", "package", 6000, 30),
            AdminService(2, "Fenix Premium", "package", 12000, 50),
            AdminService(3, "Мойка радиатора", "extra", 5000, 30),
            AdminService(4, "Химчистка сиденья", "detailing", 8000, 60)
        ),
        prices = listOf(
            AdminPrice(1, 2, 10000),
            AdminPrice(2, 2, 17000)
        ),
        bays = (1..4).map { AdminOption(it.toLong(), "Бокс $it") },
        companies = listOf(
            ContractCompany(1, "ТОО ОСК"),
            ContractCompany(2, "Detailing Partner")
        )
    )

    /**
     * The workers are picker options with ids 1 to 3.
     */
    val workers = listOf(
        AdminOption(1, "Демо · мойщик 1"),
        AdminOption(2, "Демо · мойщик 2"),
        AdminOption(3, "Демо · мойщик 3")
    )

    val initial = listOf(
        DemoOrder(
            id = 1,
            plate = "123 ABC 01",
            vehicle = "Toyota Camry",
            customer = "Демо-клиент",
            services = "Комплекс",
            amount = 6000
        )
    )

    /**
     * The demo floor from the demo's orders: a washing order stands in its bay (the order id as the
     * queue id, which the finish reads back), waiting ones form the queue, and a finished one paid
     * later waits on the parking.
     */
    fun board(orders: List<DemoOrder>): NativeWashBoard {
        // The payment status depends on status and method: completed with "deferred" gives
        // "unpaid", any other completed gives "paid", and non-completed items get an empty string.
        fun item(order: DemoOrder, id: Long, name: String, status: String) = WorkspaceItem(
            id = id, name = name, status = status, plate = order.plate, vehicle = order.vehicle, customer = order.customer,
            services = order.services, washer = order.worker, amount = order.amount, queueId = order.id, paymentMethod = order.method,
            paymentStatus = if (status == "completed" && order.method == "deferred") "unpaid" else if (status == "completed") "paid" else "",
        )
        // Each bay shows only the first washing order whose bay equals the bay id, so a second
        // order in the same bay is not shown. A bay with no match becomes a bare "free" item with
        // no order fields.
        val bays = catalog.bays.map { bay ->
            orders.firstOrNull { it.status == "washing" && it.bay == bay.id }?.let { item(it, bay.id, bay.name, "washing") }
                ?: WorkspaceItem(id = bay.id, name = bay.name, status = "free")
        }
        // Queue and parking items take the order id as their own id and an empty name, since they
        // have no bay.
        return NativeWashBoard(
            bays,
            orders.filter { it.status == "waiting" }.map { item(it, it.id, "", "waiting") },
            orders.filter { it.status == "completed" }.map { item(it, it.id, "", "completed") }.filter(::isPrivateParkingDebt),
        )
    }
}

package kz.torrovel.crm.data

/**
 * Клиентская проверка маршрута: определяет, относится ли роль сотрудника к исполнителям.
 */
object EmployeeWorkspaceRoute {
    private val performerRoles = setOf("washer", "detailer", "tire_worker", "oil_worker", "other")

    /**
     * A null or unlisted role is never a performer.
     */
    fun isPerformer(role: String?): Boolean = role in performerRoles
}

/*
 * Shows the payroll header in the caller's column: the number of employee records passed in, then
 * fixed muted guidance to form salary and mandatory payments per employee before paying from a
 * chosen account.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

internal class ErpPayrollHeaderContent(private val employees:List<JsonObject>) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The count is just the list size, so an empty list reads zero.
        Text(
            "Сотрудников в учёте: ${employees.size}",
            fontSize = 20.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            "Сначала сформируйте зарплату и обязательные платежи на каждого сотрудника. Затем оплатите начисление с выбранного счёта.",
            color = erpMuted,
            fontSize = 12.sp
        )
    }
}

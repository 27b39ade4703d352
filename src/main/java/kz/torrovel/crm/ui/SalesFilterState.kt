package kz.torrovel.crm.ui

import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate

class SalesFilterState {
    val period = mutableStateOf(SalesPeriod.TODAY)
    /**
     * Both dates take the device's current date once, at construction, matching TODAY.
     */
    val from = mutableStateOf(LocalDate.now())
    val to = mutableStateOf(LocalDate.now())
}

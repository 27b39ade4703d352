package kz.torrovel.crm.ui

import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate

class SalesFilterState {
    val period = mutableStateOf(SalesAnalyticsPeriod.DAY)
    /**
     * Both dates take the device's current date once, at construction, matching DAY.
     */
    val from = mutableStateOf(LocalDate.now())
    val to = mutableStateOf(LocalDate.now())
}

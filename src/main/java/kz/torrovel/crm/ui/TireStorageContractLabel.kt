package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

// Button content that opens the contract of a storage record.
internal class TireStorageContractLabel(
    private val contract: JsonObject,
) {
    /**
     * Declared on RowScope, so it can only be called inside a row's content block.
     */
    @Composable
    fun RowScope.content() {
        Text("Открыть договор " + text(contract, "contract_no"))
    }
}

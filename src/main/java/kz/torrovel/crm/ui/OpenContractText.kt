/*
 * Renders the label for opening a contract, appending the set's contract_no field to a fixed
 * prefix.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

class OpenContractText(private val s: JsonObject) {
    @Composable
    operator fun RowScope.invoke() {
        Text("Открыть договор ${text(s, "contract_no")}")
    }
}

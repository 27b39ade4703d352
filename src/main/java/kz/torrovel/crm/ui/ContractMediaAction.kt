/*
 * Zero-argument callback that has setStorageMedia put a PDF contract export request for the
 * captured row into contractMedia.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class ContractMediaAction(private val row: JsonObject, private val contractMedia: MutableState<PrivateMedia?>) : () -> Unit {
  override fun invoke() = perform()
  fun perform(): Unit {
    // A blank contract_no gives the file name fenix-tire-contract.pdf; otherwise, for example,
    // A-12 becomes A-12.pdf.
    setStorageMedia(contractMedia, PrivateMedia("tire-storage", mapOf(Pair("export", "contract"), Pair("format", "pdf"), Pair("contract_id", text(row, "contract_id"))), "Договор " + text(row, "contract_no"), (text(row, "contract_no").ifBlank { "fenix-tire-contract" } + ".pdf")))
  }
}

/*
 * Renders the closing block of a request form: an estimated duration and a preliminary sum
 * computed from the current draft through NativeRules, a company-billing note, any error message
 * and a submit button. The draft, error, saving and conflict values are MutableState objects
 * handed in by the caller, so changes made here are visible to the caller, and reads of them here
 * trigger recomposition. A click validates first and only starts saving when validation returns no
 * message.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.NativeRules
import kz.torrovel.crm.data.RequestFormResponse

internal class NativeRequestSummary(
    private val response: RequestFormResponse,
    private val draft: MutableState<NativeDraft>,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val onCreate: suspend (NativeDraft) -> Boolean,
    private val saving: MutableState<Boolean>,
    private val conflict: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The weighted label takes the remaining width, pushing the value to the right
                // edge; for services of 0, 20 and 700 minutes the sum is 5 + 20 + 700 = 725, shown
                // as 600.
                Text("Ориентировочное время", Modifier.weight(1f), color = muted)
                // Each selected service counts at least 5 minutes; the total is capped at 600
                Text("${NativeRules.selected(response, draft.value).sumOf { it.durationMinutes.coerceAtLeast(5) }.coerceAtMost(600)} мин")
            }
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("Предварительная сумма", Modifier.weight(1f), color = muted)
                // The total is recomputed from draft.value on every recomposition, so it follows
                // each edit of the draft.
                Text(money(NativeRules.total(response, draft.value)), color = Color(0xFF22B5FF), fontSize = 26.sp, fontWeight = FontWeight.Black)
            }
            // Shown only for company drafts.
            if(draft.value.isCompany) Text("Способ расчёта: по счёту компании", Modifier.fillMaxWidth().padding(bottom = 12.dp), color = green, fontWeight = FontWeight.Bold)
            if(error.value.isNotBlank()) Note(error.value)
            // The gradient sits on the Box behind a transparent Button so the button container
            // does not cover it; the shape rounds the gradient corners.
            Box(Modifier.fillMaxWidth().background(Brush.horizontalGradient(listOf(Color(0xFF009BFF), Color(0xFF7425FF))), RoundedCornerShape(18.dp)), Alignment.TopStart) {
                // A null validation result becomes an empty string, which clears an earlier note.
                // Saving is set before launching so the button is disabled at once, blocking a
                // second submit while the coroutine starts.
                Button(onClick = {
                    val message = NativeRules.validation(response, draft.value)
                    error.value = message.orEmpty()
                    if(error.value.isBlank()) { saving.value = true; scope.launch { saveDraft(onCreate, draft, saving) } }
                }, Modifier.fillMaxWidth().height(60.dp), enabled = !saving.value && !conflict.value, colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White)) { SubmitButtonContent(saving) }
            }
            // Always shown, whatever the saving or error state.
            Text("Черновик сохранён на телефоне", Modifier.fillMaxWidth().padding(vertical = 14.dp), color = muted, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

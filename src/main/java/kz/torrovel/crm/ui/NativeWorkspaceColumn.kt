/*
 * Two composables live here: a form for reviewing a vehicle whose make or model a client typed by
 * hand, and a scrollable list for switching the session to another organization. The form class
 * receives every piece of state it reads or writes and renders it through invoke, where make,
 * model and body type are edited in place. Each of its three buttons passes all that state to
 * submitReview along with a decision string. The company list sends one identity-select request
 * per tap, blocking every button through the shared busy flag until the request settles.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.AdminOption
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.WorkspaceItem
import androidx.compose.foundation.layout.heightIn
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.IdentitySelectRequest
import kz.torrovel.crm.data.LoginResponse

/**
 * Holds the state for one review so invoke can take no arguments; the MutableState fields are read
 * while composing and written from the form's input callbacks.
 */
internal class NativeWorkspaceColumn(
    private val make: MutableState<String>,
    private val model: MutableState<String>,
    private val types: List<AdminOption>,
    private val typeId: MutableLongState,
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val cache: NativeCache,
    private val owner: String,
    private val branchId: MutableLongState,
    private val context: Context,
    private val reloadMutex: Mutex,
    private val demo: Boolean,
    private val branch: ApiBranch,
    private val api: MobileApi,
    private val bearer: String,
    private val bays: MutableState<List<WorkspaceItem>>,
    private val orders: MutableState<List<WorkspaceItem>>,
    private val item: WorkspaceItem,
    private val queuedReview: Boolean,
    private val journalTick: MutableIntState,
    private val offline: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val vehicleReview: MutableState<WorkspaceItem?>,
) {
    /**
     * Call only from composition: the scroll state is remembered and the state reads drive
     * recomposition.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Note("Клиент ввёл марку или модель вручную. Проверьте данные до заезда в бокс.")
            Field("Марка", make.value) { make.value = it }
            Field("Модель", model.value) { model.value = it }
            // A typeId that matches no option, such as 0 before anything is picked, shows the
            // placeholder. The first two buttons then stay disabled because they require typeId
            // above 0.
            val selectedType = types.firstOrNull { it.id == typeId.longValue }?.name ?: "Выберите тип кузова"
            // Picker keys are the option ids turned into strings, so the chosen key parses back to
            // the same Long with toLong.
            Picker("Тип кузова", selectedType, types.map { it.id.toString() to it.name }) { typeId.longValue = it.toLong() }
            // "add_catalog" requires a non-blank make and model and a chosen type, and is blocked
            // while saving or when queuedReview is set.
            Button({ submitReview(scope, saving, item, make, model, typeId, context, cache, owner, branchId, journalTick, reloadMutex, demo, branch, api, bearer, bays, orders, offline, message, vehicleReview, "add_catalog") },
                Modifier.fillMaxWidth(),
                enabled = !saving.value && !queuedReview && make.value.isNotBlank() && model.value.isNotBlank() && typeId.longValue > 0,
                content = { Text("Добавить в глобальный каталог") })
            // Same checks as the button above; only the decision string "save_private" differs.
            OutlinedButton({ submitReview(scope, saving, item, make, model, typeId, context, cache, owner, branchId, journalTick, reloadMutex, demo, branch, api, bearer, bays, orders, offline, message, vehicleReview, "save_private") },
                Modifier.fillMaxWidth(),
                enabled = !saving.value && !queuedReview && make.value.isNotBlank() && model.value.isNotBlank() && typeId.longValue > 0,
                content = { Text("Использовать только в этой заявке") })
            // "confirm" skips the make, model and type checks, because it accepts the client's
            // input as entered. It is still blocked while saving or queued.
            TextButton({ submitReview(scope, saving, item, make, model, typeId, context, cache, owner, branchId, journalTick, reloadMutex, demo, branch, api, bearer, bays, orders, offline, message, vehicleReview, "confirm") },
                Modifier.fillMaxWidth(),
                enabled = !saving.value && !queuedReview,
                content = { Text(if (saving.value) "Отправляем проверку..." else "Подтвердить как указал клиент") })
            Text("Отмена заявки находится отдельно в карточке очереди и этим решением не выполняется.", color = muted, fontSize = 12.sp)
        }
    }
}


/**
 * Each membership becomes one button; tapping it asks the API to switch the session to that
 * organization.
 */
@Composable
internal fun NativeWorkspaceColumn(
    session: LoginResponse?,
    api: MobileApi,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    companyOpen: MutableState<Boolean>,
    onSessionChanged: (LoginResponse) -> Unit,
) {
    // Height is capped at 420dp, so a long membership list scrolls inside the cap rather than
    // growing.
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        (session?.memberships ?: emptyList()).forEach { membership ->
            OutlinedButton(
                onClick = {
                    busy.value = true
                    scope.launch {
                        // Runs in the coroutine launched after busy was set, so busy stays true
                        // until the finally block.
                        try {
                            // The buttons come only from session memberships, so a tap always
                            // happens with a non-null session.
                            val response = api.identitySelect(IdentitySelectRequest(session?.identityToken ?: "", membership.organization.id))
                            // Both ok and non-null tokens are needed; a response that is ok but
                            // has no tokens shows the failure message.
                            if (response.ok && response.tokens != null) {
                                onSessionChanged(response)
                                companyOpen.value = false
                            } else message.value = "Не удалось сменить компанию."
                        } catch (_: Exception) {
                            // Any exception from the call lands here as a connection message, and
                            // the company panel stays open.
                            message.value = "Нет связи с CRM."
                        } finally {
                            // Always re-enables every button, whether the switch succeeded, failed
                            // or threw.
                            busy.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                // A brandName that is null or blank falls back to name, so a brandName of "" shows
                // the organization's name.
                Text(membership.organization.brandName?.takeIf(String::isNotBlank) ?: membership.organization.name)
            }
        }
    }
}

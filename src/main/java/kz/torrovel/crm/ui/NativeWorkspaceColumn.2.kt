package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.IdentitySelectRequest
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.MobileApi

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
    // Height is capped at 420dp and the list scrolls inside that; a null session shows no buttons.
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        (session?.memberships ?: emptyList()).forEach { membership ->
            OutlinedButton(
                onClick = {
                    busy.value = true
                    scope.launch {
                        try {
                            // This only runs from a button, and buttons exist only when session is
                            // non-null.
                            val response = api.identitySelect(IdentitySelectRequest(session?.identityToken ?: "", membership.organization.id))
                            // The switch counts only when the response is ok and carries tokens;
                            // otherwise the picker stays open.
                            if (response.ok && response.tokens != null) {
                                onSessionChanged(response)
                                companyOpen.value = false
                            } else message.value = "Не удалось сменить компанию."
                        } catch (_: Exception) {
                            // Any exception lands here, not only network errors.
                            message.value = "Нет связи с CRM."
                        } finally {
                            // Clears busy on every outcome, so no button stays disabled after a
                            // failure.
                            busy.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                // A blank brand name falls back to the organization name.
                Text(membership.organization.brandName?.takeIf(String::isNotBlank) ?: membership.organization.name)
            }
        }
    }
}

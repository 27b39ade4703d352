package kz.torrovel.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import kz.torrovel.crm.data.MobileApi

// Content is keyed by owner so that switching owner resets its remembered state.
@Composable
fun NativeTireStorage(
    api: MobileApi, bearer: String, ownerId: Long, ownerScope: String, onBack: () -> Unit,
    readOnly: Boolean = false, onDone: () -> Unit = {}
) = key(ownerScope, ownerId) { NativeTireStorageContent(api, bearer, ownerId, ownerScope, onBack, readOnly, onDone) }

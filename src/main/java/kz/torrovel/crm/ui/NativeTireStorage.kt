package kz.torrovel.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi

/**
 * Thin wrapper that passes every parameter through unchanged and only adds the keyed scope.
 */
@Composable
fun NativeTireHome(
    api: MobileApi,
    bearer: String,
    branch: ApiBranch?,
    ownerScope: String,
    brandName: String,
    onJobs: () -> Unit,
    onStorage: () -> Unit,
    onNewStorage: () -> Unit,
    onPlanner: (Long) -> Unit,
    onAccruals: () -> Unit,
) {
    // Content state is reset whenever the owner scope or the selected branch changes.
    key(ownerScope, branch?.id) {
        // A null branch id is still a key, so moving between no branch and a branch resets too.
        NativeTireHomeContent(api, bearer, branch, ownerScope, brandName, onJobs, onStorage, onNewStorage, onPlanner, onAccruals)
    }
}

/*
 * Shows a load error message in the theme's error color, followed by a retry button, inside a lazy
 * list item.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable internal fun LazyItemScope.AccountStatementError(reload:MutableIntState,error:MutableState<String>){
 // Retry only increments the shared reload counter; the error text is not cleared here.
 Text(error.value,color=MaterialTheme.colorScheme.error); TextButton(onClick={reload.intValue++}){Text("Повторить")}
}

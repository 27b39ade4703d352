/*
 * Wraps changeLanguage as a plain (AppLanguage) -> Unit callback that carries the context and
 * language state it needs.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState

private class LanguageSelectionHandler(
    private val context: Context,
    private val language: MutableState<AppLanguage>,
) : (AppLanguage) -> Unit {
    override fun invoke(newLanguage: AppLanguage) {
        changeLanguage(context, language, newLanguage)
    }
}

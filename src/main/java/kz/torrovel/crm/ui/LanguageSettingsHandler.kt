/*
 * A function object that passes each chosen language, with its stored context and state, on to
 * changeLanguage.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState

private class LanguageSettingsHandler(
    private val context: Context,
    private val language: MutableState<AppLanguage>,
) : (AppLanguage) -> Unit {
    override fun invoke(newLanguage: AppLanguage) {
        changeLanguage(context, language, newLanguage)
    }
}

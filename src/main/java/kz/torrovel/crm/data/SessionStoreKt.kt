/*
 * Declares the Preferences DataStore, with a fixed file name, that SessionStore reads and writes
 * through Context.
 */
@file:JvmName("SessionStoreKt")

package kz.torrovel.crm.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "nara_mobile_session")

/*
 * Stores a draft in the cache under the fixed key "draft".
 */
package kz.torrovel.crm.ui

import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeDraft

internal suspend fun NativeCache.put(value: NativeDraft) = put("draft", value)

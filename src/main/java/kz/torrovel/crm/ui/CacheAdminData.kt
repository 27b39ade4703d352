/*
 * Stores the admin data response in the cache under the admin-data key.
 */
package kz.torrovel.crm.ui

import kz.torrovel.crm.data.AdminDataResponse
import kz.torrovel.crm.data.NativeCache

internal fun cacheAdminData(cache: NativeCache, admin: AdminDataResponse) {
    cache.put("admin-data", admin)
}

/*
 * Stores the mobile config response in the cache under the config key.
 */
package kz.torrovel.crm.ui

import kz.torrovel.crm.data.MobileConfigResponse
import kz.torrovel.crm.data.NativeCache

internal fun cacheConfig(cache: NativeCache, config: MobileConfigResponse) {
    cache.put("config", config)
}

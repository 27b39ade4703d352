/*
 * Suspend contract for login, company listing and a dashboard fetch whose branchId may be null.
 */
package kz.torrovel.crm.data

interface NaRaCrmApi {
    suspend fun login(login: String, password: String): LoginResponse
    suspend fun companies(): List<RemoteCompany>
    suspend fun dashboard(companyId: Long, branchId: Long?): Dashboard
}

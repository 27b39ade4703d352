/*
 * Response with an ok flag, company list and error, defaulting to false, empty and null.
 */
package kz.torrovel.crm.data

data class CompaniesResponse(val ok: Boolean = false, val companies: List<ApiOrganization> = emptyList(), val error: String? = null)

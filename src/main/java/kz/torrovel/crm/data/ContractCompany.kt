/*
 * Company with an id and a name, defaulting to 0 and empty, so it can be built without arguments.
 */
package kz.torrovel.crm.data

data class ContractCompany(val id: Long = 0, val name: String = "")

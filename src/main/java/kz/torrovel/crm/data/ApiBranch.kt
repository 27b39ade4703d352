/*
 * Branch record from the API, where address and unit code may be null.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class ApiBranch(val id: Long, val name: String, val address: String?, @SerializedName("business_unit_code") val unitCode: String?)

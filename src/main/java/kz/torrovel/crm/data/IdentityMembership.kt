/*
 * Pairs an ApiOrganization with the ApiUser that forms one membership.
 */
package kz.torrovel.crm.data

data class IdentityMembership(val organization: ApiOrganization, val user: ApiUser)

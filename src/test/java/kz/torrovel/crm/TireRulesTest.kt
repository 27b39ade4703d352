/*
 * Plain JVM checks, with no Android runner, of the rules that tire requests and job payments
 * depend on. NativeTireRules normalizes and validates plates, validates phones by country and
 * checks split payments. NativeTireAssignments turns the chosen performer for each service into
 * form fields, or returns null when the choice is invalid.
 */
package kz.torrovel.crm

import kz.torrovel.crm.data.NativeTireAssignments
import kz.torrovel.crm.data.NativeTireRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules a tire request and a job's payment rest on: plates, phones, split payments and performer fields. */
class TireRulesTest {
    @Test fun platesFollowTheirFormat() {
        // Spaces and the hyphen are dropped, and the Cyrillic letters typed are turned into the
        // Latin "ABC".
        assertEquals("123ABC02", NativeTireRules.normalizePlate("123 авс-02", "kz_new"))
        assertNull(NativeTireRules.plateError("kz_new", "123 авс 02", "", false))
        // An all-zero number part is refused in the new Kazakh format.
        assertNotNull(NativeTireRules.plateError("kz_new", "000ABC02", "", false))
        // With the last argument true, the same plate passes.
        assertNull(NativeTireRules.plateError("kz_new", "000ABC02", "", true))
        assertNull(NativeTireRules.plateError("kz_old", "A123BCD", "", false))
        // A plate given as foreign with country KZ is refused.
        assertNotNull(NativeTireRules.plateError("foreign", "AB1234", "KZ", false))
        // The "none" format accepts an empty plate.
        assertNull(NativeTireRules.plateError("none", "", "", false))
    }

    @Test fun phonesAreCheckedByTheirCountry() {
        assertTrue(NativeTireRules.validPhone("+7 701 123 45 67"))
        // A leading 8 is accepted in place of +7.
        assertTrue(NativeTireRules.validPhone("8 701 123 45 67"))
        // An operator code of 001 is refused even with the right length.
        assertFalse(NativeTireRules.validPhone("+7 001 123 45 67"))
        assertEquals("KG", NativeTireRules.phoneCountry("+996 555 123 456"))
        // The country is taken from the +996 prefix. With one digit fewer than the KG number
        // above, the phone is refused.
        assertFalse(NativeTireRules.validPhone("+996 555 123 45"))
    }

    @Test fun aSplitPaymentNeedsTwoListedPartsThatMakeTheTotal() {
        val allowed = setOf("cash", "kaspi", "complex")
        // A comma decimal is accepted: 3000 + 2000,00 gives exactly 5000.
        assertTrue(NativeTireRules.splitValid(mapOf("cash" to "3000", "kaspi" to "2000,00"), "5000", allowed))
        // A split needs at least two parts, so a single cash part fails even though it matches the
        // total.
        assertFalse(NativeTireRules.splitValid(mapOf("cash" to "5000"), "5000", allowed))
        // 3000 + 1999.99 falls short of 5000 by 0.01, so the split fails.
        assertFalse(NativeTireRules.splitValid(mapOf("cash" to "3000", "kaspi" to "1999.99"), "5000", allowed))
        // "complex" is in the allowed set but cannot be one of the parts.
        assertFalse(NativeTireRules.splitValid(mapOf("cash" to "3000", "complex" to "2000"), "5000", allowed))
        // card is not in the allowed set.
        assertFalse(NativeTireRules.splitValid(mapOf("cash" to "3000", "card" to "2000"), "5000", allowed))
    }

    @Test fun everyServiceNeedsOneEligiblePerformer() {
        // A valid choice gives a flag field plus one indexed field per service, holding that
        // service's performer.
        assertEquals(mapOf("service_assignments_enabled" to "1", "service_employee_ids[1]" to "6", "service_employee_ids[2]" to "7"),
            NativeTireAssignments.fields(listOf("1", "2"), mapOf("1" to "6", "2" to "7"), setOf("6", "7")))
        // A service listed twice gives null.
        assertNull(NativeTireAssignments.fields(listOf("1", "1"), mapOf("1" to "6"), setOf("6")))
        // Performer 9 is not in the eligible set, so the whole result is null.
        assertNull(NativeTireAssignments.fields(listOf("1", "2"), mapOf("1" to "6", "2" to "9"), setOf("6", "7")))
        // No services at all also gives null.
        assertNull(NativeTireAssignments.fields(emptyList(), emptyMap(), setOf("6")))
    }
}

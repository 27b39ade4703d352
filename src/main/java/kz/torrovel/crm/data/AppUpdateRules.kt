/*
 * Decides when checks and reminders are due and whether a fetched release may be offered, and
 * validates the release manifest JSON.
 */
package kz.torrovel.crm.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlin.text.Regex

object AppUpdateRules {
    const val CHECK_INTERVAL = 6 * 60 * 60 * 1000L
    const val REMIND_INTERVAL = 24 * 60 * 60 * 1000L
    const val RETRY_INTERVAL = 15 * 60 * 1000L

    /**
     * A next time more than one interval ahead, for example after the clock moved back, also
     * counts as due: with now at 0 and next at 7 h the result is true.
     */
    fun automaticDue(now: Long, next: Long) = next <= now || next - now > CHECK_INTERVAL

    /**
     * Offered only to this package, for a higher code and a supported SDK level; stable installs
     * see only stable releases, while beta installs see both channels.
     */
    fun canOffer(release: OfficialAppRelease, installed: InstalledAppRelease) =
        installed.packageName == "kz.torrovel.crm" &&
            release.code > installed.code &&
            release.minSdk <= installed.sdk &&
            (installed.channel == "beta" || release.channel == "stable")

    /**
     * A different code always shows. The snoozed code shows once its snooze ends, or when the
     * snooze lies more than 24 hours ahead.
     */
    fun reminderDue(
        release: OfficialAppRelease,
        now: Long,
        deferredCode: Long,
        deferredUntil: Long
    ) = release.code != deferredCode || deferredUntil <= now || deferredUntil - now > REMIND_INTERVAL

    /**
     * Returns null when latest is JSON null; a missing or out-of-range field throws, either from
     * require or from the Gson casts.
     */
    fun parse(json: String): OfficialAppRelease? {
        require(json.length <= 64 * 1024)
        val root = JsonParser.parseString(json).asJsonObject
        require(root["ok"]?.asBoolean == true)
        require(root["schema"].number() == 1L)
        require(root["package"].text() == "kz.torrovel.crm")
        val rawLatest = root["latest"] ?: error("Missing latest release")
        if (rawLatest.isJsonNull) return null
        val latest = rawLatest.asJsonObject
        val parsed = OfficialAppRelease(
            id = latest["id"].text(),
            code = latest["version_code"].number(),
            name = latest["version_name"].text(),
            channel = latest["channel"].text(),
            minSdk = latest["min_sdk"].number().also { require(it in 26L..1000L) }.toInt(),
            size = latest["size"].number(),
            sha256 = latest["sha256"].text(),
            notes = latest["notes"].text()
        )
        require(parsed.id.matches(Regex("[a-f0-9]{32}")))
        require(parsed.sha256.matches(Regex("[a-f0-9]{64}")))
        require(parsed.code in 1L..2_100_000_000L)
        require(parsed.name.length in 1..100)
        // The size must lie between 1,000,000 bytes and 200 MiB (209,715,200 bytes).
        require(parsed.size in 1_000_000L..200L * 1024L * 1024L)
        require(parsed.notes.length <= 6_000)
        require(parsed.channel in setOf("stable", "beta"))
        if (parsed.channel == "stable") {
            val current = InstalledAppRelease("kz.torrovel.crm", parsed.code, parsed.name, parsed.minSdk)
            require(current.channel == "stable")
        }
        return parsed
    }

    private fun JsonElement?.text(): String {
        require(this != null && isJsonPrimitive && asJsonPrimitive.isString)
        return asString
    }

    private fun JsonElement?.number(): Long {
        require(this != null && isJsonPrimitive && asJsonPrimitive.isNumber)
        // The exact conversion throws on fractions or on values beyond Long, so 1.5 fails instead
        // of being truncated.
        return asBigDecimal.longValueExact()
    }
}

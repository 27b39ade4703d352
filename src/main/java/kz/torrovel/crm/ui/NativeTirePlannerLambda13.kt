/*
 * Wraps a fixed set of planner values into a (Composer, Int) callback, the shape Compose uses for
 * composable content, so it can be passed wherever such content is expected.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.Composer
import kz.torrovel.crm.data.MobileApi

class NativeTirePlannerLambda13(
    private val api: MobileApi,
    private val bearer: String,
    private val branch: Long,
    private val format: String,
    private val content: Function2<Composer, Int, Unit>,
    private val onClick: Function0<Unit>,
    private val id: Long,
    private val label: String,
    private val enabled: Boolean,
    private val flags: Int,
    private val mask: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The caller's composer and change flags are appended after all captured values.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = nativeTirePlannerAction13(
        api, bearer, branch, format, content, onClick, id, label, enabled, flags, mask, composer, changed
    )
}

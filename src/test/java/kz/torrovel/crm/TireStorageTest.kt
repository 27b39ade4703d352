package kz.torrovel.crm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeTireRules
import kz.torrovel.crm.ui.TireIntakeDraft
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.num
import standin.str

/** Tire storage of "Шиномонтаж Сарыарка" through MainActivity: the list, intake with its photo, a set's statuses, the contract. */
@RunWith(RobolectricTestRunner::class)
class TireStorageTest : WorkspaceTest() {
    private val kept = synchronized(server) { server.rows("tire_sets").map { it.deepCopy() } }

    /** The sets are put back as the seed has them. */
    @After fun restoreSets() = synchronized(server) { server.table("tire_sets").run { removeAll { true }; kept.forEach(::add) }; Unit }

    private fun tap(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and isEnabled()).onFirst().performScrollTo().performClick()
    }

    private fun set(plate: String) = synchronized(server) { server.rows("tire_sets").firstOrNull { it.str("plate_number") == plate } }

    private fun openStorage() {
        signIn()
        switchBranch("Шиномонтаж Сарыарка", 3)
        tap("Хранение шин")
        waitFor("148KAR09")
    }

    @Test fun intakeWithAPhotoIsSentAndListed() {
        // The client and the set are in the phone's saved draft; the cell and the photo are taken on the form.
        NativeCache(context, NativeTireRules.storageScope("1:1", 3)).put("intake-draft", TireIntakeDraft(
            customerName = "Ержан Касымов", phone = "+77015550202", plate = "555ABC09", iin = "900101300456",
            identityDocumentNumber = "051234567", identityIssuedAt = "2020-01-10", identityExpiresAt = "2030-01-10",
            identityIssuedBy = "МВД РК", residenceAddress = "г. Караганда, ул. Бухар-Жырау, 20", identityConsent = true,
            makeId = "1", modelId = "1", vehicleTypeId = "1", brand = "Michelin", tireSizeId = "1", storagePrice = "20000"))
        openStorage()
        tap("Приёмка")
        type("Ячейка / место хранения", "B-07")
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap("Сфотографировать комплект")
        compose.waitForIdle()
        val camera = shadowOf(compose.activity)
        val shot = camera.nextStartedActivityForResult.intent
        val uri = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(context.filesDir, "native-evidence/${uri.lastPathSegment}").writeBytes(ByteArray(2048) { it.toByte() })
        camera.receiveResult(shot, Activity.RESULT_OK, Intent())
        waitFor("Фото сохранено на телефоне")
        tap("Оформить приёмку")
        compose.waitUntil(15_000) { set("555ABC09") != null }
        val stored = set("555ABC09")!!
        assertEquals(listOf("stored", "B-07", "Camry", "205/55 R16", "2048", "pending_signature"),
            listOf("status", "storage_location", "model_text", "size_text", "photo_size", "contract_status").map(stored::str))
        waitFor("555ABC09")
    }
}

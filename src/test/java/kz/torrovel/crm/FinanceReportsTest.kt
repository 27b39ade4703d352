/*
 * Robolectric Compose tests that seed rows into the shared in-memory server, drive the finance,
 * companies and production screens, and then check three things: the server's rows, the share
 * intents the app starts, and the exported files. Each seeded row goes through add, which records
 * it in added so removeRows can take the same objects out after the test. Payments that the app
 * itself saves for company 50 are swept up there as well. Export tests rely on
 * forgetFileProviderPaths having cleared FileProvider's static cache, and on shared pulling the
 * chooser intent and the newest matching file from the cache folder.
 */
package kz.torrovel.crm

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.NumberFormat
import java.time.LocalDateTime
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO
import kz.torrovel.crm.ui.financeMoney
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.TIME
import standin.num
import standin.obj
import standin.str

/**
 * The finance report (the tire branch's "Деньги") with its exports, the companies' accounts (payments,
 * reversals, a charge's photo, the invoice), MENU's company settings and the production report's export.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FinanceReportsTest : WorkspaceTest() {
    /**
     * Every row this test inserted, paired with its table, so removeRows can remove that same
     * object. Rows the app creates are appended by hand, as the company test does once the server
     * holds it.
     */
    private val added = mutableListOf<Pair<String, JsonObject>>()
    /**
     * A fixed past day for the custom period. The report covers it up to the next day with the end
     * excluded, so a job at 2020-01-16 00:00:00 falls outside it.
     */
    private val day = "2020-01-15"

    /**
     * Builds the expected money text with Russian-locale grouping, the same grouping the screen
     * uses, plus the tenge sign; 12000 becomes "12" and "000" joined by the locale's grouping
     * character, then " ₸".
     */
    private fun tenge(n: Int) = NumberFormat.getNumberInstance(Locale("ru")).format(n) + " ₸"

    /**
     * Inserts under the server lock, records the pair for cleanup and returns the row so callers
     * can keep a reference to the server's own object.
     */
    private fun add(table: String, row: JsonObject) = row.also { synchronized(server) { server.table(table).add(it) }; added += table to it }

    /** FileProvider keeps the paths of the first app data folder it saw; every test has its own folder. */
    @Before fun forgetFileProviderPaths() = FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    /**
     * Runs after every test, including failed ones, so seeded companies, washes, orders and
     * payments don't leak into the next test.
     */
    @After fun removeRows() {
        synchronized(server) {
            added.forEach { (table, row) -> server.table(table).remove(row) }
            // Also drops payments the app saved through the UI, which never pass through add; the
            // seeded payment 500 matches this filter too.
            server.table("company_payments").removeAll { it.asJsonObject.num("company_id") == 50L }
        }
    }

    /** A company of Torrovel Auto with one wash of [amount] ₸ put on its account today. */
    private fun company(amount: Int, photo: Boolean = false, paid: Int = 0): JsonObject {
        // Company 50 of organization 1 is the one every account and debt assertion below looks
        // for.
        add("companies", obj("id" to 50, "organization_id" to 1, "name" to "ТОО «Финтест»", "bin" to "123456789012", "is_active" to "1"))
        // Formatted with TIME and stamped now, so the charge lands in today's figures.
        val now = LocalDateTime.now().format(TIME)
        // A completed wash with nothing paid and status company_due, so its whole amount is the
        // company's charge; photo_data is only filled when a photo is asked for.
        add("queue", obj("id" to 500, "branch_id" to 1, "status" to "completed", "customer" to "Водитель", "plate" to "050FIN02", "make_text" to "Kia",
            "model_text" to "Rio", "amount" to amount, "paid_minor" to 0, "company_id" to 50, "payment_status" to "company_due",
            "created_at" to now, "completed_at" to now, "photo_data" to if (photo) png() else "", "photo_at" to now))
        // Stored in minor units, so paid = 3000 gives amount_minor 300000; the "п/п 7" comment
        // identifies the payment event on the account.
        if (paid > 0) add("company_payments", obj("id" to 500, "company_id" to 50, "branch_id" to 1, "kind" to "company_payment",
            "amount_minor" to paid * 100, "method" to "bank", "occurred_at" to now, "at" to now, "comment" to "п/п 7"))
        // Returns the row the server holds, which is the object just added.
        return server.rows("companies").first { it.num("id") == 50L }
    }

    /**
     * Encodes an 8×6 RGB PNG as Base64 so the charge carries real image data for the photo viewer
     * to decode.
     */
    private fun png() = Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())

    /** Scrolls to the first (or last) enabled clickable node with this text and clicks it. */
    private fun press(text: String, last: Boolean = false) {
        // Requiring a click action and the enabled state skips plain labels and disabled buttons
        // that share the text.
        val button = hasText(text) and hasClickAction() and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // The scroll is wrapped because performScrollTo fails on nodes outside a scrollable
        // parent, and the click goes ahead either way. last picks a dialog's confirm button when
        // the same caption also sits behind it, as with "Удалить" and "Сторно".
        compose.onAllNodes(button).let { if (last) it.onLast() else it.onFirst() }.apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Finds the text field by the label text it exposes and scrolls to it before replacing the
     * whole value.
     */
    private fun replace(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    private fun openCompanies() {
        signIn()
        click("Меню")
        waitFor("Компании")
        click("Компании")
        waitFor("Новая компания")
    }

    /**
     * Opens the seeded company's own account, which needs company() to have run first.
     */
    private fun openAccount() {
        openCompanies()
        press("ТОО «Финтест»")
        press("Личный счет компании")
        waitFor("Обслуживание компании")
    }

    /** The tire branch's money page for the custom day [day]. */
    private fun openReportOf(vararg orders: JsonObject) {
        // Orders are inserted before signing in so the report's first load already sees them.
        orders.forEach { add("orders", it) }
        signIn()
        switchBranch("Шиномонтаж Сарыарка", 3)
        waitFor("Хранение шин")
        compose.onAllNodesWithText("Деньги").onFirst().performClick()
        waitFor("Отчёт за период")
        // Leaves the preset "Сегодня" for the custom period, whose two date fields are then both
        // set to day.
        press("Период: Сегодня")
        press("Период")
        replace("С · ГГГГ-ММ-ДД", day)
        replace("По · ГГГГ-ММ-ДД", day)
        press("Показать")
        // The range line is the proof that the custom period was accepted.
        waitFor("$day — 2020-01-16 (конец не включается)")
    }

    /**
     * A completed tire job in branch 3, paid in full by the given method, with its created,
     * completed and paid times all at the same moment.
     */
    private fun tireJob(id: Long, amount: Int, method: String, at: String) = obj("id" to id, "kind" to "tire", "branch_id" to 3, "status" to "completed",
        "customer" to "Клиент $id", "plate" to "${id}TIR02", "total_amount" to amount, "paid" to amount, "payment_method" to method,
        "created_at" to at, "completed_at" to at, "paid_at" to at)

    /** The chooser's SEND intent and the file it shares from the cache folder. */
    private fun shared(prefix: String): Pair<Intent, File> {
        var chooser: Intent? = null
        // The first export loads the stand-in's POI or PDFBox classes into the sandbox, which takes a while.
        compose.waitUntil(60_000) {
            // Drains the started activities in order and keeps the first chooser; any other
            // intents popped on the way are dropped.
            chooser = generateSequence { shadowOf(compose.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // Uses the older untyped getParcelableExtra; the !! fails the test if the chooser carries
        // no inner SEND intent.
        @Suppress("DEPRECATION") val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Walks the cache folder recursively and takes the newest file with the prefix; maxBy
        // throws when no such file exists.
        return send to context.cacheDir.walk().filter { it.name.startsWith(prefix) }.maxBy { it.lastModified() }
    }

    @Test fun reportOfAPeriodShowsMoneyByMethodAndTotals() {
        // Only 900 and 901 fall inside the day, so the totals are 12000 + 3000 = 15000; job 902
        // sits exactly at the excluded end.
        openReportOf(tireJob(900, 12000, "kaspi", "$day 10:00:00"), tireJob(901, 3000, "cash", "$day 23:59:00"), tireJob(902, 5000, "cash", "2020-01-16 00:00:00"))
        waitFor("Kaspi: ${tenge(12000)}")
        waitFor("Наличные: ${tenge(3000)}")
        waitFor("Выполнено работ: ${tenge(15000)}")
        assertTrue(compose.onAllNodes(hasText("902TIR02", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    /**
     * End 2020-01-14 is before start 2020-01-15, so the period is refused and the old range line
     * is gone.
     */
    @Test fun customPeriodEndingBeforeItStartsIsRefused() {
        openReportOf()
        replace("По · ГГГГ-ММ-ДД", "2020-01-14")
        press("Показать")
        waitFor("Проверьте даты периода")
        assertTrue(compose.onAllNodes(hasText("конец не включается", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun reportIsExportedToExcelAndPdf() {
        openReportOf(tireJob(903, 7000, "card", "$day 12:00:00"))
        press("Excel")
        val (xlsx, book) = shared("Fenix-report")
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx.type)
        XSSFWorkbook(book).use { wb ->
            val row = wb.getSheetAt(0).first { it.getCell(0).stringCellValue == "Выполнено работ" }
            assertEquals(7000.0, row.getCell(1).numericCellValue, 0.0)
        }
        // Deleting the workbook leaves the PDF as the only file with this prefix, so the next
        // shared call cannot pick the spreadsheet if both files carry the same modification time.
        book.delete()
        press("PDF")
        val (pdf, file) = shared("Fenix-report")
        assertEquals("application/pdf", pdf.type)
        val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        assertTrue(text, "903TIR02" in text && "Отчёт за период" in text)
    }

    /**
     * 8000 charged and 3000 paid leave a debt of 5000.
     */
    @Test fun companiesAreListedWithTheirDebts() {
        company(8000, paid = 3000)
        openCompanies()
        press("Личный счет гостя, только просмотр")
        waitFor("Компании · взаиморасчёты")
        waitFor("Начислено: ${tenge(8000)} · Оплачено: ${tenge(3000)}")
        waitFor("Долг: ${tenge(5000)}")
    }

    @Test fun companyAccountShowsItsChargesEventsAndInvoice() {
        company(8000, paid = 3000)
        openAccount()
        waitFor("Долг компании")
        waitFor("${tenge(8000)} · 050FIN02")
        waitFor("Мойка №500")
        waitFor("${tenge(3000)} · ")
        press("Счёт компании")
        val (send, file) = shared("Fenix-invoice")
        assertEquals("application/pdf", send.type)
        val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        // The invoice states the 8000 − 3000 debt as "5 000.00 тг".
        assertTrue(text, "ТОО «Финтест»" in text && "5 000.00 тг" in text)
    }

    @Test fun companyPaymentIsRecordedThroughTheOutbox() {
        company(8000)
        openAccount()
        // Only the comment is typed, so the amount and method come from the form's defaults, which
        // the assertions below pin to the full 8000 ₸ debt (800000 minor) paid by bank.
        compose.onNode(hasSetTextAction() and hasText("Комментарий / номер платёжного документа")).performScrollTo().performTextInput("п/п 15")
        press("Сохранить")
        waitFor("Подтверждено сервером")
        waitFor("Счёт закрыт")
        // single also proves the save created exactly one payment row for company 50.
        val row = synchronized(server) { server.rows("company_payments").single { it.num("company_id") == 50L } }
        assertEquals(800000L, row.num("amount_minor"))
        assertEquals("bank", row.str("method"))
        assertEquals("п/п 15", row.str("comment"))
    }

    @Test fun reversalWithAReasonReopensTheDebt() {
        // A fully paid account starts closed, so reversing the payment must bring the debt back.
        company(8000, paid = 8000)
        openAccount()
        waitFor("Счёт закрыт")
        press("Сторно")
        waitFor("Сторнировать операцию")
        compose.onNode(hasSetTextAction() and hasText("Причина")).performTextInput("Ошибочный платёж")
        // The second "Сторно" is the confirm button in the reason dialog.
        press("Сторно", last = true)
        waitFor("Подтверждено сервером")
        waitFor("Долг компании")
        waitFor("Сторно: Ошибочный платёж")
        synchronized(server) { assertTrue(server.rows("company_payments").single { it.num("id") == 500L }.get("reversed").asBoolean) }
    }

    @Test fun chargePhotoOpens() {
        company(8000, photo = true)
        openAccount()
        press("Открыть фото")
        compose.waitUntilAtLeastOneExists(hasContentDescription("Фото заезда · 050FIN02"), 15_000)
    }

    @Test fun companyIsAddedEditedDeactivatedAndDeleted() {
        openCompanies()
        press("Новая компания")
        replace("Название компании", "ТОО «Новая»")
        // The typed BIN holds a letter; the stored value 987654321012 shows that only its digits
        // are kept.
        replace("БИН", "98765432101x2")
        press("Сохранить")
        waitFor("Компания добавлена")
        val created = synchronized(server) { server.rows("companies").single { it.str("name") == "ТОО «Новая»" } }
        // Registered for cleanup in case the test fails before deleting the company.
        added += "companies" to created
        assertEquals("987654321012", created.str("bin"))
        press("ТОО «Новая»")
        replace("№ договора", "Д-12")
        // Toggling the active switch makes the company inactive, which the server stores as "0".
        press("Активная компания")
        press("Сохранить")
        waitFor("Договор Д-12 · неактивна")
        assertEquals("0", created.str("is_active"))
        press("ТОО «Новая»")
        press("Удалить")
        waitFor("Удалить компанию?")
        press("Удалить", last = true)
        waitFor("Компания удалена")
        synchronized(server) { assertFalse(server.rows("companies").any { it.str("name") == "ТОО «Новая»" }) }
    }

    /**
     * The seeded wash is an operation on company 50, so deletion is refused and the row stays.
     */
    @Test fun companyWithOperationsIsNotDeleted() {
        company(8000)
        openCompanies()
        press("ТОО «Финтест»")
        press("Удалить")
        press("Удалить", last = true)
        waitFor("У компании есть операции. Сделайте её неактивной.")
        synchronized(server) { assertTrue(server.rows("companies").any { it.num("id") == 50L }) }
    }

    @Test fun productionReportIsExportedAsCsv() {
        signIn()
        switchBranch("Производственный цех", 4)
        waitFor("Выпуск продукции")
        click("Выпуск продукции")
        waitFor("Произведено теста")
        press("Экспорт отчёта")
        val (send, file) = shared("Acme-production")
        assertEquals("text/csv", send.type)
        val lines = file.readLines()
        // The CSV uses semicolons, and its group column holds the group code, such as finished,
        // not the group's title.
        assertEquals("Раздел;Товар;Документов;Вес, кг", lines[0])
        assertTrue(lines.toString(), lines.any { it.startsWith("finished;Пельмени;") })
    }

    /** Money is shown with Russian grouping, minor units move two places, and what doesn't parse shows as zero. */
    @Test fun moneyFormatting() {
        // 123450 minor is 1234.50; the output uses a non-breaking space for grouping, which is
        // swapped for a plain space before comparing.
        assertEquals("1 234,5 ₸", financeMoney("123450", minor = true).replace('\u00A0', ' '))
        assertEquals("0 ₸", financeMoney(""))
        // A comma decimal doesn't parse here, so it shows as zero, the same as empty input.
        assertEquals("0 ₸", financeMoney("12,5"))
    }
}

/*
 * Runs each background job directly against the test server and checks what it leaves behind: Room
 * config, notifications, rescheduled WorkManager work, outbox states, stored tokens and push
 * state. A test signs in with the real login and saves the session, creates server data through
 * the API or the local outbox, runs one worker or helper, then inspects the server dump, request
 * log and local stores. The session store is shared across tests, so each test ends signed out.
 * Notifications are granted before each test and read back through the shadow NotificationManager.
 */
package kz.torrovel.crm

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.gson.JsonParser
import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kz.torrovel.crm.data.ApiFactory
import kz.torrovel.crm.data.AppUpdateClient
import kz.torrovel.crm.data.AppUpdateManager
import kz.torrovel.crm.data.AppUpdateMemory
import kz.torrovel.crm.data.FenixDatabase
import kz.torrovel.crm.data.InstalledAppRelease
import kz.torrovel.crm.data.LoginRequest
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeOutboxSync
import kz.torrovel.crm.data.SessionStore
import kz.torrovel.crm.data.WebOutbox
import kz.torrovel.crm.data.WebSyncBody
import kz.torrovel.crm.data.WebSyncWorker
import kz.torrovel.crm.sync.CrmPush
import kz.torrovel.crm.sync.SyncWorker
import kz.torrovel.crm.sync.TireBookingNotifications
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background jobs run against the stand-in server, each as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    companion object {
        /**
         * Touching the server here starts it once, before any test's API client is created.
         */
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server get() = TestServer.server
    /**
     * The shadow NotificationManager exposes the notifications the jobs posted, by id or all at
     * once.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    // The session store outlives one test's app, so each test leaves it signed out.
    @After fun signOut() = runBlocking { SessionStore(app).clearSession(); Unit }

    /** Signs in as the app does: the real login, then the session saved. */
    private fun signIn(login: String, password: String): LoginResponse = runBlocking {
        // Logs in for tenant "torrovel" with the real API and saves the response, so workers that
        // restore the session find it.
        ApiFactory.create().login(LoginRequest("torrovel", login, password)).also { SessionStore(app).save(it, "torrovel") }
    }

    /**
     * Throws if the login response carried no tokens.
     */
    private fun LoginResponse.bearer() = "Bearer ${tokens!!.accessToken}"

    private fun queueRow(plate: String) =
        JsonParser.parseString(server.dump()).asJsonObject.getAsJsonArray("queue").map { it.asJsonObject }.last { it["plate"].asString == plate }

    /**
     * If the notification has no text, this yields the string "null" rather than failing.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun syncWorkerStoresTheConfigPostsWashFinishAndReschedulesItself() = runBlocking {
        val session = signIn("owner", "owner123")
        // A wash ending in 3 minutes, so notifications.php lists it.
        val api = ApiFactory.create()
        // The plate is varied per run so `queueRow` and the notification match this test's wash,
        // not an earlier one.
        val plate = "SYNC${System.nanoTime() % 100000}"
        // A form-encoded body like the web app's; "%5B%5D" is the URL-encoded "[]" of a repeated
        // service_ids field.
        val queued = api.webSync(session.bearer(), 1, WebSyncBody("action=add_queue&no_phone=1&plate_number=$plate&vehicle_type_id=1&service_ids%5B%5D=1"))
        // Takes the first bay marked available; throws if the branch has none free.
        val bay = api.adminData(session.bearer(), 1).bays.first { it.available == 1 }.id
        val started = api.webSync(session.bearer(), 1, WebSyncBody("action=start_wash&queue_id=${queued.queueId}&bay_id=$bay&minutes=3"))
        val loop = WorkManager.getInstance(app)
        // Cancels the recurring loop first, so that after the worker runs, the only ENQUEUED entry
        // is the one the worker scheduled itself.
        loop.cancelUniqueWork("fenix-sync-loop").result.get()

        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<SyncWorker>(app).build().doWork())

        assertEquals(3L, FenixDatabase.get(app).dao().config()?.version)
        // The worker posts the wash-end notice under 10000 plus the wash session id;
        // `getNotification` returns null if nothing was posted there, and the next line would then
        // fail.
        val posted = shown.getNotification(10000 + started.sessionId!!.toInt())
        assertTrue(posted.text(), posted.text().startsWith("Мойка заканчивается через"))
        // `single` fails unless exactly one enqueued entry exists, which checks that the worker
        // rescheduled itself once.
        val next = loop.getWorkInfosForUniqueWork("fenix-sync-loop").get().single { it.state == WorkInfo.State.ENQUEUED }
        assertEquals(TimeUnit.MINUTES.toMillis(5), next.initialDelayMillis)
    }

    @Test fun tireBookingRefreshShowsTodaysOnlineBooking() = runBlocking {
        val session = signIn("owner", "owner123")
        // Today at 18:45 with seconds and nanos cleared, so the notification's date and minute
        // text can be matched exactly.
        val at = LocalDateTime.now().withHour(18).withMinute(45).withSecond(0).withNano(0)
        server.addTireBooking(3, at)

        // Branch 3 must be in the session's branch list, or `first` throws.
        TireBookingNotifications.refresh(app, ApiFactory.create(), session, session.branches.first { it.id == 3L })

        assertTrue(shown.allNotifications.any { it.text() == "Новая заявка · ${at.toLocalDate()} 18:45" })
    }

    @Test fun webSyncWorkerSendsTheOutboxWithItsPhotoResolvingReferences() = runBlocking {
        signIn("owner", "owner123")
        val cache = NativeCache(app, "1:1")
        val plate = "OUT${System.nanoTime() % 100000}"
        // A 2048-byte file; the server row later reports this exact size, which shows the photo
        // bytes were uploaded.
        val photo = File(app.cacheDir, "company.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // Returns the local id of the queued operation; the cancel below points at it through
        // queue_ref, so it can only go out once the add has a server queue id.
        val added = cache.saveOperation("1:1", 1, "add_queue", "Новая заявка", "queue:$plate", listOf("is_company" to "1", "company_id" to "1",
            "company_photo_path" to photo.path, "plate_number" to plate, "vehicle_type_id" to "1", "service_ids[]" to "1"))
        val cancelled = cache.saveOperation("1:1", 1, "cancel_queue", "Отмена", "queue:$plate", listOf("queue_ref" to added))

        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<WebSyncWorker>(app).build().doWork())

        assertEquals("accepted", cache.state("1:1", 1, cancelled))
        val row = queueRow(plate)
        assertEquals("cancelled", row["status"].asString)
        // The add's stored result records the queue id the server assigned, the same id the cancel
        // used.
        assertEquals(row["id"].asString, cache.result("1:1", 1, added, "queue_id"))
        assertEquals(2048, row["photo_size"].asInt)
        // The photo file is deleted once the request carrying it has been sent.
        assertFalse(photo.exists())
    }

    @Test fun outboxRejectsRefusalsAndKeepsRowsPendingWhileTheServerIsDown() = runBlocking {
        signIn("owner", "owner123")
        val cache = NativeCache(app, "1:1")
        // The nanoTime suffix gives each contact change its own key.
        fun contact(client: String, phone: String) = cache.saveApiOperation("1:1", 1, "clients", "Контакт", "client:$client:${System.nanoTime()}",
            mapOf("action" to "update_contact", "customer_id" to client, "full_name" to "Алия Серикова", "phone" to phone))

        // A company request whose photo is gone from the phone is rejected unsent, and the rows after it still go out.
        val photoless = cache.saveOperation("1:1", 1, "add_queue", "Новая заявка", "queue:LOST01", listOf("is_company" to "1", "company_id" to "1",
            "company_photo_path" to File(app.cacheDir, "gone.jpg").path, "plate_number" to "LOST01", "vehicle_type_id" to "1", "service_ids[]" to "1"))
        // A 422 refusal rejects the row with the server's error; a row that refers to it is rejected too.
        val refused = contact("2", "12")
        val dependent = cache.saveOperation("1:1", 1, "cancel_queue", "Отмена", "queue:x", listOf("queue_ref" to refused))
        // A flush with only rejections still returns success: rejected rows are final and nothing
        // is left to retry.
        assertEquals(ListenableWorker.Result.success(), NativeOutboxSync.flush(app))
        assertEquals("rejected", cache.state("1:1", 1, photoless))
        assertEquals("rejected", cache.state("1:1", 1, refused))
        // The rejected row keeps the server's error text; `use` closes the outbox store
        // afterwards.
        assertEquals("Проверьте телефон клиента", WebOutbox(app).use { it.error("1:1", 1, refused) })
        assertEquals("rejected", cache.state("1:1", 1, dependent))

        // An unreachable database (503) leaves the row pending and asks for a retry; it goes out once the server is back.
        server.setDatabaseDown(true)
        // The try/finally brings the database back even if an assertion fails, so later tests
        // don't meet 503 responses.
        val later = try {
            contact("2", "+77027654321").also {
                assertEquals(ListenableWorker.Result.retry(), NativeOutboxSync.flush(app))
                assertEquals("pending", cache.state("1:1", 1, it))
            }
        } finally {
            server.setDatabaseDown(false)
        }
        // With the database back, the same pending row is sent and marked accepted.
        assertEquals(ListenableWorker.Result.success(), NativeOutboxSync.flush(app))
        assertEquals("accepted", cache.state("1:1", 1, later))
    }

    @Test fun expiredAccessTokenIsRefreshedSilentlyAndSaved() = runBlocking {
        val session = signIn("owner", "owner123")
        // Every access token issued so far is now refused, so the next call must refresh before it
        // can succeed.
        server.expireAccessTokens()

        // Uses the old bearer; `config.ok` being true shows the client refreshed and retried on
        // its own.
        val config = ApiFactory.create().config(session.bearer(), 1)

        assertTrue(config.ok)
        assertTrue(server.requests().any { it.startsWith("POST /api/mobile/v1/refresh.php") })
        // The restored session must hold a new access token, and the snapshot must return the same
        // access and refresh pair, so both stores were updated.
        val saved = SessionStore(app).restoreSession()!!.tokens!!
        assertNotEquals(session.tokens!!.accessToken, saved.accessToken)
        assertEquals(saved.accessToken to saved.refreshToken, SessionStore(app).snapshot()!!.let { it.first to it.second })
    }

    @Test fun publishedReleaseIsOfferedAndADismissedOneWaits24Hours() = runBlocking {
        val installed = InstalledAppRelease("kz.torrovel.crm", 500, "5.0.0", 35)
        val id = server.publishRelease(501, "5.0.1")
        // An in-memory store starting at zero, so no earlier deferral or scheduled check
        // influences the first `check`.
        val memory = object : AppUpdateMemory {
            override var deferredCode = 0L
            override var deferredUntil = 0L
            override var nextAutomaticCheck = 0L
        }
        var now = 1_000_000_000L
        // The clock lambda reads `now`, so the test moves time forward without waiting.
        val updates = AppUpdateManager(installed, memory, AppUpdateClient(installed)::latest) { now }
        val hour = 3_600_000L

        updates.check()
        assertEquals(501L, updates.state.value.release?.code)
        updates.dismiss()
        assertNull(updates.state.value.release)
        // 7 hours after the dismissal is inside the 24-hour wait, so the release stays hidden.
        now += 7 * hour
        updates.check()
        assertNull(updates.state.value.release)
        // 7 + 18 = 25 hours, past the 24-hour wait, so release 501 is offered again.
        now += 18 * hour
        updates.check()
        assertEquals(501L, updates.state.value.release?.code)
        // Removes the published release so other tests don't see an update.
        server.dropRelease(id)
    }

    @Test fun pushBindStopsAtMissingPlayServicesForATireManager() = runBlocking {
        // An owner is eligible, so binding gets as far as the missing Play services check and
        // records "1:1" as the push owner.
        CrmPush.bind(app, signIn("owner", "owner123"))
        assertEquals("Push требует сервисы Google Play", CrmPush.status.value)
        assertEquals("1:1", CrmPush.owner(app))

        // A performer is not eligible: the local push state is cleared.
        CrmPush.bind(app, signIn("washer", "washer123"))
        assertEquals("Push отключён", CrmPush.status.value)
        assertNull(CrmPush.owner(app))
    }
}

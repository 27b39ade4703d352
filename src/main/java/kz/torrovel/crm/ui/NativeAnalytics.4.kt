/*
 * Draws a day-by-bay booking board for one branch, shown as a 960 dp timeline running from 8:00 to
 * 24:00 at one dp per minute. A keyed coroutine first loads the last cached board for the chosen
 * date so something appears at once. It then fetches the board from the server and replaces it.
 * Successful responses are written back to the cache, and failures either keep the cached board or
 * clear it depending on the error. The date state is shared between the loader and the day
 * buttons, so changing the day restarts the load.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import retrofit2.HttpException

/**
 * Only the latest request's outcome reaches the state, because changing the branch or the date
 * cancels the running load and starts a new one.
 */
@Composable
internal fun NativeBayBoard(
    api: MobileApi,
    bearer: String,
    branch: Long,
    cache: NativeCache,
    onSlotClick: () -> Unit,
    onBack: () -> Unit,
) {
    // Starts at today on first composition and is changed only by the three day buttons below.
    val date = remember { mutableStateOf(LocalDate.now()) }
    // Null means no board to draw; a cached board and a fresh board are stored here the same way.
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val error = remember { mutableStateOf("") }
    val selectedDate = date.value
    // Keyed on branch and the date read during composition, so any day change cancels the previous
    // fetch and runs this block again.
    LaunchedEffect(branch, selectedDate) {
        // The cached board is read off the main thread and shown before the network call. If there
        // is no cached board, this sets data to null and the grid disappears until the fetch ends.
        data.value = withContext(Dispatchers.IO) {
            NativeBayBoardLoad(cache, date).load()
        }

        // Clears any message left over from the previous date before the new request starts.
        error.value = ""

        try {
            val json = api.nativeScreen(
                bearer,
                branch,
                "bay-board",
                mapOf("date" to date.value.toString())
            )

            // The "ok" field is compared as text, so only the exact value "true" counts as
            // success.
            if (json.text("ok") == "true") {
                data.value = json

                // The cache is written only on success, keyed by date, so the next visit to that
                // day can show it offline.
                withContext(Dispatchers.IO) {
                    NativeBayBoardStore(cache, json, date).store()
                }
            } else {
                // A server-side rejection drops any cached board and shows the server's own error
                // text.
                data.value = null
                error.value = json.text("error")
            }

        } catch (e: CancellationException) {
            // Rethrown so that cancellation caused by a date change does not fall into the generic
            // handler and overwrite the error state.
            throw e

        } catch (e: Exception) {
            // On 401 or 403 the cached board is hidden as well.
            if (e is HttpException && e.code() in listOf(401, 403)) {
                data.value = null
                error.value = "Нет доступа к шахматке."
            } else {
                // Any other failure keeps whatever board the cache supplied. The message only says
                // whether one existed.
                error.value =
                    if (data.value == null)
                        "Для первой загрузки шахматки нужна связь."
                    else
                        "Показана сохранённая шахматка."
            }
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        TextButton(
            onClick = onBack
        ) { Text("‹ Аналитика") }

        Heading("Шахматка боксов")

        Row {

            // Setting the date moves the LaunchedEffect key, which starts a reload for the
            // previous day.
            TextButton(
                onClick = {
                    date.value = date.value.minusDays(1)
                }
            ) { Text("‹ Пред. день") }

            // Shows the selected date and jumps back to today when tapped.
            TextButton(
                onClick = {
                    date.value = LocalDate.now()
                }
            ) { Text(date.value.toString()) }

            TextButton(
                onClick = {
                    date.value = date.value.plusDays(1)
                }
            ) { Text("След. день ›") }
        }

        // An error and a board can show together, for example when a cached board is displayed
        // after a network failure.
        if (error.value.isNotEmpty()) Note(error.value)

        val shown = data.value

        if (shown != null) {

            Note(
                "Сейчас в боксе · Запись · Завершено/прошло"
            )

            // Each row is 100 dp of label plus 960 dp of track, which needs horizontal scrolling
            // on narrow screens.
            Column(
                Modifier.horizontalScroll(
                    rememberScrollState()
                )
            ) {

                // The header has 16 hour labels (8 through 23) of 60 dp each, so its labels line
                // up with the 16 grid cells below.
                Row {

                    Text(
                        "Бокс",
                        Modifier.width(100.dp)
                    )

                    (8..23).forEach {

                        Text(
                            "$it:00",
                            Modifier.width(60.dp)
                        )
                    }
                }

                // The active list is searched again for each bay. Only the first entry whose
                // bay_id matches is used.
                shown.rows("bays").forEach { bay ->

                    val active = shown.rows("active")
                        .firstOrNull {
                            // The ids are compared as text, so they must be written the same way
                            // in both lists.
                            it.text("bay_id") == bay.text("id")
                        }

                    Row(
                        Modifier.padding(vertical = 5.dp)
                    ) {

                        Column(
                            Modifier.width(100.dp)
                        ) {

                            Text(
                                bay.text("name"),
                                fontWeight = FontWeight.Bold
                            )

                            Text(
                                if (active == null)
                                    "свободен"
                                else
                                    "занят сейчас",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }

                        // The track is 960 dp wide, 16 hours × 60 minutes, so a booking's minute
                        // offset maps directly to dp.
                        Box(
                            Modifier
                                .width(960.dp)
                                .height(76.dp)
                                .background(
                                    MaterialTheme.colorScheme.surface
                                )
                        ) {

                            Row {

                                // Background grid with one bordered 60 dp cell per hour.
                                repeat(16) {

                                    Box(
                                        Modifier
                                            .width(60.dp)
                                            .fillMaxHeight()
                                            .border(
                                                .5f.dp,
                                                Color(0xFF294356)
                                            )
                                    )
                                }
                            }

                            // The current-occupancy block fills the whole track whatever the time
                            // of day. Bookings drawn later in this Box sit on top of it.
                            if (active != null) {

                                Column(
                                    Modifier
                                        .fillMaxSize()
                                        .clickable(
                                            onClick = onSlotClick
                                        )
                                        .background(
                                            Color(0xFF146A63)
                                        )
                                        .padding(7.dp)
                                ) {

                                    Text(
                                        "Сейчас · " +
                                                active.text("plate_number")
                                    )

                                    Text(
                                        active.text("make_text") +
                                                " " +
                                                active.text("model_text")
                                    )
                                }
                            }

                            // Only bookings reserved for this bay are drawn. They are placed by
                            // absolute offset, so overlapping bookings cover each other.
                            shown.rows("bookings")
                                .filter {
                                    it.text("reserved_bay_id") ==
                                            bay.text("id")
                                }
                                .forEach { slot ->

                                    val time =
                                        slot.text("scheduled_at")
                                            .substringAfter(' ')
                                            .take(5)

                                    // Minutes since 8:00; the timeline is 16 hours, one dp per minute.
                                    val start =
                                        (
                                                time.take(2)
                                                    .toIntOrNull()
                                                    ?: 8
                                                ) * 60 +
                                                (
                                                        time.takeLast(2)
                                                            .toIntOrNull()
                                                            ?: 0
                                                        ) - 480

                                    // A start before 8:00 is pinned to the left edge. For example,
                                    // a time of "07:00" gives start −60 and offset 0. An
                                    // unreadable hour counts as 8 and an unreadable minute as 0,
                                    // which also lands at offset 0.
                                    val offset =
                                        start.coerceIn(0, 960)

                                    // The width comes from estimated_minutes, default 20, and is
                                    // then limited so the block fits inside the track. It never
                                    // drops below 27, because the final coerceAtLeast overrides
                                    // the space check. For a start of "14:30", the start is
                                    // 14×60+30−480 = 390. With 45 minutes the block covers offsets
                                    // 390 to 435. At offset 950 with 60 minutes, the width becomes
                                    // max(10, 27) = 27.
                                    val width =
                                        (
                                                slot.text("estimated_minutes")
                                                    .toIntOrNull()
                                                    ?: 20
                                                )
                                            .coerceAtLeast(20)
                                            .coerceAtMost(
                                                (960 - offset).coerceAtLeast(27)
                                            )
                                            .coerceAtLeast(27)

                                    // A booking counts as finished once its start time, not its
                                    // end, is before now. Any parse failure, such as a value
                                    // without a space or with an extra fraction, makes it count as
                                    // not finished.
                                    val finished = runCatching {

                                        LocalDateTime.parse(
                                            slot.text("scheduled_at")
                                                .replace(" ", "T")
                                        ).isBefore(LocalDateTime.now())

                                    }.getOrDefault(false)

                                    // Tapping any booking calls the same onSlotClick with no
                                    // booking data, just as tapping the active block does.
                                    Column(
                                        Modifier
                                            .offset(x = offset.dp)
                                            .width(width.dp)
                                            .fillMaxHeight()
                                            .clickable(
                                                onClick = onSlotClick
                                            )
                                            .background(
                                                if (finished)
                                                    Color(0xFF4D5865)
                                                else
                                                    Color(0xFF3B4F89)
                                            )
                                            .padding(4.dp)
                                    ) {

                                        // Shows the HH:mm taken from scheduled_at, not the clamped
                                        // position, so a booking before 8:00 shows its real time
                                        // at the left edge.
                                        Text(
                                            "$time · " +
                                                    slot.text("plate_number"),
                                            maxLines = 2,
                                            style =
                                                MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                        }
                    }
                }
            }
        }
    }
}

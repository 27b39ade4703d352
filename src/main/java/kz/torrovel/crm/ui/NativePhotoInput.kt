/*
 * Lets the user pick a vehicle photo from the camera or the gallery, recognizes it on the phone
 * first and then, if needed, on the server, and shows the resulting draft for confirmation.
 * Launcher results hand a Uri to recognize, which runs in the composition's coroutine scope and
 * reports back through status, draft and error callbacks that write this composable's state. A
 * plate read on the phone is first looked up in the database, and a hit skips the upload.
 * Otherwise the server's answer is combined with the local one by mergeRecognitionDrafts. The
 * jobVersion and busyState holders are shared so that each new run cancels the previous job and
 * the buttons stay disabled while a run is in progress.
 */
package kz.torrovel.crm.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeLookup
import kz.torrovel.crm.data.RecognitionDraft
import kz.torrovel.crm.data.RecognitionResponse
import kz.torrovel.crm.recognition.KazakhstanPlate
import kz.torrovel.crm.recognition.KnownVehicleName
import kz.torrovel.crm.recognition.LocalPhotoRecognition
import kz.torrovel.crm.recognition.PreparedPhoto
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlinx.coroutines.CancellationException

/**
 * The caller sets start to true to open the source dialog from outside. onStarted is then invoked
 * so the caller can reset the flag. Recognized drafts reach the caller only through onRecognized,
 * after the user confirms them.
 */
@Composable
fun NativePhotoInput(
    api: MobileApi,
    bearer: String,
    branchId: Long,
    enabled: Boolean,
    knownMakes: List<String> = emptyList(),
    knownModels: List<KnownVehicleName> = emptyList(),
    onRecognized: (RecognitionDraft) -> Unit,
    start: Boolean = false,
    onStarted: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showSource by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    // Saveable because the camera app runs in the foreground while the photo is taken, and this
    // activity may be recreated before the result arrives.
    var photoUri by rememberSaveable { mutableStateOf("") }
    // The local path of the temporary camera file, kept so the file can be deleted once it has
    // been used or abandoned.
    var cameraPhotoPath by rememberSaveable { mutableStateOf("") }
    var draft by remember { mutableStateOf<RecognitionDraft?>(null) }
    // Holds the running recognition job so that a new run, Confirm or Cancel can stop it.
    val jobVersion = remember { mutableStateOf<Job?>(null) }
    val busyState = remember { mutableStateOf(false) }
    // Confirm calls the latest onRecognized even if the caller passes a new lambda after the
    // dialog was composed.
    val onRecognizedCurrent = rememberUpdatedState(onRecognized)

    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            recognize(
                scope = scope,
                jobVersion = jobVersion,
                busyState = busyState,
                context = context,
                api = api,
                bearer = bearer,
                branchId = branchId,
                selectedUri = uri,
                knownMakes = knownMakes,
                knownModels = knownModels,
                onStatus = { status = it },
                onDraft = { draft = it },
                onError = { error = it },
            )
        }
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val ownedPhotoPath = cameraPhotoPath
        if (saved && photoUri.isNotBlank()) {
            recognize(
                scope = scope,
                jobVersion = jobVersion,
                busyState = busyState,
                context = context,
                api = api,
                bearer = bearer,
                branchId = branchId,
                selectedUri = Uri.parse(photoUri),
                knownMakes = knownMakes,
                knownModels = knownModels,
                onStatus = { status = it },
                onDraft = { draft = it },
                onError = { error = it },
                ownedPhotoPath = ownedPhotoPath,
            )
        } else if (ownedPhotoPath.isNotBlank()) {
            // The capture was cancelled or failed, so no recognize call will own the temporary
            // file and it is removed here.
            File(ownedPhotoPath).delete()
        }
        // Both fields are cleared in every case, so a later camera result cannot reuse a stale Uri
        // or path.
        photoUri = ""
        cameraPhotoPath = ""
    }

    // Creates a temporary cache file, shares it through the FileProvider and opens the camera on it.
    fun takePhoto() {
        var file: File? = null
        try {
            // The file goes in the app cache directory. The authority built on the next line must
            // match a FileProvider declared for this package, or getUriForFile throws and the
            // catch below runs.
            file = File.createTempFile("car-", ".jpg", context.cacheDir)
            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
            photoUri = uri.toString()
            cameraPhotoPath = file.absolutePath
            cameraLauncher.launch(uri)
        } catch (openError: Exception) {
            // file is still null if createTempFile itself threw. Otherwise the empty file is
            // removed so nothing is left behind in the cache.
            file?.delete()
            error = "Не удалось открыть камеру. Выберите фотографию из галереи."
        }
    }

    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            takePhoto()
        } else {
            error = "Доступ к камере не предоставлен. Можно выбрать фотографию из галереи."
        }
    }

    // Opens the photo source dialog when the caller requests a start.
    LaunchedEffect(start) {
        // The effect reruns only when start changes. onStarted is called even when the input is
        // disabled, so the request is acknowledged and not left pending.
        if (start) {
            if (enabled) showSource = true
            onStarted()
        }
    }

    OutlinedButton(
        onClick = { showSource = true },
        enabled = enabled && !busyState.value,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) {
        ButtonText(busyState.value)
    }
    if (!enabled) Note("Фото отключено владельцем")
    if (status.isNotBlank()) Note(status)
    if (error.isNotBlank()) Note(error)

    if (showSource) {
        AlertDialog(
            onDismissRequest = { showSource = false },
            confirmButton = {
                TextButton(onClick = {
                    showSource = false
                    val hasCamera = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (hasCamera) {
                        takePhoto()
                    } else {
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }) {
                    CameraButtonText()
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showSource = false
                    galleryLauncher.launch("image/*")
                }) {
                    GalleryButtonText()
                }
            },
            title = { PhotoSourceTitle() },
            text = { PhotoSourceText() },
        )
    }

    // The draft dialog appears as soon as recognize publishes any draft, and its content updates
    // when a later stage replaces the draft.
    draft?.let { current ->
        AlertDialog(
            onDismissRequest = { if (busyState.value.not()) draft = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        jobVersion.value?.cancel()
                        onRecognizedCurrent.value(current)
                        draft = null
                        status = ""
                    },
                    enabled = !busyState.value,
                ) {
                    ConfirmButtonText(busyState.value)
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    jobVersion.value?.cancel()
                    draft = null
                }) {
                    CancelButtonText()
                }
            },
            title = { DraftDialogTitle() },
            text = { Text(listOf(current.plateNumber, current.make, current.model, current.vehicleType).filter { it.isNotBlank() }.joinToString(" · ")) },
        )
    }

}

/**
 * Starts one recognition run and returns immediately. The work happens in a coroutine whose
 * progress is reported through onStatus, onDraft and onError. ownedPhotoPath, when set, names a
 * file this run must delete when it finishes.
 */
private fun recognize(
    scope: CoroutineScope,
    jobVersion: MutableState<Job?>,
    busyState: MutableState<Boolean>,
    context: Context,
    api: MobileApi,
    bearer: String,
    branchId: Long,
    selectedUri: Uri,
    knownMakes: List<String>,
    knownModels: List<KnownVehicleName>,
    onStatus: (String) -> Unit,
    onDraft: (RecognitionDraft?) -> Unit,
    onError: (String) -> Unit,
    ownedPhotoPath: String = "",
) {
    // Stops a previous run first, so two runs never publish drafts at the same time.
    jobVersion.value?.cancel()
    busyState.value = true
    onError("")
    onStatus("Проверяем фото на телефоне…")
    val job = scope.launch {
        try {
            // Decoding and compression happen off the main thread.
            val photo = withContext(Dispatchers.IO) { preparePhoto(context, selectedUri) }
            if (photo.qualityHint.isNotBlank()) onStatus(photo.qualityHint)

            val localRecognition = try {
                LocalPhotoRecognition.recognize(
                    bitmap = photo.bitmap,
                    knownMakes = knownMakes,
                    knownModels = knownModels,
                )
            } finally {
                // The bitmap is freed whether or not local recognition throws. Later steps use
                // only the prepared byte arrays.
                if (!photo.bitmap.isRecycled) photo.bitmap.recycle()
            }

            // A local draft exists only if a plate or a make was found. With no plate, 0.65 is
            // used as its confidence.
            val local = if (localRecognition.plate != null || localRecognition.make.isNotBlank()) {
                RecognitionDraft(
                    plateNumber = localRecognition.plate?.value.orEmpty(),
                    make = localRecognition.make,
                    model = localRecognition.model,
                    confidence = localRecognition.plate?.confidence ?: 0.65,
                ).also {
                    // Shown immediately, so the user sees the local result while the database or
                    // server step runs.
                    onDraft(it)
                    onStatus("Номер распознан на телефоне. Уточняем марку и модель…")
                }
            } else {
                onStatus("Уточняем данные по уменьшенному фото…")
                null
            }

            // A vehicle already known by plate is taken from the database without sending the photo.
            if (local != null && local.plateNumber.isNotBlank()) {
                onStatus("Номер найден. Проверяем автомобиль в базе…")
                val stored = try {
                    storedVehicleDraft(
                        api.lookup(bearer, branchId, plate = local.plateNumber, kind = "kz"),
                        local.plateNumber,
                    )
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (lookupError: Exception) {
                    null
                }
                if (stored != null) {
                    onDraft(mergeRecognitionDrafts(local, stored))
                    onStatus("Автомобиль найден в базе. Фото в AI не отправлялось.")
                    // Leaving the coroutine here still runs the outer finally, which deletes the
                    // camera file and clears busyState.
                    return@launch
                }
            }

            try {
                val photoPart = MultipartBody.Part.createFormData(
                    "photo",
                    "car.jpg",
                    photo.uploadBytes.toRequestBody("image/jpeg".toMediaType()),
                )
                // Sends the locally read plate as a hint, or an empty text part when nothing was
                // read.
                val plateBody = (local?.plateNumber ?: "").toRequestBody("text/plain".toMediaType())
                val detailPart = MultipartBody.Part.createFormData(
                    "vehicle_detail",
                    "vehicle-detail.jpg",
                    photo.vehicleDetailBytes.toRequestBody("image/jpeg".toMediaType()),
                )
                // The call is limited to 24 seconds. A timeout becomes an IOException and is
                // handled like any other upload failure below.
                val response: RecognitionResponse = withTimeoutOrNull(24_000L) {
                    api.recognizePhoto(bearer, plateBody, photoPart, detailPart)
                } ?: throw IOException("Recognition request timed out")
                val remote = response.draft
                // If the server fails but a local draft exists, that draft stays on screen with
                // its earlier status and no error is shown.
                if (response.ok && remote != null) {
                    val merged = mergeRecognitionDrafts(local, remote)
                    onDraft(merged)
                    onStatus(
                        when {
                            merged.model.isNotBlank() -> "Марка и модель найдены. Проверьте данные."
                            merged.make.isNotBlank() -> "Марка найдена, модель проверьте вручную."
                            else -> "Номер найден, марку и модель проверьте вручную."
                        }
                    )
                } else if (local == null) {
                    onError(response.error ?: "Не удалось распознать автомобиль.")
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (uploadError: Exception) {
                // Network or parse failures keep the local draft when there is one. An error is
                // reported only when nothing was recognized at all.
                if (local != null) {
                    onStatus("Номер распознан без сети. Марку и модель проверьте вручную.")
                } else {
                    onError("Номер не распознан, а сервер недоступен. Заполните заявку вручную.")
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (readError: IllegalArgumentException) {
            onError(readError.message.orEmpty())
        } catch (readError: Exception) {
            onError("Не удалось прочитать фото. Сделайте новый снимок.")
        } finally {
            if (ownedPhotoPath.isNotBlank()) {
                // NonCancellable ensures the temporary camera file is deleted even when the job
                // ends by cancellation.
                withContext(NonCancellable + Dispatchers.IO) { File(ownedPhotoPath).delete() }
            }
            busyState.value = false
        }
    }
    // Stored so the next run or a dialog button can cancel this job.
    jobVersion.value = job
}

/**
 * Turns a lookup response into a high-confidence draft, or returns null when "found" is missing or
 * not true or when no vehicle is present.
 */
fun storedVehicleDraft(lookup: JsonObject, plate: String): RecognitionDraft? {
    if (lookup.get("found")?.asBoolean != true) return null
    // The automatic match is preferred, and the first listed vehicle is the fallback.
    val vehicle = NativeLookup.automatic(lookup) ?: NativeLookup.vehicles(lookup).firstOrNull() ?: return null
    return RecognitionDraft(
        plateNumber = NativeLookup.text(vehicle, "plate_number").ifBlank { plate },
        make = NativeLookup.text(vehicle, "make_text"),
        model = NativeLookup.text(vehicle, "model_text"),
        vehicleType = NativeLookup.text(vehicle, "vehicle_type"),
        confidence = 0.99,
        makeConfidence = 0.99,
        modelConfidence = 0.99,
    )
}

// Remote values win where they are not blank. The remote plate is kept when the local plate is blank,
// when both plates normalize to the same value, or when the remote read is at least as confident.
fun mergeRecognitionDrafts(local: RecognitionDraft?, remote: RecognitionDraft): RecognitionDraft {
    // Without a local draft the remote one is returned unchanged.
    if (local == null) return remote
    // Plates are compared only after normalization, so formatting differences between the two
    // reads do not count as a mismatch.
    val samePlate = local.plateNumber.isNotBlank() && remote.plateNumber.isNotBlank() &&
        KazakhstanPlate.normalize(local.plateNumber) == KazakhstanPlate.normalize(remote.plateNumber)
    // For example, with local plate 123ABC01 at 0.8 and remote 123ABD01 at 0.7, the plates differ
    // and 0.7 is below 0.8, so the local plate and 0.8 are kept.
    val remotePlateTrusted = remote.plateNumber.isNotBlank() &&
        (local.plateNumber.isBlank() || samePlate || remote.confidence >= local.confidence)
    // Fields not listed here, such as makeConfidence and modelConfidence, come from the remote
    // draft through copy.
    return remote.copy(
        plateNumber = when {
            remotePlateTrusted -> remote.plateNumber
            else -> local.plateNumber
        },
        make = remote.make.ifBlank { local.make },
        model = remote.model.ifBlank { local.model },
        vehicleType = remote.vehicleType.ifBlank { local.vehicleType },
        confidence = when {
            // When both reads agree, the higher of the two confidences is kept.
            samePlate -> max(local.confidence, remote.confidence)
            remotePlateTrusted -> remote.confidence
            else -> local.confidence
        },
    )
}

/*
 * Lets the user take a mandatory photo of a car or a tire set, with both public composables
 * delegating to one shared composable that differs only in file prefix and texts. The button
 * checks the camera permission, requests it if needed, then creates a uniquely named JPEG in app
 * storage and hands the camera a FileProvider URI for it. A non-empty result replaces the old
 * photo and its path goes to onSaved; otherwise the file is removed and an error is shown.
 */
package kz.torrovel.crm.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

@Composable
fun CompanyEvidencePhoto(path: String, onSaved: (String) -> Unit) = EvidencePhoto(
    path = path,
    prefix = "company",
    title = "Обязательная фотография при заезде",
    emptyLabel = "Сфотографировать автомобиль",
    replaceLabel = "Переснять автомобиль",
    savedNote = "Фото сохранено на телефоне и будет отправлено вместе с заявкой.",
    onSaved = onSaved
)

@Composable
fun TireEvidencePhoto(path: String, onSaved: (String) -> Unit) = EvidencePhoto(
    path = path,
    prefix = "tire",
    title = "Обязательная фотография комплекта",
    emptyLabel = "Сфотографировать комплект",
    replaceLabel = "Переснять комплект",
    savedNote = "Фото сохранено на телефоне и будет отправлено вместе с приёмом.",
    onSaved = onSaved
)

@Composable
private fun EvidencePhoto(
    path: String,
    prefix: String,
    title: String,
    emptyLabel: String,
    replaceLabel: String,
    savedNote: String,
    onSaved: (String) -> Unit
) {
    val context = LocalContext.current
    // Holds the last error text; blank hides the Note, and as plain remember state it is lost on
    // recreation.
    var message by remember { mutableStateOf("") }
    // Path of the file the camera writes to; survives activity recreation while the camera is open.
    var target by rememberSaveable { mutableStateOf("") }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { captured ->
        val file = target.takeIf { it.isNotBlank() }?.let(::File)
        // A true result alone is not trusted: the target file must also exist and have bytes.
        if (captured && file != null && file.isFile && file.length() > 0) {
            // Replace the previous photo with the new one.
            if (path.isNotBlank() && path != file.absolutePath) runCatching { File(path).delete() }
            onSaved(file.absolutePath)
            message = ""
        } else {
            // On cancel or failure only the new, empty or partial file goes; the photo at path
            // stays.
            file?.delete()
            message = "Фотография не сохранена. Повторите съёмку."
        }
    }
    fun launchCamera() {
        runCatching {
            // If the provider does not cover this directory, getUriForFile throws and runCatching
            // shows the camera error instead.
            val directory = File(context.filesDir, "native-evidence").apply { mkdirs() }
            val file = File(directory, "$prefix-${UUID.randomUUID()}.jpg")
            // Set before launching so the result callback knows which file to check.
            target = file.absolutePath
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            camera.launch(uri)
        }.onFailure { message = "Не удалось открыть камеру." }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera() else message = "Для обязательной фотографии нужно разрешить камеру."
    }
    Column {
        Text(title, color = Color(0xFFFFBB72))
        Button(
            {
                // With permission already granted the camera opens directly; otherwise the request
                // launcher opens it only on grant.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    launchCamera()
                } else permission.launch(Manifest.permission.CAMERA)
            },
            Modifier.fillMaxWidth().heightIn(min = 56.dp)
        ) { Text(if (path.isBlank()) emptyLabel else replaceLabel) }
        if (path.isNotBlank()) Text(savedNote, color = Color(0xFF3DDCB0))
        if (message.isNotBlank()) Note(message)
    }
}

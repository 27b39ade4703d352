package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// The labels of NativePhotoInput's button and dialogs.

/** The photo button: "Распознаём…" while a recognition runs (as NativePhotoInputBusyLabel). */
@Composable
internal fun RowScope.ButtonText(busy: Boolean) = Text(if (busy) "Распознаём…" else "Распознать по фото")

@Composable
internal fun RowScope.CameraButtonText() = Text("Камера")

@Composable
internal fun RowScope.GalleryButtonText() = Text("Галерея")

@Composable
internal fun PhotoSourceTitle() = Text("Фото автомобиля")

@Composable
internal fun PhotoSourceText() = Text("Сделайте снимок или выберите фото из галереи.")

/** The apply button of the recognized draft (as NativePhotoInputApplyLabel). */
@Composable
internal fun RowScope.ConfirmButtonText(busy: Boolean) = Text(if (busy) "Уточняем марку…" else "Применить")

@Composable
internal fun RowScope.CancelButtonText() = Text("Отмена")

@Composable
internal fun DraftDialogTitle() = Text("Распознанные данные")

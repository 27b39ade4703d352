// Stand-in for com.google.mlkit.vision.text.latin.TextRecognizerOptions (ML Kit), which no reachable
// registry serves. Only DEFAULT_OPTIONS: the Latin-script recognizer, which the stand-in serves with
// Tesseract's English model.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}

// Stand-in for com.google.mlkit.vision.text.TextRecognition (ML Kit), which no reachable registry serves.
// Only getClient; see TextRecognizer for what recognizes the text.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

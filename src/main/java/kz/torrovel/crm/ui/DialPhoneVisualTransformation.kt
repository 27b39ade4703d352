/*
 * Shows a phone field's digits with separators while the stored text stays digits only. The
 * OffsetMapping lets the cursor move between the two forms.
 */
package kz.torrovel.crm.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Formats digits as "(XXX) XXX-XX-XX" for code "7", otherwise in groups of three.
private class DialPhoneVisualTransformation(private val code: String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val input = text.text.filter { it.isDigit() }
        val output = StringBuilder()
        // offsets[k] is the position in the formatted text just after the k-th digit, and index 0
        // stays 0.
        val offsets = IntArray(input.length + 1)
        offsets[0] = 0

        input.forEachIndexed { position, digit ->
            val group = position + 1
            if (code == "7") {
                // For code "7", the digits 7011234567 render as "(701) 123-45-67".
                when (position) {
                    0 -> output.append('(')
                    3 -> output.append(") ")
                    6, 8 -> output.append('-')
                }
            } else if (position > 0 && position % 3 == 0) {
                output.append(' ')
            }
            output.append(digit)
            // With code "7", the first digit gives "(7", so offsets[1] is 2.
            offsets[group] = output.length
        }

        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                offsets[offset.coerceIn(0, input.length)]

            // Counts the digits before the formatted position, so a cursor placed on a separator
            // maps to the digit after it.
            override fun transformedToOriginal(offset: Int): Int {
                val end = offset.coerceIn(0, output.length)
                var count = 0
                for (i in 0 until end) {
                    if (output[i].isDigit()) count++
                }
                return count.coerceIn(0, input.length)
            }
        }
        return TransformedText(AnnotatedString(output.toString()), mapping)
    }
}

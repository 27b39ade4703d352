// Stand-in for com.google.mlkit.vision.text.Text (ML Kit), which no reachable registry serves. Only the
// members the app reads: blocks, their lines, the lines' elements (words), and the text of each.
package com.google.mlkit.vision.text

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val lines: List<Line>)
    class Line(val text: String, val elements: List<Element>)
    class Element(val text: String)
}

// Replacement for ML Kit (com.google.mlkit), served only from Google's own repository: Chinese and
// Latin script, read here by Debian's tesseract with its chi_sim and eng data.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val languages: String) {
    class Builder {
        fun build() = ChineseTextRecognizerOptions("chi_sim+eng")
    }
}

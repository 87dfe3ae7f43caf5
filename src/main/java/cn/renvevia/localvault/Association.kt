package cn.renvevia.localvault

import android.widget.EditText

/** Joins an entry field that the form has no standard input for to the input showing it. */
data class Association(val key: String, val input: EditText)

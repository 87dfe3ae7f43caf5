package cn.renvevia.localvault

/** The role of a detected autofill field. */
enum class LoginRole { USER, PASSWORD, EXCLUDE, OTHER }

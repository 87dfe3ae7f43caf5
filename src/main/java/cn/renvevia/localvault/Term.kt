package cn.renvevia.localvault

/** The licence term in force: the first month's trial, its grace days, a paid year, or none. */
enum class Term { TRIAL, GRACE, PAID, EXPIRED }

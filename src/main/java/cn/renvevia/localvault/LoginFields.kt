/*
 * Autofill ids of a login's user and password fields; either may be null.
 */
package cn.renvevia.localvault

import android.view.autofill.AutofillId

data class LoginFields(val user: AutofillId?, val password: AutofillId?)

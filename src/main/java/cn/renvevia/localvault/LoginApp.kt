/*
 * Identifies an app for autofill by its package and signing-certificate digests, and stores that
 * identity as a tag on a KeePass entry.
 */
package cn.renvevia.localvault

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import app.keemobile.kotpass.models.Entry
import java.security.MessageDigest

/**
 * An autofill binding identity: the package name plus the sorted SHA-256
 * digests of all its signing certificates.
 */
data class LoginApp(val pkg: String, val signature: String) {
    /**
     * Tag format: prefix, package, a bar, then the dot-joined digests.
     */
    val tag get() = "$bindingPrefix$pkg|$signature"
}

private const val bindingPrefix = "cn.renvevia.localvault.autofill.v1|"

/**
 * Gives the package of the first binding tag; the signature part is dropped.
 */
fun Entry.loginPackage(): String? = tags
    .firstOrNull { it.startsWith(bindingPrefix) }
    ?.removePrefix(bindingPrefix)
    ?.substringBefore('|')

/**
 * Replaces every binding tag with the new one, or removes them all when app is null.
 */
fun Entry.bindLogin(app: LoginApp?) = copy(
    tags = tags.filterNot { it.startsWith(bindingPrefix) } + listOfNotNull(app?.tag),
)

fun Context.loginApp(pkg: String): LoginApp? {
    // Asking for this app's own package yields no identity.
    if (pkg == packageName) return null
    return try {
        val signers = packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners.orEmpty()
        if (signers.isEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256")
        LoginApp(
            pkg,
            signers.map { Base64.encodeToString(digest.digest(it.toByteArray()), Base64.NO_WRAP) }
                .sorted()
                .joinToString("."),
        )
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }
}

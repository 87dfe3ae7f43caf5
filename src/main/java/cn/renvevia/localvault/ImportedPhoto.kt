package cn.renvevia.localvault

import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.models.Entry

/**
 * Keeps a KeePass database and one entry together as a value.
 */
data class ImportedPhoto(val vault: KeePassDatabase, val entry: Entry)

/*
 * Gives the no-backup files directory as the data directory, because supportsNoBackup always
 * returns true.
 */
package app.storage

import android.content.Context

import java.io.File

object StorageDirs {

    @JvmStatic
    fun getDataDirectory(context: Context): File {
        return if (supportsNoBackup()) {
            context.noBackupFilesDir
        } else {
            context.filesDir
        }
    }

    @JvmStatic
    fun supportsNoBackup(): Boolean {
        return true
    }
}

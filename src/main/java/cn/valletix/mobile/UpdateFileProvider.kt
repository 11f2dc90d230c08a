/*
 * Hands a downloaded update to the system installer: AppUpdater passes
 * content://<package>.updates/apk/<file>, and this provider serves that file from the cache's
 * updates/ folder, read-only. Only /apk/<plain file name> is served. The manifest keeps it
 * unexported with grantUriPermissions, so only the installer holding the grant can read it.
 */
package cn.valletix.mobile

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class UpdateFileProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    // The file for /apk/<name>, or null for any other path.
    private fun fileFor(uri: Uri): File? {
        val segments = uri.pathSegments
        if (segments.size != 2 || segments[0] != "apk") return null
        val name = segments[1]
        if (name.isEmpty() || name == "." || name == ".." || name.contains('/') || name.contains('\\')) return null
        return File(File(context!!.cacheDir, "updates"), name)
    }

    override fun getType(uri: Uri): String? =
        if (fileFor(uri) != null) "application/vnd.android.package-archive" else null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileFor(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    // What an installer asks: the display name and the size.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val file = fileFor(uri)?.takeIf { it.isFile } ?: return null
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            addRow(columns.map {
                when (it) {
                    OpenableColumns.DISPLAY_NAME -> file.name
                    OpenableColumns.SIZE -> file.length()
                    else -> null
                }
            })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("read-only")
}

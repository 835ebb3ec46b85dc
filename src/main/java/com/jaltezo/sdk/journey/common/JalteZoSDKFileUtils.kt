/*
 * Helpers for files that share no state. They save a bitmap as a PNG in app storage, write bytes
 * to a temp file, rename extensions, and report sizes in megabytes. getRawBytesSize measures bytes
 * by writing them through createTempFile and reading the file length.
 */
package com.jaltezo.sdk.journey.common

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

internal object JalteZoSDKFileUtils {

    fun saveBitmap(context: Context, bmp: Bitmap): File? {
        try {
            // Uses the parent of filesDir, so images sits beside files in the app's data
            // directory.
            val rootPath = "${context.filesDir.parentFile?.absolutePath}/images"
            val path = File(rootPath)
            if (!path.exists()) {
                path.mkdirs()
            }

            // Named after the current epoch milliseconds.
            val file = File(path, "${Date().time}.png")
            file.createNewFile()

            FileOutputStream(file).use { fOut ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut)
                fOut.flush()
            }

            return file
        } catch (ex: Exception) {
            // Any failure is logged and reported as a null return.
            Log.d("ERROR", ex.toString())
        }
        return null
    }

    @Throws(IOException::class)
    fun createTempFile(bytes: ByteArray): File {
        // Write errors are printed and thrown on, so no partial file is measured.
        val tempFile = File.createTempFile("iw_${System.currentTimeMillis()}_", null)

        try {
            FileOutputStream(tempFile).use { fos -> fos.write(bytes) }
        } catch (ex: Exception) {
            ex.printStackTrace()
            throw ex
        }

        return tempFile
    }

    fun changeExtension(file: File, extension: String): File {
        val fileName = file.name
        // Cuts at the last dot, e.g. "a.b.c" with extension "png" becomes "a.b.png"; a name with
        // no dot keeps its whole name.
        val name = if (fileName.contains(".")) fileName.substring(0, fileName.lastIndexOf('.')) else fileName

        val newFile = File(file.parentFile, "$name.$extension")
        // The returned File points at the new name whether or not renameTo succeeded.
        file.renameTo(newFile)

        return newFile
    }

    @Throws(IOException::class)
    fun getRawBytesSize(bytes: ByteArray): Double {
        // Divides twice by 1024, e.g. 2,097,152 bytes gives 2.0.
        return (createTempFile(bytes).length() / 1024.0 / 1024.0)
    }

    fun getFileSize(uri: Uri, contentResolver: ContentResolver): Float {
        val cursor = contentResolver.query(uri, null, null, null, null)
        if (cursor != null) {
            val sizeIndex: Int = cursor.getColumnIndex(OpenableColumns.SIZE)
            cursor.moveToFirst()
            val size = cursor.getLong(sizeIndex);
            cursor.close()
            // Same units as getRawBytesSize, e.g. a size of 1,572,864 gives 1.5.
            return size.toFloat() / 1024.0F / 1024.0F
        }
        // When the resolver returns no cursor, the size is reported as zero.
        return 0F
    }

}

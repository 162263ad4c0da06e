/*
 * Measures and clears the app's internal and external cache directories. The external one counts
 * only while external storage is mounted. Sizes are summed recursively and formatted for display,
 * and deletion walks each tree depth-first.
 */
package com.callezo.library.utils

import android.content.Context
import android.os.Environment
import android.text.format.Formatter

import java.io.File

object CacheUtils {

    @Throws(Exception::class)
    fun getTotalCacheSize(ctx: Context): String {
        var cacheSize = getFolderSize(ctx.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            cacheSize += getFolderSize(ctx.externalCacheDir)
        }
        return Formatter.formatFileSize(ctx, cacheSize)
    }

    /**
     * 清理所有缓存
     */
    fun clearAllCache(context: Context) {
        deleteDir(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteDir(context.externalCacheDir)
        }
    }

    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            if (children != null) {
                for (i in children.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) {
                        return false
                    }
                }
            }
        }
        // A file, or a directory once its children are gone, is deleted here, and a null dir
        // counts as success. The first child that fails to delete stops the walk and returns
        // false.
        return dir?.delete() ?: true
    }

    @Throws(Exception::class)
    private fun getFolderSize(file: File?): Long {
        var size: Long = 0
        try {
            // A null file throws here, is caught below and gives 0. When listFiles returns null
            // because the path is not a directory, the result is also 0.
            val fileList = file!!.listFiles()
            if (fileList != null) {
                for (i in fileList.indices) {
                    if (fileList[i].isDirectory) {
                        size = size + getFolderSize(fileList[i])

                    } else {
                        size = size + fileList[i].length()

                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()

        }

        return size
    }
}

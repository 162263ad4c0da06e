/*
 * Writes bitmaps to files and shrinks bitmaps. bmToFile encodes the bitmap as PNG in memory, then
 * streams it to the file through isToFile. imageScaleCompress first reads only the image
 * dimensions, then decodes with a sample size aimed near 512 px in RGB_565. The result goes to
 * imageSizeCompress, which re-encodes it as JPEG at falling quality until it is under 200 KB and
 * decodes it back.
 */
package com.callezo.library.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object ImageUtils {

    @Throws(IOException::class)
    fun bmToFile(bm: Bitmap, file: File) {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val bais = ByteArrayInputStream(baos.toByteArray())
        isToFile(bais, file)
    }

    /**
     * Copies in 8 KB chunks. Both streams are closed whether the copy succeeds or not, and an
     * IOException reaches the caller, so a file that was not fully written is not taken as saved.
     */
    @Throws(IOException::class)
    fun isToFile(ins: InputStream, file: File) {
        var os: FileOutputStream? = null
        try {
            os = FileOutputStream(file)
            val bytes = ByteArray(8192)
            var len: Int
            do {
                len = ins.read(bytes, 0, bytes.size)
                if (len != -1) {
                    os.write(bytes, 0, len)
                }
            } while (len != -1)
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        } finally {
            os?.close()
            ins.close()
        }
    }

    /**
     * 压缩至200K以内
     */
    private fun imageSizeCompress(image: Bitmap): Bitmap {
        val baos = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        var quality = 90
        // Size is checked in whole KB, so 200.9 KB passes. Example: a 500 KB first encode is
        // retried at quality 90, then 80, and so on. Each pass re-encodes the original bitmap, not
        // the previous output.
        while (baos.toByteArray().size / 1024 > 200) {
            baos.reset()
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            quality -= 10
        }
        val isBm = ByteArrayInputStream(baos.toByteArray())
        return BitmapFactory.decodeStream(isBm, null, null)!!
    }

    /**
     * 按输出图片为512px以下缩放系数
     */
    fun imageScaleCompress(image: Bitmap): Bitmap {
        val baos = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        // Output over 1024 KB at quality 100 is re-encoded once at 80. The bytes decoded below
        // come from whichever encode is kept.
        if (baos.toByteArray().size / 1024 > 1024) {
            baos.reset()
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        }

        val isBm = ByteArrayInputStream(baos.toByteArray())
        // options只解析出outWidth,outHeight
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // This bounds pass reads a separate stream, so isBm is still unread for the real decode.
        BitmapFactory.decodeStream(ByteArrayInputStream(baos.toByteArray()), null, options)
        options.inJustDecodeBounds = false

        // 缩放系数
        val w = options.outWidth
        val h = options.outHeight
        val hh = 512f
        val ww = 512f

        var be = 1
        // Example: 2000x1500 gives be = 3, since 2000/512 = 3.9 is truncated. A square image is
        // scaled by its width, e.g. 1100x1100 gives be = 2.
        if (w >= h && w > ww) {
            be = (options.outWidth / ww).toInt()
        } else if (w < h && h > hh) {
            be = (options.outHeight / hh).toInt()
        }
        // The decoder treats inSampleSize as a power-of-two hint, so be = 3 may decode as if it
        // were 2.
        options.inSampleSize = if (be > 0) be else 1
        options.inPreferredConfig = Bitmap.Config.RGB_565

        return imageSizeCompress(BitmapFactory.decodeStream(isBm, null, options)!!)
    }
}

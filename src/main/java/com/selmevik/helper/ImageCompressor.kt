package com.selmevik.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Compresses a picked image off the main thread: the file is decoded, scaled down when its longer
 * side exceeds MAX_SIDE, and written as a JPEG to the cache directory. The listener gets the new
 * path on the main thread; if the image cannot be decoded or written, it gets the original path.
 */
class ImageCompressor(context: Context) : AsyncTask<String, Void, String?>() {

    interface CompressionListener {
        fun onCompressed(compressionImagePath: String)
    }

    // Only the cache directory is kept, so a running task holds no reference to the screen.
    private val cacheDir: File = context.cacheDir
    private var compressionListener: CompressionListener? = null

    companion object {
        private const val MAX_SIDE = 1280
        private const val JPEG_QUALITY = 80
    }

    fun setCompressionListener(listener: CompressionListener) {
        compressionListener = listener
    }

    override fun doInBackground(vararg params: String?): String? {
        val path = params.getOrNull(0) ?: return null

        // Bounds first, so a large photo is decoded at a reduced sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return path

        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: return path

        val longerSide = maxOf(decoded.width, decoded.height)
        val bitmap = if (longerSide > MAX_SIDE) {
            val scale = MAX_SIDE.toFloat() / longerSide
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else {
            decoded
        }

        val output = File(cacheDir, "compressed_${System.currentTimeMillis()}.jpg")
        return try {
            FileOutputStream(output).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            output.absolutePath
        } catch (e: IOException) {
            path
        }
    }

    override fun onPostExecute(result: String?) {
        // Without a path to report (none was given), the listener is not called.
        result?.let { compressionListener?.onCompressed(it) }
    }
}

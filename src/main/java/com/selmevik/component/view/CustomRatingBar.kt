/*
 * Rebuilds a rating bar's progress drawable once, at construction, so that each star image is
 * tiled across the bar instead of being stretched. convertRatingDrawable walks wrappers and layers
 * recursively. It turns each bitmap into a rounded ShapeDrawable with a repeating shader, and
 * clips the progress layers so they fill from the left. It also keeps the first bitmap it meets in
 * starBitmap, and onMeasure then sizes the width as that bitmap's width times numStars.
 */
package com.selmevik.component.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.graphics.drawable.shapes.Shape
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatRatingBar

import androidx.appcompat.R

import androidx.appcompat.graphics.drawable.DrawableWrapper

class CustomRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = R.attr.ratingBarStyle) : AppCompatRatingBar(context, attrs, defStyle) {
    /**
     * Declared above init on purpose: Kotlin runs property initializers and init blocks in source
     * order, so if this line came after init, its null would overwrite the bitmap that init
     * stores.
     */
    private var starBitmap: Bitmap? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        synchronized(this) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // Width fits numStars copies of the star bitmap
            if(starBitmap!=null){
                // For example, a 48 px star with numStars 5 asks for 240 px, and
                // resolveSizeAndState then fits this to the width spec; the height that super
                // measured is kept.
                setMeasuredDimension(resolveSizeAndState(starBitmap!!.width * numStars, widthMeasureSpec, 0), measuredHeight)
            }
        }
    }
    /**
     * Draws any drawable into a new ARGB bitmap at its intrinsic height, with the width two pixels
     * wider than intrinsic. The drawable must report a positive intrinsic size, because
     * createBitmap rejects zero or negative dimensions.
     */
    private fun toBitmapDrawable(drawable: Drawable): BitmapDrawable {
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth + 2, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        return BitmapDrawable(resources, bitmap)
    }

    /**
     * Tiles bitmaps from [BitmapDrawable]s.
     */
    private fun convertRatingDrawable(drawable: Drawable, clip: Boolean): Drawable? {
        // For a DrawableWrapper, the wrapped drawable is converted and set back, and the same
        // wrapper is returned; a null wrapped drawable leaves it untouched.
        if (drawable is DrawableWrapper) {
            val inner = drawable.wrappedDrawable
            if (inner != null) {
                drawable.setWrappedDrawable(
                    convertRatingDrawable(
                        inner,
                        clip
                    )
                )
            }
            return drawable
        } else if (drawable is LayerDrawable) {
            val numberOfLayers = drawable.numberOfLayers
            val drawables = arrayOfNulls<Drawable>(numberOfLayers)
            for (i in 0 until numberOfLayers) {
                val id = drawable.getId(i)
                // Only the progress and secondaryProgress layers are clipped, so the background
                // layer always shows the full row of stars, while the filled layers reveal a part
                // of it.
                drawables[i] = convertRatingDrawable(
                    drawable.getDrawable(i),
                    id == android.R.id.progress || id == android.R.id.secondaryProgress
                )
            }
            val layerDrawable = LayerDrawable(drawables)
            for (i in 0 until numberOfLayers) {
                // The original ids are copied over so the progress bar can still find its progress
                // layers by id in the rebuilt LayerDrawable.
                layerDrawable.setId(i, drawable.getId(i))
            }
            return layerDrawable
        } else if (drawable is BitmapDrawable) {
            val tileBitmap = drawable.bitmap
            // Only the first bitmap reached in recursion order is kept, and that is the one
            // onMeasure uses as the star width.
            if (starBitmap == null) {
                starBitmap = tileBitmap
            }
            val shapeDrawable = ShapeDrawable(drawableShape)
            // REPEAT along x tiles the star across the whole width, and CLAMP along y extends the
            // bitmap's edge rows if the bounds are taller than the star.
            val bitmapShader = BitmapShader(
                tileBitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.CLAMP
            )
            shapeDrawable.paint.shader = bitmapShader
            // The original color filter is carried over so any tint on the bitmap still applies to
            // the tiled version.
            shapeDrawable.paint.colorFilter = drawable.paint.colorFilter
            // The ClipDrawable shows only a share of its width, from the left, in proportion to
            // its level, which the rating bar sets from the current rating.
            return if (clip) ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL) else shapeDrawable
        }
        // Any other drawable type is first rasterized to a bitmap, and the recursion then handles
        // it in the BitmapDrawable branch.
        return convertRatingDrawable(toBitmapDrawable(drawable), clip)
    }

    private val drawableShape: Shape
        get() {
            val roundedCorners = 5f
            /* the outer roundRect radius (top left, top right, bottom right, bottom left)*/
            val outerR =
                floatArrayOf(roundedCorners, roundedCorners, roundedCorners, roundedCorners, roundedCorners, roundedCorners, roundedCorners, roundedCorners)
            return RoundRectShape(outerR, null, null)
        }

    init {
        // The cast throws unless the style's progress drawable converts to a LayerDrawable,
        // because a wrapper or a bitmap would come back as some other type.
        progressDrawable =
            convertRatingDrawable(getProgressDrawable(), false) as LayerDrawable
    }

}

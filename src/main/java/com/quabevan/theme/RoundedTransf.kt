/*
 * A Picasso transformation that repaints the source through a clamped bitmap shader into a new
 * ARGB_8888 bitmap of the same size, so pixels outside the inset rectangle stay transparent. key()
 * names both values, so Picasso caches each radius and margin pair apart.
 */
package com.quabevan.theme

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

// Draws the image with rounded corners of that radius, inset by the margin
class RoundedTransf(private val radius: Int, private val margin: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val rect = RectF(margin.toFloat(), margin.toFloat(), (source.width - margin).toFloat(), (source.height - margin).toFloat())
        Canvas(output).drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        // Picasso expects a transformation that returns a new bitmap to recycle the source itself.
        source.recycle()
        return output
    }

    override fun key(): String = "rounded(radius=$radius, margin=$margin)"
}

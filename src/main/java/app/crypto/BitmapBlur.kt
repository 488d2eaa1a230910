/*
 * Blurs a bitmap with RenderScript's intrinsic blur, reading from one allocation backed by the
 * input and writing into another backed by the bitmap returned by createBitmap.
 */
package app.crypto

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

object BitmapBlur {
    fun blur(context: Context?, inputBitmap: Bitmap?, radius: Float): Bitmap {
        // A radius of zero or below skips RenderScript entirely and returns the input bitmap
        // object itself.
        if (radius <= 0) return inputBitmap!!
        val outputBitmap = Bitmap.createBitmap(inputBitmap!!)
        val renderScript = RenderScript.create(context)
        val blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        val inAlloc = Allocation.createFromBitmap(renderScript, inputBitmap)
        val outAlloc = Allocation.createFromBitmap(renderScript, outputBitmap)
        blur.setRadius(radius) // 0.0f ~ 25.0f
        blur.setInput(inAlloc)
        blur.forEach(outAlloc)
        // The blurred pixels stay in the allocation until copied back here.
        outAlloc.copyTo(outputBitmap)
        renderScript.destroy() // frees the script and allocations made in it too
        return outputBitmap
    }
}

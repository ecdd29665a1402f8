/*
 * Tests how the icon answered by getSingleApp is drawn. render installs com.notes as a launcher
 * app with the given icon, decodes the Base64 PNG back into a Bitmap, and returns it with the
 * isMonochrome flag. A bitmap drawable keeps its size and pixels, and other plain drawables give
 * no image. An adaptive icon is drawn whole when useOldIcons is set; otherwise it is drawn from
 * its layers, or from its monochrome layer, which is flagged and cropped to the glyph.
 */
package `in`.mivoro.moyemoyelauncher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** How AppManager renders an app's icon for `getSingleApp`. */
@RunWith(RobolectricTestRunner::class)
class IconTest {
    private val dart = Dart()

    /** Installs a launcher app with [icon], and answers its icon as rendered, and its flag. */
    private fun render(icon: Drawable, useOldIcons: Boolean = false): Pair<Bitmap?, Any?> {
        dart.install("com.notes", "Notes", Intent.CATEGORY_LAUNCHER)
        shadowOf(dart.activity.packageManager).setUnbadgedApplicationIcon("com.notes", icon)
        val app = dart.call("getSingleApp", "packageName" to "com.notes", "useOldIcons" to useOldIcons) as Map<*, *>
        val png = Base64.getDecoder().decode(app["icon"] as String)
        // decodeByteArray gives null when the icon bytes form no image, which is what the
        // ColorDrawable case expects.
        return BitmapFactory.decodeByteArray(png, 0, png.size) to app["isMonochrome"]
    }

    private fun square(size: Int, color: Int) = ShapeDrawable().apply {
        intrinsicWidth = size
        intrinsicHeight = size
        paint.color = color
    }

    @Test
    fun bitmapIconIsKeptAndOtherDrawablesGiveNoIcon() {
        val bitmap = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val (icon, monochrome) = render(BitmapDrawable(dart.activity.resources, bitmap))
        assertEquals(listOf(5, 3, Color.RED, false), listOf(icon!!.width, icon.height, icon.getPixel(0, 0), monochrome))

        assertEquals(null to false, render(ColorDrawable(Color.RED)))
    }

    @Test
    fun adaptiveIconIsDrawnWholeForOldIconsAndFromItsLayersOtherwise() {
        val adaptive = AdaptiveIconDrawable(square(108, Color.BLUE), square(108, Color.TRANSPARENT))

        val (whole, _) = render(adaptive, useOldIcons = true)
        assertEquals(adaptive.intrinsicWidth, whole!!.width)
        // The corner lies outside the adaptive icon's mask, so it stays transparent.
        assertEquals(Color.TRANSPARENT, whole.getPixel(0, 0))

        val (layers, monochrome) = render(adaptive)
        // Drawn from the layers, the background is not masked, so the bitmap is 108 wide and blue
        // at the corner.
        assertEquals(listOf(108, Color.BLUE, false), listOf(layers!!.width, layers.getPixel(0, 0), monochrome))
    }

    @Test
    fun monochromeLayerIsUsedFlaggedAndCropped() {
        // An inset of 30 on each side makes 48 + 60 = 108, the layer size; the 48 by 48 white
        // glyph sits from 30 to 78 and is all that survives the crop.
        val glyph = InsetDrawable(square(48, Color.WHITE), 30)
        val adaptive = AdaptiveIconDrawable(square(108, Color.BLUE), square(108, Color.RED), glyph)

        val (icon, monochrome) = render(adaptive)

        assertEquals(listOf(48, 48, Color.WHITE, true), listOf(icon!!.width, icon.height, icon.getPixel(0, 0), monochrome))
    }
}

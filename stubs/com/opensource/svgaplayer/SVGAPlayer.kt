/*
 * Stand-in for the SVGA player (a renderer, not rebuilt here). SVGAImageView plays its
 * SVGADrawable frame by frame at the file's fps; the drawable draws one solid circle in the
 * file's colour that grows with the frame.
 */
package com.opensource.svgaplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

class SVGAVideoEntity(val fps: Int, val frames: Int, val color: Int)

/** The caller's dynamic content; the stand-in draws none. */
class SVGADynamicEntity

interface SVGACallback {
    fun onFinished()
    fun onRepeat()
    fun onStep(frame: Int, progress: Double)
}

/**
 * Ignores dynamicItem when drawing, whereas the SVGA player's drawable draws the dynamic images
 * and text it holds.
 */
class SVGADrawable(val videoItem: SVGAVideoEntity, val dynamicItem: SVGADynamicEntity) : Drawable() {
    var currentFrame = 0
    private val paint = Paint().apply { color = videoItem.color }

    override fun draw(canvas: Canvas) {
        val r = minOf(bounds.width(), bounds.height()) / 2f * (currentFrame + 1) / videoItem.frames
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), r, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT
}

open class SVGAImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ImageView(context, attrs) {
    var loops = 0
    var clearsAfterStop = true
    var callback: SVGACallback? = null
    var isAnimating = false
        private set
    /** Kept when the view is blanked, for the next startAnimation. */
    private var svgaDrawable: SVGADrawable? = null
    private var frame = 0
    private var loop = 0
    private val step = object : Runnable {
        override fun run() {
            val drawable = svgaDrawable ?: return
            val video = drawable.videoItem
            if (frame == video.frames) {
                // Unlike the SVGA player, where loops of 0 means repeating forever, this stops
                // after one pass when loops is 0 and calls onFinished.
                if (++loop >= loops) {
                    stopAnimation()
                    callback?.onFinished()
                    return
                }
                frame = 0
                callback?.onRepeat()
            }
            drawable.currentFrame = frame
            invalidate()
            callback?.onStep(frame, (frame + 1.0) / video.frames)
            frame++
            postDelayed(this, 1000L / video.fps)
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        svgaDrawable = drawable as? SVGADrawable
    }

    fun startAnimation() {
        stopAnimation()
        val drawable = svgaDrawable ?: return
        frame = 0
        loop = 0
        super.setImageDrawable(drawable)
        isAnimating = true
        post(step)
    }

    fun stopAnimation() {
        removeCallbacks(step)
        isAnimating = false
        if (clearsAfterStop) {
            super.setImageDrawable(null)
        }
    }
}

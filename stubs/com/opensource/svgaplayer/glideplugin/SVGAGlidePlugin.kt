/*
 * Stand-in for the SVGA player's Glide plugin: asSVGA() and a decoder from a placeholder .svga
 * file (text: fps, frame count, colour) to an SVGAVideoEntity.
 */
package com.opensource.svgaplayer.glideplugin

import android.content.Context
import android.graphics.Color
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.resource.SimpleResource
import com.bumptech.glide.module.GlideModule
import com.opensource.svgaplayer.SVGAVideoEntity
import java.io.InputStream

fun RequestManager.asSVGA(): RequestBuilder<SVGAVideoEntity> = `as`(SVGAVideoEntity::class.java)

class SVGAEntityDecoder : ResourceDecoder<InputStream, SVGAVideoEntity> {
    override fun handles(source: InputStream, options: Options) = true

    override fun decode(source: InputStream, width: Int, height: Int, options: Options): SimpleResource<SVGAVideoEntity> {
        // Reads three text tokens, fps, frame count and colour, instead of the binary SVGA format;
        // fewer tokens or bad values throw.
        val (fps, frames, color) = source.bufferedReader().readText().trim().split(Regex("\\s+"))
        return SimpleResource(SVGAVideoEntity(fps.toInt(), frames.toInt(), Color.parseColor(color)))
    }
}

class SVGAGlideModule : GlideModule {
    override fun applyOptions(context: Context, builder: GlideBuilder) {}

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(InputStream::class.java, SVGAVideoEntity::class.java, SVGAEntityDecoder())
    }
}

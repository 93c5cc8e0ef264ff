/*
 * Stand-in for the CDN: a Glide loader that serves https://HOST/PATH from the file
 * stubs/HOST/PATH in place of the network (the project folder is the working directory).
 */
package example.assetscdn

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Priority
import com.bumptech.glide.Registry
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.GlideModule
import java.io.File
import java.io.IOException
import java.io.InputStream

class AssetsCdnGlideModule : GlideModule, ModelLoaderFactory<GlideUrl, InputStream>, ModelLoader<GlideUrl, InputStream> {
    override fun applyOptions(context: Context, builder: GlideBuilder) {}

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Replacing the GlideUrl loader sends every URL load to local files under stubs, never the
        // network.
        registry.replace(GlideUrl::class.java, InputStream::class.java, this)
    }

    override fun build(multiFactory: MultiModelLoaderFactory) = this

    override fun teardown() {}

    override fun handles(model: GlideUrl) = true

    override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options) =
            ModelLoader.LoadData(model, object : DataFetcher<InputStream> {
                override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
                    try {
                        callback.onDataReady(File("stubs", model.toURL().run { host + path }).readBytes().inputStream())
                    } catch (e: IOException) {
                        callback.onLoadFailed(e)
                    }
                }

                override fun cleanup() {}

                // Cancel does nothing, unlike Glide's network fetcher, so a started read always
                // runs to its end.
                override fun cancel() {}

                override fun getDataClass() = InputStream::class.java

                override fun getDataSource() = DataSource.LOCAL
            })
}

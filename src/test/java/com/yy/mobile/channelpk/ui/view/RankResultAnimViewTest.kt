/*
 * Checks RankResultAnimView inside a Robolectric Activity: the upgrade, number and result
 * sequence, the files chosen for each pair of actions, the error for an unknown pair, stopping by
 * stopAnim or by detaching, and dropping of stale loads. JUnit builds a new instance per test, so
 * every test gets fresh views and adapter.
 */
package com.yy.mobile.channelpk.ui.view

import android.app.Activity
import android.os.Looper
import android.view.View
import com.bumptech.glide.Glide
import com.opensource.svgaplayer.SVGADrawable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Result actions: 0 win, 1 failed, 2 draw; upgrade actions: 0 up, 1 unchanged. */
@RunWith(RobolectricTestRunner::class)
class RankResultAnimViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = RankResultAnimView(activity)
    private val upgrade = view.mUpgradView!!
    private val result = view.mResultView!!
    private val num = view.mNumView!!
    private val adapter = ExampleAdapter(7)

    @After
    fun tearDown() = Glide.tearDown()

    private fun logs() = ShadowLog.getLogsForTag(RankResultAnimView.TAG).map { it.msg }

    @Test
    fun winWithUpgradeShowsNumberAtFrame12ThenPlaysResultThenHides() {
        activity.setContentView(view)
        view.startAnim(0, 0, adapter)
        val drawables = linkedSetOf<SVGADrawable>()
        runMainLooper {
            (upgrade.drawable as? SVGADrawable)?.also {
                drawables += it
                // The number must be hidden before upgrade frame 12 and shown from then on.
                assertEquals(if (it.currentFrame >= 12) 1f else 0f, num.alpha)
            }
            if (result.isAnimating) {
                drawables += result.drawable as SVGADrawable
                assertFalse(upgrade.isAnimating)
                assertEquals(1f, num.alpha)
                assertEquals("7", num.text)
            }
            // Finished when both drawables were seen and the result has stopped; the number must
            // then be hidden and blank.
            drawables.size == 2 && !result.isAnimating
        }
        assertEquals(adapter.entities, drawables.map { it.dynamicItem })
        assertEquals(0f, num.alpha)
        assertEquals("", num.text)
    }

    @Test
    fun picksTheFilesOfEachKnownPair() {
        activity.setContentView(view)
        // Win and draw load the same files; failure uses its own pair, and upgrade action 1 always
        // uses the no-upgrade file.
        for ((pair, files) in mapOf(0 to 0 to "succ_and_upgrade rank_succ", 0 to 1 to "no_upgrade rank_succ",
                2 to 0 to "succ_and_upgrade rank_succ", 2 to 1 to "no_upgrade rank_succ",
                1 to 0 to "failed_and_upgrade rank_failed", 1 to 1 to "no_upgrade rank_failed")) {
            view.startAnim(pair.first, pair.second, adapter)
            // Compares the last two log lines, reduced to file names: the upgrade file first, then
            // the result file.
            assertEquals(files, logs().takeLast(2).joinToString(" ") { it.substringAfterLast('/').removeSuffix(".svga") })
        }
    }

    @Test
    fun unknownPairLogsEmptyFileAndPlaysNothing() {
        activity.setContentView(view)
        view.startAnim(7, 0, adapter)
        runMainLooper(200)
        assertEquals("parserSvgaFile error : java.lang.Throwable: svga file isEmpty", logs().last())
        assertEquals(emptyList<Any>(), adapter.entities)
        assertNull(upgrade.drawable)
    }

    @Test
    fun stopAnimAndDetachStopBothAnimationsAndHideNumber() {
        activity.setContentView(view)
        // Each stop path runs in turn on the same view, so the second round also checks that the
        // view can restart after a stop.
        for (stop in listOf({ view.stopAnim() }, { activity.setContentView(View(activity)) })) {
            view.startAnim(0, 0, adapter)
            runMainLooper { num.alpha == 1f }
            stop()
            runMainLooper(100) { upgrade.isAnimating || result.isAnimating }
            assertFalse(upgrade.isAnimating || result.isAnimating)
            assertEquals(0f, num.alpha)
            assertEquals("", num.text)
        }
    }

    @Test
    fun detachDropsTheLoadAndStartWhileDetachedPlaysNothing() {
        activity.setContentView(view)
        view.startAnim(0, 0, adapter)
        activity.setContentView(View(activity))
        // Started while detached: neither the first load nor this one may play after reattaching.
        view.startAnim(0, 0, adapter)
        activity.setContentView(view)
        runMainLooper(200)
        assertEquals(emptyList<Any>(), adapter.entities)
        assertFalse(upgrade.isAnimating)
    }

    @Test
    fun secondStartDropsThePendingLoad() {
        activity.setContentView(view)
        view.startAnim(1, 0, adapter)
        // idle runs only tasks already due without advancing the clock, so the first load is still
        // pending when the second start comes.
        shadowOf(Looper.getMainLooper()).idle()
        view.startAnim(0, 0, adapter)
        runMainLooper { result.isAnimating }
        // Two entities: one upgrade and one result, both from the second start.
        assertEquals(2, adapter.entities.size)
    }
}

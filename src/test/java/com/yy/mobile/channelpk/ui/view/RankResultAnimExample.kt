/*
 * Plays one rank result in a Robolectric Activity and prints each change of phase, from upgrade
 * playing to number shown to result playing. The result action, upgrade action and number come
 * from system properties. runMainLooper steps the clock until the result has played and stopped or
 * the view logs an error.
 */
package com.yy.mobile.channelpk.ui.view

import android.app.Activity
import android.os.Looper
import android.util.Log
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGADynamicEntity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The host's part: an Activity plays one rank result and the example prints what it sees.
 * mvn -q test -Dtest=RankResultAnimExample [-Drank.result=0] [-Drank.upgrade=0] [-Drank.num=3]
 */
@RunWith(RobolectricTestRunner::class)
class RankResultAnimExample {
    @Test
    fun play() {
        // Routes Log output, including the view's own messages, to standard output.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = RankResultAnimView(activity)
        activity.setContentView(view)
        val num = view.mNumView!!
        view.startAnim(Integer.getInteger("rank.result", RankResultAnimView.RESULT_ACTION_SUC),
                Integer.getInteger("rank.upgrade", RankResultAnimView.UPGRADE_ACTION_UP),
                ExampleAdapter(Integer.getInteger("rank.num", 3)))
        var seen = ""
        runMainLooper {
            val frame = (view.mUpgradView!!.drawable as? SVGADrawable)?.currentFrame
            // Result is tested first because the number stays at alpha 1 while the result plays; a
            // later branch would mislabel that phase.
            val now = when {
                view.mResultView!!.isAnimating -> "result animation playing"
                num.alpha == 1f -> "number '${num.text}' shown"
                view.mUpgradView!!.isAnimating -> "both files loaded, upgrade animation playing"
                else -> seen
            }
            if (now != seen) println(now + (frame?.let { " (upgrade frame $it)" } ?: ""))
            seen = now
            // Done once a result phase has been seen and ended, or when the view logs any error,
            // so a failed load ends early.
            seen.startsWith("result") && !view.mResultView!!.isAnimating
                    || ShadowLog.getLogsForTag(RankResultAnimView.TAG).any { it.type == Log.ERROR }
        }
        println("number alpha ${num.alpha}, text '${num.text}'")
    }
}

/**
 * Records every entity it is handed, in call order, so tests can compare them with the drawables.
 */
class ExampleAdapter(private val num: Int) : RankResultAnimAdapter {
    val entities = mutableListOf<SVGADynamicEntity>()

    override fun onShowNum() = num

    override fun onCreateUpgradeEntity(entity: SVGADynamicEntity) {
        entities += entity
    }

    override fun onCreatedResultEntity(entity: SVGADynamicEntity) {
        entities += entity
    }
}

/** Runs the main looper in 10 ms steps, giving Glide's threads time, until [until] holds. */
fun runMainLooper(steps: Int = 1000, until: () -> Boolean = { false }) {
    for (i in 1..steps) {
        if (until()) return
        // idleFor advances the fake clock and runs due main-thread tasks; the short real sleep
        // lets background loads finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}

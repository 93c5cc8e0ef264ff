/*
 * Plays a two-stage rank result animation: an upgrade clip, then a result clip, with a number view
 * made visible partway through the first. startAnim records a result code, an upgrade code and an
 * adapter. The two codes pick two remote SVGA assets, which Glide loads in parallel; RxJava zips
 * the loads so that neither clip plays until both are ready. The adapter fills each clip's dynamic
 * entity and supplies the number shown. SVGA callbacks chain the clips, and stopAnim resets both
 * players and the number view; detaching from the window also calls stopAnim and drops any pending
 * load.
 */
package com.yy.mobile.channelpk.ui.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.support.v4.view.ViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGADynamicEntity
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAVideoEntity
import com.opensource.svgaplayer.glideplugin.asSVGA
import com.yy.mobile.memoryrecycle.views.YYFrameLayout
import com.yy.mobile.plugin.pluginunionchannelpk.R
import com.yy.mobile.util.log.MLog
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

class RankResultAnimView @JvmOverloads constructor(context: Context?,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0)
    : YYFrameLayout(context, attrs, defStyleAttr) {

    companion object {
        const val TAG = "RankResultAnimView"

        private const val RANK_SUCC_ANIM_FILE = "https://assets-cdn.example/assets/ranksvga2/rank_succ.svga"
        private const val RANK_FAILED_ANIM_FILE = "https://assets-cdn.example/assets/ranksvga2/rank_failed.svga"
        private const val NO_UPGRADE_ANIM_FILE = "https://assets-cdn.example/assets/ranksvga2/no_upgrade.svga"
        private const val SUCC_AND_UPGRADE_ANIM_FILE = "https://assets-cdn.example/assets/ranksvga2/succ_and_upgrade.svga"
        private const val FAILED_AND_UPGRADE_ANIM_FILE = "https://assets-cdn.example/assets/ranksvga2/failed_and_upgrade.svga"

        /**
         * Result codes passed to startAnim. RESULT_ACTION_SUC is a getter returning 0 rather than
         * a const, but it compares the same way.
         */
        val RESULT_ACTION_SUC
            get() = 0
        const val RESULT_ACTION_FAILED = 1
        const val RESULT_ACTION_DOGFALL = 2

        /**
         * Upgrade codes. A value that is neither of these makes getUpgradeAnimFileName return an
         * empty name, so loading fails and nothing plays.
         */
        val UPGRADE_ACTION_UP
            get() = 0
        const val UPGRADE_ACTION_UNCHANGED = 1
    }

    /**
     * Tracks window attachment. startAnim only plays while this is true, and onAttachedToWindow
     * only sets the flag, so it does not start a stored animation.
     */
    private var mIsAttached = false

    /**
     * Every startAnim call overwrites these before the file-name getters read them.
     */
    private var mCurResultAction = RESULT_ACTION_FAILED
    private var mCurUpgradeAction = UPGRADE_ACTION_UP

    @JvmField
    var mUpgradView : SVGAImageView? = null
    @JvmField
    var mResultView: SVGAImageView? = null
    @JvmField
    var mNumView : RankNumView? = null

    /**
     * Supplies the number and fills both dynamic entities. When null, the clips play with empty
     * entities and the number is not set.
     */
    @JvmField
    var mAdapter : RankResultAnimAdapter? = null

    /**
     * Holds the zip subscription of the current run. It is cleared before a new run and on detach,
     * so a late load cannot install drawables.
     */
    private val mCompositeDisposable = CompositeDisposable()

    init {
        View.inflate(context, R.layout.layout_rank_result, this)
        init()
    }

    private fun init() {

        // Each clip plays once and clears its last frame after stopping, so a finished clip leaves
        // nothing on screen.
        mUpgradView = (findViewById<View>(R.id.upgrade_view) as SVGAImageView).also {
            it.loops = 1
            it.clearsAfterStop = true
        }
        mResultView = (findViewById<View>(R.id.result_view) as SVGAImageView).also {
            it.loops = 1
            it.clearsAfterStop = true
        }
        mNumView = findViewById<View>(R.id.num_view) as RankNumView

    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mIsAttached = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mIsAttached = false
        // Playback stops and a pending load is dropped on detach so callbacks don't run against a
        // view that is off-screen.
        stopAnim()
        mCompositeDisposable.clear()
    }

    fun startAnim(resultAction : Int, upgradeAction : Int, adapter: RankResultAnimAdapter?) {
        mCurResultAction = resultAction
        mCurUpgradeAction = upgradeAction
        mAdapter = adapter
        if (mIsAttached) {
            startAnimInner()
        }
    }

    /**
     * Returns the view to idle: both players stopped and the number hidden and cleared. It is also
     * the last callback of a run, so it executes when the result clip ends.
     */
    fun stopAnim() {
        mUpgradView?.stopAnimation()
        mResultView?.stopAnimation()
        mNumView?.also {
            it.alpha = 0f
            it.clearNum()
            ViewCompat.animate(this).cancel()
        }
    }

    private fun startAnimInner() {
        // The previous run is stopped and its pending load dropped first, so repeated calls
        // restart from the beginning instead of overlapping.
        stopAnim()
        mCompositeDisposable.clear()

        // Callback order: both files load, then the upgrade clip starts. At its step threshold the
        // number becomes visible. When the upgrade clip ends the result clip plays, and when that
        // ends everything resets.
        parserSvgaFile {
            startUpgradeAnim({
                mNumView?.alpha = 1f
            }, {
                startResultAnim {
                    stopAnim()
                }
            })
        }
        // The number is set at once but kept transparent. This runs before the asynchronous load
        // finishes, so the value is already in place when the upgrade clip reveals it.
        mNumView?.also {
            it.alpha = 0f
            mAdapter?.also {adapter ->
                it.setNum(adapter.onShowNum())
            }
        }
    }


    /**
     * Succeeds only once both assets arrive. If either load fails the zip errors, the error is
     * logged and onFinishRunnable never runs, so no clip plays.
     */
    private fun parserSvgaFile(onFinishRunnable: () -> Unit) {
        mCompositeDisposable.add(Maybe.zip(parserSvgaFile(getUpgradeAnimFileName()),
                parserSvgaFile(getResultAnimFileName()),
                BiFunction<SVGAVideoEntity, SVGAVideoEntity, Boolean> { upgradeVideoItem, resultVideoItem ->
                    val upgradeEntity = SVGADynamicEntity()
                    val resultEntity = SVGADynamicEntity()
                    // The adapter hooks run before the drawables are built, so each SVGADrawable
                    // is created with the adapter's entity content.
                    mAdapter?.also {
                        it.onCreateUpgradeEntity(upgradeEntity)
                        it.onCreatedResultEntity(resultEntity)
                    }
                    mUpgradView?.setImageDrawable(SVGADrawable(upgradeVideoItem, upgradeEntity))
                    mResultView?.setImageDrawable(SVGADrawable(resultVideoItem, resultEntity))
                    true
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onFinishRunnable()
                }, { error ->
                    MLog.error(TAG, "parserSvgaFile error : $error")
                }))
    }

    /**
     * The callback is replaced before each start, so only the current run's handlers fire.
     */
    fun startUpgradeAnim(onNumStartRunnable : () -> Unit, onFinishRunnable : () -> Unit) {
        mUpgradView?.also {
            it.stopAnimation()
            it.callback = object : SVGACallback {
                override fun onFinished() {
                    onFinishRunnable()
                }

                override fun onRepeat() {
                }

                override fun onStep(frame: Int, progress: Double) {
                    // 升级动画播放到一定进度时开始数字动画
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (frame == 12) {
                            onNumStartRunnable()
                        }
                    } else {
                        if (progress > 0.5) {
                            onNumStartRunnable()
                        }
                    }
                }
            }
            it.startAnimation()
        }
    }

    /**
     * Same pattern as startUpgradeAnim but with no step hook. Its callback is the final stage of
     * the chain.
     */
    fun startResultAnim(onFinishRunnable: () -> Unit) {
        mResultView?.also {
            it.stopAnimation()
            it.callback = object : SVGACallback {
                override fun onFinished() {
                    onFinishRunnable()
                }

                override fun onRepeat() {
                }

                override fun onStep(frame: Int, progress: Double) {
                }
            }
            it.startAnimation()
        }
    }

    /**
     * Picks the first clip from the code pair. Example: result FAILED (1) with upgrade UP (0)
     * gives FAILED_AND_UPGRADE_ANIM_FILE. Any unchanged upgrade gives NO_UPGRADE_ANIM_FILE
     * whatever the result, and dogfall picks the same files as success.
     */
    private fun getUpgradeAnimFileName() : String {
        return when {
            mCurResultAction == RESULT_ACTION_SUC && mCurUpgradeAction == UPGRADE_ACTION_UP -> SUCC_AND_UPGRADE_ANIM_FILE
            mCurResultAction == RESULT_ACTION_SUC && mCurUpgradeAction == UPGRADE_ACTION_UNCHANGED -> NO_UPGRADE_ANIM_FILE
            mCurResultAction == RESULT_ACTION_DOGFALL && mCurUpgradeAction == UPGRADE_ACTION_UP -> SUCC_AND_UPGRADE_ANIM_FILE
            mCurResultAction == RESULT_ACTION_DOGFALL && mCurUpgradeAction == UPGRADE_ACTION_UNCHANGED -> NO_UPGRADE_ANIM_FILE
            mCurResultAction == RESULT_ACTION_FAILED && mCurUpgradeAction == UPGRADE_ACTION_UP -> FAILED_AND_UPGRADE_ANIM_FILE
            mCurResultAction == RESULT_ACTION_FAILED && mCurUpgradeAction == UPGRADE_ACTION_UNCHANGED -> NO_UPGRADE_ANIM_FILE
            else -> ""
        }.also {
            MLog.info(TAG, "getUpgradeAnimFileName : $it")
        }
    }

    /**
     * Dogfall shares the success clip. A result code other than 0, 1 or 2 gives an empty name.
     */
    private fun getResultAnimFileName() : String {
        return when {
            mCurResultAction == RESULT_ACTION_SUC || mCurResultAction == RESULT_ACTION_DOGFALL -> RANK_SUCC_ANIM_FILE
            mCurResultAction == RESULT_ACTION_FAILED -> RANK_FAILED_ANIM_FILE
            else -> ""
        }.also {
            MLog.info(TAG, "getResultAnimFileName : $it")
        }
    }


    /**
     * Wraps one Glide load as a Maybe that emits the parsed entity or an error. A null context or
     * an empty name errors at once without starting a load.
     */
    private fun parserSvgaFile(svgaFile : String): Maybe<SVGAVideoEntity> {
        return Maybe.create<SVGAVideoEntity> { e ->
            if (context == null) {
                e.onError(Throwable("context == null"))
            } else if (svgaFile.isEmpty()) {
                e.onError(Throwable("svga file isEmpty"))
            } else {
                Glide.with(context).asSVGA()
                        .load(svgaFile)
                        .into(object : SimpleTarget<SVGAVideoEntity>() {
                            override fun onResourceReady(resource: SVGAVideoEntity, transition: Transition<in SVGAVideoEntity>?) {
                                e.onSuccess(resource)
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                e.onError(Throwable("svga load failed"))
                            }
                        })
            }
        }
    }

}

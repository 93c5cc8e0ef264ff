/*
 * Implemented by the caller: the view asks it for the number and passes it each animation's entity
 * to fill.
 */
package com.yy.mobile.channelpk.ui.view

import com.opensource.svgaplayer.SVGADynamicEntity

/**
 * The caller's hooks: the number to show, and the dynamic content of each animation.
 */
interface RankResultAnimAdapter {
    fun onShowNum(): Int

    fun onCreateUpgradeEntity(entity: SVGADynamicEntity)

    fun onCreatedResultEntity(entity: SVGADynamicEntity)
}

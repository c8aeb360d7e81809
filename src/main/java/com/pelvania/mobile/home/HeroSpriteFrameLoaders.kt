/*
 * Suspend helpers that turn hero idle actions and morph expressions into sprite frame preloads and
 * readiness waits. Each frame is addressed by a key of sprite resource, frame index and target
 * pixel size. Preloading warms a run of frames starting at index 0, and each wait checks a single
 * keyed frame and returns whether it became ready.
 */
package com.pelvania.mobile.home

import android.content.res.Resources

/**
 * Warms every frame of the morph, from 0 through frameCount minus 1, at the hero size.
 */
internal suspend fun preloadMorphFrames(
    resources: Resources,
    morph: PelvaniaHeroMorphExpression,
    heroExpressionSizePx: Int,
) {
    preloadHomeHeroSpriteFrames(
        resources = resources,
        resId = morph.spriteResId,
        startFrame = 0,
        frameCount = morph.frameCount,
        maxDimensionPx = heroExpressionSizePx,
    )
}

/**
 * The same key shape serves both actions and morphs, and only the resource id comes from the
 * caller's object.
 */
internal suspend fun awaitHeroFrameReady(
    resources: Resources,
    action: PelvaniaHeroIdleAction,
    elapsedFrame: Int,
    heroExpressionSizePx: Int,
): Boolean =
    awaitHomeHeroSpriteFrameReady(
        resources,
        HomeHeroSpriteFrameKey(
            resId = action.spriteResId,
            frameIndex = elapsedFrame,
            targetDimensionPx = heroExpressionSizePx,
        ),
    )

internal suspend fun awaitMorphFrameReady(
    resources: Resources,
    morph: PelvaniaHeroMorphExpression,
    elapsedFrame: Int,
    heroExpressionSizePx: Int,
): Boolean =
    awaitHomeHeroSpriteFrameReady(
        resources,
        HomeHeroSpriteFrameKey(
            resId = morph.spriteResId,
            frameIndex = elapsedFrame,
            targetDimensionPx = heroExpressionSizePx,
        ),
    )

/**
 * Preloads the whole morph sequence first and then waits only on frame 0, so the result tells
 * whether the first morph frame is ready.
 */
internal suspend fun preloadAndAwaitMorphFrame(
    resources: Resources,
    morph: PelvaniaHeroMorphExpression,
    heroExpressionSizePx: Int,
): Boolean {
    preloadHomeHeroSpriteFrames(
        resources = resources,
        resId = morph.spriteResId,
        startFrame = 0,
        frameCount = morph.frameCount,
        maxDimensionPx = heroExpressionSizePx,
    )
    return awaitHomeHeroSpriteFrameReady(
        resources,
        HomeHeroSpriteFrameKey(
            resId = morph.spriteResId,
            frameIndex = 0,
            targetDimensionPx = heroExpressionSizePx,
        ),
    )
}

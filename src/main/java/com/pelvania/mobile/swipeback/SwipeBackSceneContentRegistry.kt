/*
 * Keeps one content handle per (lane, scene key) pair, so repeated updates for a scene return the
 * same render lambda and revision. prune drops every pair not in the retained set.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.Composable

/**
 * 按 lane 与场景 key 缓存内容句柄，使同一场景的 render 入口和修订号保持稳定。
 */
internal class SwipeBackSceneContentRegistry {
    private val entries = mutableListOf<Entry>()
    private var nextRevision = 0L

    fun update(lane: SwipeBackSceneContentLane, sceneKey: Any?, content: (@Composable () -> Unit)?): SceneContentBinding? {
        // Null content returns null and leaves the entries untouched.
        val latestContent = content ?: return null
        val key = SwipeBackSceneContentRegistryKey(lane, sceneKey)
        // This is a linear search. A new pair gets the next revision, starting at 1, and update
        // never changes it afterwards.
        val entry = entries.firstOrNull { it.registryKey == key } ?: Entry(key, SwipeBackSceneContentHandle(), ++nextRevision).also(entries::add)
        // Assigning only a different lambda instance avoids a state write, and so avoids
        // recomposition when the same closure is passed again.
        if (entry.handle.latestContent !== latestContent) entry.handle.latestContent = latestContent
        return SceneContentBinding(entry.handle.render, entry.revision)
    }

    fun key(lane: SwipeBackSceneContentLane, sceneKey: Any?): SwipeBackSceneContentRegistryKey = SwipeBackSceneContentRegistryKey(lane, sceneKey)

    fun prune(retainedKeys: Set<SwipeBackSceneContentRegistryKey>) {
        // A pruned scene gets a new handle and a higher revision if it is later updated again.
        entries.removeAll { it.registryKey !in retainedKeys }
    }

    private data class Entry(val registryKey: SwipeBackSceneContentRegistryKey, val handle: SwipeBackSceneContentHandle, var revision: Long)
}

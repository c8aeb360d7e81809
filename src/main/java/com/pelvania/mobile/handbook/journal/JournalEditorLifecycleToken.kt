/*
 * Lets delayed editor work check that it still belongs to the current mount. The caller captures a
 * generation first, then passes it to isCurrent. That check fails once any attach or detach has
 * run since the capture, or when the surface is inactive.
 */
package com.pelvania.mobile.handbook.journal

internal class JournalEditorLifecycleToken {
    @Volatile
    private var generation = 0L

    @Volatile
    private var mounted = false

    fun attach(surfaceActive: Boolean) {
        // 每次挂载都推进代次，使此前捕获的代次失效。
        generation += 1
        mounted = surfaceActive
    }

    fun detach() {
        mounted = false
        generation += 1
    }

    /**
     * This overload ignores the generation, so it returns true again after a detach followed by a
     * new active attach.
     */
    fun isCurrent(surfaceActive: Boolean): Boolean = surfaceActive && mounted

    fun captureGeneration(): Long = generation

    fun isCurrent(surfaceActive: Boolean, generation: Long): Boolean =
        surfaceActive && mounted && this.generation == generation
}

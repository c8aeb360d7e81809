/*
 * Acts as a scene-key predicate that decides whether a hidden shell scene is kept, delegating to
 * shouldRetainMobileShellHiddenScene with the session account id and relationship scope key,
 * either of which may be null.
 */
package com.pelvania.mobile.app

internal class RetainHiddenSceneFilter(
    private val sessionAccountId: String?,
    private val relationshipScopeKey: MobileRelationshipScopeKey?,
) : (Any?) -> Boolean {
    override fun invoke(sceneKey: Any?): Boolean = shouldRetainMobileShellHiddenScene(
        sceneKey = sceneKey,
        currentAccountId = sessionAccountId,
        currentRelationshipScopeKey = relationshipScopeKey,
    )
}

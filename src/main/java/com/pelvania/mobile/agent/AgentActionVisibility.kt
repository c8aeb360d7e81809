package com.pelvania.mobile.agent

/**
 * 行动可见性：[ACTOR_PRIVATE] 仅本账号，[RELATIONSHIP_SHARED] 关系内共享。
 * wireValue 为对应的 snake_case 取值。
 */
enum class AgentActionVisibility(val wireValue: String) {
    /**
     * The action store persists the constant name, not wireValue, so renaming a constant breaks
     * stored actions.
     */
    ACTOR_PRIVATE("actor_private"),
    RELATIONSHIP_SHARED("relationship_shared"),
}

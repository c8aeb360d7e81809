/*
 * Models each hero input as a sealed set of immutable event records. Every variant carries an
 * event id, a session epoch and a receive timestamp, plus a source tag that the subclass fixes.
 * Because the hierarchy is sealed, a `when` over `HeroInput` can cover every variant without an
 * else branch.
 */
package com.pelvania.mobile.home.hero

sealed class HeroInput {
    abstract val eventId: Long
    abstract val sessionEpoch: Long
    abstract val receivedElapsedNanos: Long
    abstract val source: HeroInputSource

    data class PhysicalPress(
        override val eventId: Long,
        override val sessionEpoch: Long,
        override val receivedElapsedNanos: Long,
        val pressed: Boolean
    ) : HeroInput() {
        /**
         * Because `source` is declared in the class body, it is left out of the data class's
         * equals, hashCode, toString and copy, so two events with equal fields compare equal.
         */
        override val source: HeroInputSource = HeroInputSource.PhysicalPress
    }

    data class PhysicalTap(
        override val eventId: Long,
        override val sessionEpoch: Long,
        override val receivedElapsedNanos: Long,
        val downUptimeMillis: Long,
        val upUptimeMillis: Long
    ) : HeroInput() {
        override val source: HeroInputSource = HeroInputSource.PhysicalTap
    }

    data class SemanticClick(
        override val eventId: Long,
        override val sessionEpoch: Long,
        override val receivedElapsedNanos: Long
    ) : HeroInput() {
        override val source: HeroInputSource = HeroInputSource.Semantic
    }

    data class KeyboardClick(
        override val eventId: Long,
        override val sessionEpoch: Long,
        override val receivedElapsedNanos: Long
    ) : HeroInput() {
        override val source: HeroInputSource = HeroInputSource.Keyboard
    }

    data class SensorEgg(
        override val eventId: Long,
        override val sessionEpoch: Long,
        override val receivedElapsedNanos: Long,
        val behaviorId: BehaviorId
    ) : HeroInput() {
        /**
         * SensorEgg and DebugBehavior both carry a `behaviorId` and differ only in their `source`
         * and type.
         */
        override val source: HeroInputSource = HeroInputSource.Sensor
    }

    data class DebugExpression(
        override val eventId: Long,
        override val sessionEpoch: Long,
        override val receivedElapsedNanos: Long,
        val expressionMode: HeroEyeMode
    ) : HeroInput() {
        override val source: HeroInputSource = HeroInputSource.Debug
    }

    data class DebugBehavior(
        override val eventId: Long,
        override val sessionEpoch: Long,
        override val receivedElapsedNanos: Long,
        val behaviorId: BehaviorId
    ) : HeroInput() {
        /**
         * DebugExpression and DebugBehavior share the Debug source, so only a type check can tell
         * them apart.
         */
        override val source: HeroInputSource = HeroInputSource.Debug
    }
}

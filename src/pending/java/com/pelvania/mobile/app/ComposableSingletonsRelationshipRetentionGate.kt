/*
 * Builds seven composable lambdas for the relationship retention gate. Each one is made once with
 * composableLambdaInstance from the INSTANCE of a body object and then reused. Values typed
 * Function2<Composer, Int, Unit> are called like composables that take no arguments. Function3
 * values that take RowScope first fit row content slots such as button contents.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Composable lambda singletons for the relationship retention gate, created once and reused. */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$RelationshipRetentionGateKt` {
    /**
     * The integer is the group key the runtime uses for this lambda's content, and false is the
     * tracked flag. The unchecked cast narrows the result to the Composer and Int call shape that
     * callers invoke.
     */
    internal val `lambda-1`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2060123886, false, `ComposableSingletons$RelationshipRetentionGateKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val `lambda-2`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1907498403, false, `ComposableSingletons$RelationshipRetentionGateKt$2`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * This entry follows the same pattern with a RowScope receiver. Every entry passes a different
     * key, so no two lambdas share a group.
     */
    internal val `lambda-3`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -439481718, false, `ComposableSingletons$RelationshipRetentionGateKt$3`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda-4`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1787615288, false, `ComposableSingletons$RelationshipRetentionGateKt$4`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda-5`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1963676771, false, `ComposableSingletons$RelationshipRetentionGateKt$5`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val `lambda-6`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1664468884, false, `ComposableSingletons$RelationshipRetentionGateKt$6`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val `lambda-7`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -468509939, false, `ComposableSingletons$RelationshipRetentionGateKt$7`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
}

package com.pelvania.mobile.binding

import backend.AccountArea
import backend.BindingArea
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.launchBound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Relationship binding's jobs, tapped through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BindingJobsTest {
    private val binding get() = AppStart.backend.area<BindingArea>()

    /** Code made in the app, claimed by the partner, accepted in the app: one space for both, in the mirror. */
    @Test
    fun createCodePartnerClaimsAcceptInApp() {
        val pair = AppStart.launchBound()
        val space = binding.space(pair.spaceId)!!
        assertEquals(setOf(pair.me.accountId, pair.partner.accountId), space.memberIds.toSet())
        assertEquals(pair.spaceId, AppStart.backend.area<AccountArea>().activeSpace(pair.partner.accountId)?.spaceId)
        assertEquals(pair.partner.accountId, AppMirrorStore.fromContext(pair.activity).read().counterpartAccountId)
        assertTrue(pair.activity.texts().toString(), "首页" in pair.activity.texts())
    }
}

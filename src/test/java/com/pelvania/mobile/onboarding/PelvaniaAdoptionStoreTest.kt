/*
 * Checks when the pet adoption flow is presented and how PelvaniaAdoptionStore records its
 * completion for each account. shouldPresent depends on the session's account and registration
 * status, and complete must succeed before completedProfile returns that account's pet.
 */
package com.pelvania.mobile.onboarding

import android.app.Application
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PelvaniaAdoptionStoreTest {
    @Test
    fun aNewAccountAdoptsOncePerAccountAndKeepsItsPet() {
        val store = PelvaniaAdoptionStore.fromContext(RuntimeEnvironment.getApplication())
        val session = NativeAuthSessionSnapshot(
            baseUrl = "", accessToken = "t", refreshToken = "", accountId = "a1", endpointId = "e1", expiresAt = "",
            refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}", registrationStatus = "newly_created",
        )
        // A new account that has not adopted yet is shown the flow.
        assertTrue(store.shouldPresent(session))
        // A blank pet name is rejected, and the account stays unadopted.
        assertFalse(store.complete("a1", "  ", PelvaniaAdoptionPersonality.CALM))
        // " a1" is trimmed to match the session's "a1"; the fourth argument is kept in the
        // profile.
        assertTrue(store.complete(" a1", "团团", PelvaniaAdoptionPersonality.PLAYFUL, "主人"))
        // After completion the same account is not shown the flow again.
        assertFalse(store.shouldPresent(session))
        assertEquals(PelvaniaAdoptionProfile("团团", PelvaniaAdoptionPersonality.PLAYFUL, "主人"), store.completedProfile("a1"))
        // An existing account that never adopted is not shown the flow either.
        assertFalse(store.shouldPresent(session.copy(accountId = "a2", registrationStatus = "existing")))
    }
}

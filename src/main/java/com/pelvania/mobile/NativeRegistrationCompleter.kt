/*
 * Completes native registration from a baseline session snapshot and returns the new snapshot,
 * while keeping MainActivity's registration flag and session mirror revision in step. The six
 * arguments arrive in the order session, name, password, gender, birth date and avatar key, and
 * are renamed into the view model's parameters.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class NativeRegistrationCompleter(
    private val activity: MainActivity,
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
    String,
    String,
    String,
) -> NativeAuthSessionSnapshot {
    override suspend fun invoke(
        baseline: NativeAuthSessionSnapshot,
        name: String,
        password: String,
        gender: String,
        birthDate: String,
        avatarKey: String,
    ): NativeAuthSessionSnapshot {
        // Set before the request and cleared in finally, so the flag is reset on both success and
        // failure.
        activity.nativeRegistrationInFlight = true
        return try {
            activity.authSessionViewModel.completeRegistration(
                session = baseline,
                password = password,
                displayName = name,
                sex = gender,
                birthDate = birthDate,
                avatarMediaKey = avatarKey,
            ).also { snapshot ->
                activity.markAdoptionPendingAfterRegistration(baseline, snapshot)
                activity.handleAuthSessionChanged(snapshot)
                if (activity.mobileAnalyticsRuntime != null) {
                    activity.mobileAnalyticsRuntime!!.recordOnboardingCompleted()
                }
            }
        } catch (error: Exception) {
            // The activity keeps the registration session, then the error is rethrown so the
            // caller still sees the failure.
            activity.preserveRegistrationSessionAfterFailure(error)
            throw error
        } finally {
            activity.nativeRegistrationInFlight = false
            if (activity.sessionMirrorStore != null) {
                activity.rememberSessionMirrorRevision()
            }
        }
    }
}

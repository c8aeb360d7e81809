/*
 * Returns the notification coordinator's current visible chat, which is nullable, so callers must
 * handle null.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaNotificationCoordinator
import com.pelvania.mobile.push.PelvaniaPushVisibleChat

fun readVisibleChat(coordinator: PelvaniaNotificationCoordinator): PelvaniaPushVisibleChat? = coordinator.readVisibleChat()

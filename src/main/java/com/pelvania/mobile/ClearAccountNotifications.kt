/*
 * Asks the realtime controller to clear notifications for one account identity and returns the
 * controller's Boolean result.
 */
package com.pelvania.mobile

import com.pelvania.mobile.push.PelvaniaPushRealtimeController

fun clearAccountNotifications(controller: PelvaniaPushRealtimeController, identity: String): Boolean = controller.clearAccountNotifications(identity)

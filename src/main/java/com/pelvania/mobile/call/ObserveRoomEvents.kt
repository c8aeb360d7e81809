/*
 * Feeds every room event into a RoomEventCollector, suspending while collection runs.
 */
package com.pelvania.mobile.call

import io.livekit.android.room.Room

internal suspend fun observeRoomEvents(
    bridge: RtcClientBridge,
    activeRoom: Room,
) {
    activeRoom.events.events.collect(RoomEventCollector(bridge, activeRoom))
}

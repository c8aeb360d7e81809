/*
 * Keeps registered hardware in the devices map, keyed by device id. A pairing code matches only
 * until 600 seconds after registration and is cleared once paired, so each code pairs one account.
 * The device list builds one entry per session endpoint, with fixed Android values, then appends
 * the account's paired hardware.
 */
package backend

import java.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * Devices: a hardware device registers itself (`POST /devices/hardware {hardwareModel,displayName,
 * firmwareVersion?}`, no session; it answers the pairing code the device shows as its QR code), the app
 * previews and pairs it by that code, and `/devices` lists the account's devices: the endpoints of its
 * signed-in sessions and its paired hardware.
 */
class DeviceArea(private val backend: Backend) : Area {
    class Device(val id: String, val endpointId: String, val hardwareModel: String, val displayName: String, val firmwareVersion: String?) {
        val createdAt: Instant = now()
        var updatedAt: Instant = createdAt
        var accountId: String? = null
        var pairingCode: String? = "PAIR-" + Backend.randomToken(8).uppercase()
        var codeExpiresAt: Instant = createdAt.plusSeconds(600)
        var binding: JsonObject? = null
    }

    val devices = mutableMapOf<String, Device>()

    override fun register(routes: Routes) {
        routes.post("/devices/hardware") { call ->
            val device = Device("dev_" + Backend.randomToken(16), "ep_" + Backend.randomToken(16), call.string("hardwareModel"),
                call.string("displayName"), call.optString("firmwareVersion"))
            devices[device.id] = device
            json("deviceId" to device.id, "endpointId" to device.endpointId, "pairingCode" to device.pairingCode, "expiresAt" to device.codeExpiresAt.toString())
        }
        routes.get("/devices") { call ->
            val accountId = call.accountId
            val sessions = backend.sessions.values.filter { it.accountId == accountId }.distinctBy { it.endpointId }.map { session ->
                json("id" to session.endpointId, "accountId" to accountId, "type" to "mobile_app", "platform" to "android",
                    "displayName" to if (session.token == call.bearer) "本机" else "Android 手机",
                    "websocketStatus" to if (backend.sockets[accountId].isNullOrEmpty()) "offline" else "connected",
                    "createdAt" to session.expiresAt.minusSeconds(Backend.SESSION_SECONDS).toString(),
                    "updatedAt" to session.expiresAt.minusSeconds(Backend.SESSION_SECONDS).toString(), "hardwareModel" to "Android")
            }
            toJson(sessions + devices.values.filter { it.accountId == accountId }.map(::deviceJson))
        }
        routes.post("/devices/pairing-preview") { call ->
            call.session
            val device = pending(call.string("pairingCode"))
            json("challengeId" to "chg_" + Backend.randomToken(16), "endpointId" to device.endpointId, "expiresAt" to device.codeExpiresAt.toString(),
                "device" to json("id" to device.id, "platform" to "embedded_android", "displayName" to device.displayName,
                    "websocketStatus" to "offline", "createdAt" to device.createdAt.toString(), "updatedAt" to device.updatedAt.toString()))
        }
        routes.post("/devices/pairings") { call ->
            val accountId = call.accountId
            val device = pending(call.string("pairingCode"))
            val spaceId = call.optString("initialSpaceId")?.also { backend.area<BindingArea>().requireRelationship(call, it) }
            device.accountId = accountId
            device.pairingCode = null
            device.updatedAt = now()
            device.binding = json("id" to "bnd_" + Backend.randomToken(16), "endpointId" to device.endpointId, "accountId" to accountId,
                "spaceId" to spaceId, "alias" to call.optString("alias"), "bindingMode" to call.string("pairingMode"), "status" to "active",
                "createdAt" to device.updatedAt.toString(), "updatedAt" to device.updatedAt.toString())
            JsonObject(deviceJson(device) + json("binding" to device.binding))
        }
    }

    /** A paired device reaches the backend over BLE through the phone: it is online while its account's app holds the realtime socket. */
    fun online(device: Device) = device.accountId?.let { !backend.sockets[it].isNullOrEmpty() } == true

    private fun pending(code: String): Device = devices.values.firstOrNull { it.pairingCode == code.trim() && it.codeExpiresAt.isAfter(now()) }
        ?: fail(404, "PAIRING_CODE_NOT_FOUND", "绑定码无效或已过期")

    private fun deviceJson(device: Device) = json(
        "id" to device.id, "accountId" to device.accountId, "type" to "hardware", "platform" to "embedded_android", "displayName" to device.displayName,
        "websocketStatus" to if (online(device)) "connected" else "offline", "createdAt" to device.createdAt.toString(), "updatedAt" to device.updatedAt.toString(),
        "hardwareModel" to device.hardwareModel, "firmwareVersion" to device.firmwareVersion, "connectionModes" to listOf("ble"),
    )
}

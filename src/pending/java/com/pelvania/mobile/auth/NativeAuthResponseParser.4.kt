package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject

/**
 * Each reader fails the whole object on the first missing or invalid required field. Optional
 * fields are null when absent.
 */
object NativeAuthResponseParser {
  private fun readDeviceDescriptor(json: SimpleJsonObject) = NativeDeviceDescriptor(
    id = requireString(json, "id"),
    accountId = json.string("accountId"),
    platform = json.string("platform"),
    displayName = json.string("displayName"),
    websocketStatus = json.string("websocketStatus"),
    createdAt = json.string("createdAt"),
    updatedAt = json.string("updatedAt"),
  )

  private fun readDeviceBinding(json: SimpleJsonObject) = NativeDeviceBinding(
    id = requireString(json, "id"),
    endpointId = requireString(json, "endpointId"),
    accountId = json.string("accountId"),
    spaceId = json.string("spaceId"),
    alias = json.string("alias"),
    bindingMode = json.string("bindingMode"),
    notificationPolicy = json.string("notificationPolicy"),
    isPrimaryForSpace = optionalBoolean(json, "isPrimaryForSpace"),
    status = json.string("status"),
    createdAt = json.string("createdAt"),
    updatedAt = json.string("updatedAt"),
  )

  /**
   * Unlike the device descriptor, an endpoint needs nearly every field. A missing hardwareModel or
   * updatedAt fails the whole endpoint.
   */
  private fun readDeviceEndpoint(json: SimpleJsonObject) = NativeDeviceEndpoint(
    id = requireString(json, "id"),
    accountId = requireString(json, "accountId"),
    type = requireString(json, "type"),
    platform = requireString(json, "platform"),
    displayName = requireString(json, "displayName"),
    websocketStatus = requireString(json, "websocketStatus"),
    createdAt = requireString(json, "createdAt"),
    updatedAt = requireString(json, "updatedAt"),
    hardwareModel = requireString(json, "hardwareModel"),
    firmwareVersion = json.string("firmwareVersion"),
    resourceBundleVersion = json.string("resourceBundleVersion"),
    lastSeenAt = json.string("lastSeenAt"),
    connectionModes = json.stringList("connectionModes"),
  )

  private fun readIdempotencyReplay(json: SimpleJsonObject) = NativeIdempotencyReplay(
    key = requireString(json, "key"),
    replayed = json.boolean("replayed"),
  )

  private fun readRelationshipInvitation(json: SimpleJsonObject) = NativeRelationshipInvitation(
    id = requireString(json, "id"),
    inviterAccountId = requireString(json, "inviterAccountId"),
    status = requireString(json, "status"),
    mode = json.string("mode"),
    targetAccountId = json.string("targetAccountId"),
    relationshipType = json.string("relationshipType"),
    relationshipLabel = json.string("relationshipLabel"),
    attemptCount = optionalNonNegativeInt(json, "attemptCount"),
    maxAttempts = optionalNonNegativeInt(json, "maxAttempts"),
    issuedAt = requireString(json, "issuedAt"),
    expiresAt = requireString(json, "expiresAt"),
    updatedAt = requireString(json, "updatedAt"),
    inviterEndpointId = json.string("inviterEndpointId"),
    claimedAt = json.string("claimedAt"),
    claimedByAccountId = json.string("claimedByAccountId"),
    claimedByEndpointId = json.string("claimedByEndpointId"),
    confirmedAt = json.string("confirmedAt"),
    decision = json.string("decision"),
    terminalReason = json.string("terminalReason"),
    setupId = json.string("setupId"),
    spaceId = json.string("spaceId"),
  )

  private fun readRelationshipBindingSetup(json: SimpleJsonObject): NativeRelationshipBindingSetup {
    // The manifest is optional. When it is absent, all five manifest-derived fields are null. Note
    // the renames: manifestRevision becomes recoveryManifestId, and frozenAt becomes reunitedAt.
    val manifest = json.obj("recoveryManifest")
    val continuity = requireString(json, "continuity")
    // Any other continuity value fails the whole setup instead of being passed through.
    require(continuity == "first_pairing" || continuity == "reunited_pair") {
      "Unsupported relationship binding continuity: $continuity"
    }
    return NativeRelationshipBindingSetup(
      id = requireString(json, "id"),
      invitationId = requireString(json, "invitationId"),
      status = requireString(json, "status"),
      continuity = continuity,
      previousRelationshipSpaceId = json.string("previousRelationshipSpaceId"),
      participantAccountIds = json.stringList("participantAccountIds"),
      reservationExpiresAt = requireString(json, "reservationExpiresAt"),
      finalSetupExpiresAt = json.string("finalSetupExpiresAt"),
      currentProposalVersion = if (json.has("currentProposalVersion")) {
        requirePositiveInt(json, "currentProposalVersion")
      } else {
        null
      },
      recoveryManifestId = manifest?.string("manifestRevision"),
      originRelationshipSpaceId = manifest?.string("originRelationshipSpaceId"),
      reunitedAt = manifest?.string("frozenAt"),
      recoveryRetentionExpiresAt = manifest?.string("retentionExpiresAt"),
      hasLegalUnionContent = manifest?.takeIf { it.has("hasLegalUnionContent") }
        ?.boolean("hasLegalUnionContent"),
      createdAt = requireString(json, "createdAt"),
      updatedAt = requireString(json, "updatedAt"),
    )
  }

  private fun readRelationshipBindingParticipantReadiness(
    json: SimpleJsonObject,
  ): NativeRelationshipBindingParticipantReadiness {
    // sourcePet is required, while its avatar and visualPresetId may be missing.
    val sourcePet = json.obj("sourcePet")
      ?: throw IllegalArgumentException("sourcePet is required")
    return NativeRelationshipBindingParticipantReadiness(
      accountId = requireString(json, "accountId"),
      role = requireString(json, "role"),
      sourcePetDisplayName = requireString(sourcePet, "displayName"),
      sourcePetVisualPresetId = sourcePet.obj("avatar")?.string("visualPresetId"),
      completed = requireBoolean(json, "completed"),
    )
  }

  private fun readRelationshipPetProposalVersion(
    json: SimpleJsonObject,
  ): NativeRelationshipPetProposalVersion {
    val coreIdentity = json.obj("coreIdentity")
      ?: throw IllegalArgumentException("coreIdentity is required")
    val dimensions = json.obj("dimensions")
      ?: throw IllegalArgumentException("dimensions is required")
    // The six personality values and the six expression values come from two required objects
    // nested under "dimensions".
    val personality = dimensions.obj("personalityDimensions")
      ?: throw IllegalArgumentException("dimensions.personalityDimensions is required")
    val expression = dimensions.obj("expressionMode")
      ?: throw IllegalArgumentException("dimensions.expressionMode is required")
    val formationMode = requireString(json, "formationMode")
    // Only these three formation modes are accepted. Any other value throws.
    require(
      formationMode == "inherit_a" ||
        formationMode == "inherit_b" ||
        formationMode == "fuse_equal",
    ) {
      "Unsupported relationship pet formationMode: $formationMode"
    }
    return NativeRelationshipPetProposalVersion(
      setupId = requireString(json, "setupId"),
      proposalVersion = requirePositiveInt(json, "proposalVersion"),
      formationMode = formationMode,
      coreIdentity = NativeRelationshipPetCoreIdentity(
        displayName = requireString(coreIdentity, "displayName"),
        species = requireString(coreIdentity, "species"),
        visualPresetId = requireString(coreIdentity, "visualPresetId"),
      ),
      dimensions = NativeRelationshipPetBehaviorDimensions(
        warmth = requirePercentageInt(personality, "warmth"),
        energy = requirePercentageInt(personality, "energy"),
        playfulness = requirePercentageInt(personality, "playfulness"),
        curiosity = requirePercentageInt(personality, "curiosity"),
        steadiness = requirePercentageInt(personality, "steadiness"),
        attachment = requirePercentageInt(personality, "attachment"),
        verbosity = requirePercentageInt(expression, "verbosity"),
        directness = requirePercentageInt(expression, "directness"),
        humor = requirePercentageInt(expression, "humor"),
        emotionalExpressiveness = requirePercentageInt(expression, "emotionalExpressiveness"),
        initiative = requirePercentageInt(expression, "initiative"),
        comfortOrientation = requirePercentageInt(expression, "comfortOrientation"),
      ),
      currentPortrait = requireString(json, "currentPortrait"),
      portraitStatus = requireString(json, "portraitStatus"),
      recoveryProposal = json.obj("recovery")?.let { recovery ->
        NativeRelationshipRecoveryProposal(
          manifestRevision = requireString(recovery, "manifestRevision"),
          outcome = requireString(recovery, "outcome"),
        )
      },
      confirmedAccountIds = json.stringList("confirmedAccountIds"),
      createdAt = requireString(json, "createdAt"),
      idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay),
    )
  }

  private fun readRelationshipPetSourceDisposition(
    json: SimpleJsonObject,
  ) = NativeRelationshipPetSourceDisposition(
    setupId = requireString(json, "setupId"),
    ownerAccountId = requireString(json, "ownerAccountId"),
    sourcePetId = requireString(json, "sourcePetId"),
    action = requireString(json, "action"),
    visibility = requireString(json, "visibility"),
    updatedAt = requireString(json, "updatedAt"),
    idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay),
  )

  private fun readRelationshipCapabilitySnapshot(
    json: SimpleJsonObject,
  ): NativeRelationshipCapabilitySnapshot {
    // Any key outside RELATIONSHIP_CAPABILITY_ALLOWED_KEYS rejects the whole snapshot, so a new
    // server field must be added to that set before it can be sent. Names are sorted so the
    // message is stable.
    val unknownKeys = json.keys() - RELATIONSHIP_CAPABILITY_ALLOWED_KEYS
    require(unknownKeys.isEmpty()) {
      "Unexpected relationship capability fields: ${unknownKeys.sorted().joinToString()}"
    }
    val schemaVersion = requireString(json, "schemaVersion")
    require(schemaVersion == "relationship-capabilities.v1") {
      "Unsupported relationship capability schemaVersion: $schemaVersion"
    }
    val mode = requireString(json, "mode")
    require(mode == "single" || mode == "relationship") {
      "Unsupported relationship capability mode: $mode"
    }
    val petDiaryPetKinds = json.stringList("petDiaryPetKinds")
    // Together with the checks below, the allowed lists are ["relationship"], ["private"] and
    // ["relationship", "private"]. The "relationship" kind only passes in relationship mode.
    require(petDiaryPetKinds.isNotEmpty() && petDiaryPetKinds.size <= 2) {
      "petDiaryPetKinds must contain one or two kinds"
    }
    require(petDiaryPetKinds.size == petDiaryPetKinds.distinct().size) {
      "petDiaryPetKinds must contain unique kinds"
    }
    require(petDiaryPetKinds.all { it == "relationship" || it == "private" }) {
      "Unsupported relationship petDiaryPetKinds"
    }
    require(!petDiaryPetKinds.contains("relationship") || mode == "relationship") {
      "relationship pet diary kind requires relationship capability mode"
    }
    // Order is compared only when both kinds are present, so ["private", "relationship"] fails and
    // either kind on its own passes.
    require(
      !petDiaryPetKinds.contains("private") ||
        !petDiaryPetKinds.contains("relationship") ||
        petDiaryPetKinds.indexOf("relationship") < petDiaryPetKinds.indexOf("private"),
    ) {
      "petDiaryPetKinds must list relationship before private"
    }
    val privatePetChatTargets = json.stringList("privatePetChatTargets")
    // An empty list passes, because all() is true when there are no elements.
    require(
      privatePetChatTargets.all { target ->
        target == "personal_pet" || target == "relationship_pet"
      },
    ) {
      "Unsupported private pet chat target"
    }
    val rawLifecycleEpoch = optionalStringOrLong(json, "relationshipLifecycleEpoch")
    val relationshipLifecycleEpoch = normalizeRelationshipLifecycleEpoch(rawLifecycleEpoch)
    // An absent epoch passes this check. A present one must survive normalization, otherwise it is
    // rejected rather than dropped.
    require(rawLifecycleEpoch == null || relationshipLifecycleEpoch != null) {
      "relationshipLifecycleEpoch must be a canonical positive safe integer"
    }
    // Single mode may omit the epoch, but relationship mode may not.
    require(mode != "relationship" || relationshipLifecycleEpoch != null) {
      "relationshipLifecycleEpoch must be a positive safe integer in relationship mode"
    }

    return NativeRelationshipCapabilitySnapshot(
      requestSchemaVersion = schemaVersion,
      capabilitySnapshotId = requireString(json, "capabilitySnapshotId"),
      relationshipLifecycleEpoch = relationshipLifecycleEpoch,
      mode = mode,
      activeRelationshipSpaceId = json.string("activeRelationshipSpaceId"),
      dualChat = requireBoolean(json, "dualChat"),
      relationshipHandbook = requireBoolean(json, "relationshipHandbook"),
      relationshipRing = requireBoolean(json, "relationshipRing"),
      relationshipMembership = requireBoolean(json, "relationshipMembership"),
      privatePetEntitlementState = requireString(json, "privatePetEntitlementState"),
      privatePetChat = requireBoolean(json, "privatePetChat"),
      setlog = requireBoolean(json, "setlog"),
      lifeScreen = requireBoolean(json, "lifeScreen"),
      savedCollection = requireBoolean(json, "savedCollection"),
      explicitSavedMemory = requireBoolean(json, "explicitSavedMemory"),
      singleCoReading = requireBoolean(json, "singleCoReading"),
      privateMoments = requireBoolean(json, "privateMoments"),
      petDiary = requireBoolean(json, "petDiary"),
      petDiaryPetKinds = petDiaryPetKinds,
      privatePetChatTargets = privatePetChatTargets,
      privatePetId = json.string("privatePetId"),
      relationshipPetId = json.string("relationshipPetId"),
      hardwarePetId = json.string("hardwarePetId"),
      dualAgentPetId = json.string("dualAgentPetId"),
      evaluatedAt = requireString(json, "evaluatedAt"),
    )
  }

  private fun readRelationshipInvitationPreviewCandidate(
    json: SimpleJsonObject,
  ) = NativeRelationshipInvitationPreviewCandidate(
    accountId = requireString(json, "accountId"),
    displayName = requireString(json, "displayName"),
    avatarUrl = json.string("avatarUrl"),
  )

  private fun readRelationshipInvitationDetail(
    json: SimpleJsonObject,
    bindingSetupJson: SimpleJsonObject? = null,
  ): NativeRelationshipInvitationDetail {
    // The invitation fields and the detail fields are read from the same flat object. The binding
    // setup comes from a separate object, and when none is passed bindingSetup is null.
    val invitation = readRelationshipInvitation(json)
    return NativeRelationshipInvitationDetail(
      invitation = invitation,
      actorRole = requireString(json, "actorRole"),
      counterpartyAccountId = json.string("counterpartyAccountId"),
      counterpartyDisplayName = json.string("counterpartyDisplayName"),
      counterpartyAvatarUrl = json.string("counterpartyAvatarUrl"),
      bindingSetup = bindingSetupJson?.let(::readRelationshipBindingSetup),
    )
  }

  private fun readRelationshipNotificationDelivery(
    json: SimpleJsonObject,
  ) = NativeRelationshipNotificationDelivery(
    deliveryId = requireString(json, "deliveryId"),
    outboxEventId = json.string("outboxEventId"),
    endpointId = requireString(json, "endpointId"),
    accountId = requireString(json, "accountId"),
    status = requireString(json, "status"),
    kind = requireString(json, "kind"),
  )

  private fun readAuthSpace(json: SimpleJsonObject) = NativeAuthSpace(
    id = requireString(json, "id"),
    type = json.string("type"),
    name = json.string("name"),
    status = json.string("status"),
    createdByAccountId = json.string("createdByAccountId"),
    memberIds = json.stringList("memberIds"),
    relationshipType = json.string("relationshipType"),
    relationshipLabel = json.string("relationshipLabel"),
    relationshipLifecycle = json.obj("relationshipLifecycle")?.let(::readRelationshipLifecycle),
  )

  private fun readRelationshipLifecycle(json: SimpleJsonObject): NativeRelationshipLifecycle {
    // The code falls back to "lifecycleEpoch" whenever "epoch" reads as null, and that includes an
    // "epoch" that is present but negative. The value is not normalized here, unlike in the
    // capability snapshot.
    val epoch = optionalStringOrLong(json, "epoch") ?: optionalStringOrLong(json, "lifecycleEpoch")
    return NativeRelationshipLifecycle(
      epoch = epoch,
      capabilitySnapshotId = json.string("capabilitySnapshotId"),
      relationPetId = json.string("relationPetId"),
      privatePetId = json.string("privatePetId"),
      endedAt = json.string("endedAt"),
    )
  }

  // Reads the value as a string, or as a non-negative number turned into a string.
  private fun optionalStringOrLong(json: SimpleJsonObject, key: String): String? {
    // A string value is returned as it is, with no sign or format check. Only numeric values are
    // limited to non-negative.
    val stringValue = json.string(key)
    if (stringValue != null) {
      return stringValue
    }
    if (!json.has(key)) {
      return null
    }
    // Long.MIN_VALUE is the default, so a missing or non-numeric value fails the >= 0 check and
    // gives null, just as a negative number does. For example, 42 becomes "42" and -1 becomes
    // null.
    val longValue = json.long(key, Long.MIN_VALUE).takeIf { it >= 0L }
    return longValue?.toString()
  }

  private fun readAuthSpaceMember(
    json: SimpleJsonObject,
  ) = NativeAuthSpaceMember(
    id = requireString(json, "id"),
    spaceId = requireString(json, "spaceId"),
    accountId = requireString(json, "accountId"),
    role = requireString(json, "role"),
    membershipStatus = requireString(json, "membershipStatus"),
    displayName = json.string("displayName"),
    avatarUrl = json.string("avatarUrl"),
    // `sex` is read when `gender` is absent.
    gender = json.string("gender") ?: json.string("sex"),
    joinedAt = json.string("joinedAt"),
    updatedAt = requireString(json, "updatedAt"),
  )

  private fun readRelationshipActiveSpaceUpdate(
    json: SimpleJsonObject,
  ) = NativeRelationshipActiveSpaceUpdate(
    accountId = requireString(json, "accountId"),
    activeSpaceId = json.string("activeSpaceId"),
    activeSpaceType = json.string("activeSpaceType"),
    changed = requireBoolean(json, "changed"),
    switchedAt = json.string("switchedAt"),
  )

  private fun readRelationshipInvitationParticipant(
    json: SimpleJsonObject,
  ) = NativeRelationshipInvitationParticipant(
    invitation = readRelationshipInvitation(json),
    actorRole = requireString(json, "actorRole"),
    counterpartyAccountId = json.string("counterpartyAccountId"),
    counterpartyDisplayName = json.string("counterpartyDisplayName"),
    counterpartyAvatarUrl = json.string("counterpartyAvatarUrl"),
  )

  private fun readPetDiaryDayState(json: SimpleJsonObject): NativePetDiaryDayState {
    val keys = setOf(
      "diaryProductDate",
      "hasVisibleDiary",
      "hasUnread",
      "visibleDiaryCount",
    )
    requirePetDiaryKeys(json, keys, keys, "PetDiaryDayState")
    val visibleDiaryCount = json.requiredInt("visibleDiaryCount")
    // The only valid empty day is count 0 with both hasVisibleDiary and hasUnread false. A count
    // of 1 or 2 needs hasVisibleDiary true, and hasUnread may be either value.
    require(visibleDiaryCount in 0..2) { "visibleDiaryCount must be between 0 and 2" }
    val hasVisibleDiary = json.requiredBoolean("hasVisibleDiary")
    require(hasVisibleDiary == (visibleDiaryCount > 0)) {
      "hasVisibleDiary must agree with visibleDiaryCount"
    }
    val hasUnread = json.requiredBoolean("hasUnread")
    require(!hasUnread || visibleDiaryCount > 0) {
      "hasUnread requires at least one visible diary"
    }
    return NativePetDiaryDayState(
      diaryProductDate = requirePetDiaryDate(json.requiredString("diaryProductDate")),
      hasVisibleDiary = hasVisibleDiary,
      hasUnread = hasUnread,
      visibleDiaryCount = visibleDiaryCount,
    )
  }

  private fun readPetDiaryCard(
    json: SimpleJsonObject,
    enforceExactKeys: Boolean = true,
  ): NativePetDiaryCard {
    val keys = setOf(
      "diaryId",
      "petId",
      "petKind",
      "author",
      "diaryProductDate",
      "title",
      "hasUnread",
    )
    if (enforceExactKeys) {
      requirePetDiaryKeys(json, keys, keys, "PetDiaryCard")
    } else {
      require(keys.all(json::has)) { "PetDiaryDetail is missing a card field" }
    }
    val petId = requirePetDiaryIdentifier(json.requiredString("petId"), "petId")
    val petKind = requirePetDiaryPetKind(json.requiredString("petKind"))
    // This throws IllegalStateException, not the IllegalArgumentException that require() and the
    // other missing-object checks throw.
    val author = json.obj("author")?.let(::readPetDiaryAuthorSnapshot)
      ?: throw IllegalStateException("author must be an object")
    // The author snapshot must name the same petId and petKind as the card. Both were validated
    // above before this comparison.
    require(author.petId == petId && author.petKind == petKind) {
      "PetDiaryCard author identity must match the card"
    }

    return NativePetDiaryCard(
      diaryId = requirePetDiaryIdentifier(json.requiredString("diaryId"), "diaryId"),
      petId = petId,
      petKind = petKind,
      author = author,
      diaryProductDate = requirePetDiaryDate(json.requiredString("diaryProductDate")),
      title = json.requiredString("title"),
      hasUnread = json.requiredBoolean("hasUnread"),
    )
  }

}

/*
 * Checks that the card returned with a create or use response agrees with its coupon and with the
 * caller's space. Both public wrappers pass fixed expectations to one private checker. Award cards
 * must be shared with the relationship and have no owner check, while use cards must be private to
 * the current account. The checker returns the first failing rule as an error code, or a valid
 * result.
 */
package com.pelvania.mobile.coupon

fun validateComfortVoucherAwardCard(
    response: ComfortVoucherCreateResponse,
    expectedSpaceId: String,
): ComfortVoucherCardValidationResult =
    validateComfortVoucherCard(
        card = response.awardCard,
        couponId = response.coupon.couponId,
        couponSpaceId = response.coupon.spaceId,
        expectedSpaceId = expectedSpaceId,
        expectedKind = "comfort_coupon_award",
        expectedVisibility = "relationship_shared",
        expectedOwnerAccountId = null,
    )

fun validateComfortVoucherUseCard(
    response: ComfortVoucherUseResponse,
    expectedSpaceId: String,
    currentAccountId: String,
): ComfortVoucherCardValidationResult =
    validateComfortVoucherCard(
        card = response.useCard,
        couponId = response.coupon.couponId,
        couponSpaceId = response.coupon.spaceId,
        expectedSpaceId = expectedSpaceId,
        expectedKind = "comfort_coupon_use",
        expectedVisibility = "actor_private",
        expectedOwnerAccountId = currentAccountId,
    )

private fun validateComfortVoucherCard(
    card: ComfortVoucherCard,
    couponId: String,
    couponSpaceId: String,
    expectedSpaceId: String,
    expectedKind: String,
    expectedVisibility: String,
    expectedOwnerAccountId: String?,
): ComfortVoucherCardValidationResult {
    // Rules are tried in order and stop at the first failure, so a card with a blank id and a
    // wrong kind reports only CARD_ID_MISSING.
    return when {
        card.cardId.isBlank() -> ComfortVoucherCardValidationResult(isValid = false, error = ComfortVoucherCardContractError.CARD_ID_MISSING)
        card.couponId != couponId -> ComfortVoucherCardValidationResult(isValid = false, error = ComfortVoucherCardContractError.COUPON_ID_MISMATCH)
        card.threadId.isBlank() -> ComfortVoucherCardValidationResult(isValid = false, error = ComfortVoucherCardContractError.THREAD_ID_MISSING)
        card.cardKind != expectedKind -> ComfortVoucherCardValidationResult(isValid = false, error = ComfortVoucherCardContractError.KIND_MISMATCH)
        card.visibility != expectedVisibility -> ComfortVoucherCardValidationResult(isValid = false, error = ComfortVoucherCardContractError.VISIBILITY_MISMATCH)
        // Both sides are trimmed, so expected "a1" and owner " a1 " pass, but a null owner never
        // matches a non-null expectation.
        expectedOwnerAccountId != null && card.ownerAccountId?.trim() != expectedOwnerAccountId.trim() ->
            ComfortVoucherCardValidationResult(isValid = false, error = ComfortVoucherCardContractError.OWNER_MISMATCH)
        // The space is read from the coupon, not the card, and a blank coupon space fails even
        // when the expected space is also blank.
        couponSpaceId.trim().isBlank() || couponSpaceId.trim() != expectedSpaceId.trim() ->
            ComfortVoucherCardValidationResult(isValid = false, error = ComfortVoucherCardContractError.SPACE_MISMATCH)
        else -> ComfortVoucherCardValidationResult(isValid = true)
    }
}

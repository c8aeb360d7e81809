/*
 * Binds a member type to its selection callback as an argument-free action.
 */
package com.pelvania.mobile.profile

private class MemberTypeSelectAction(
    private val onMemberTypeSelected: (MemberType) -> Unit,
    private val memberType: MemberType,
) {
    operator fun invoke() {
        onMemberTypeSelected(memberType)
    }
}

/*
 * Lists a space's members with a GET to the session's base URL for the trimmed, path-encoded space
 * id, passing no caller headers.
 */
package com.pelvania.mobile.auth

internal suspend fun NativeAuthApiClient.listSpaceMembersBody(
    spaceId: String,
    session: NativeAuthSessionSnapshot,
): List<NativeAuthSpaceMember> {
    val spaceIdValue = spaceId.trim()
    return parser.parseSpaceMemberList(
        request(
            path = "/spaces/${encodePathSegment(spaceIdValue)}/members",
            method = "GET",
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
        ),
    )
}

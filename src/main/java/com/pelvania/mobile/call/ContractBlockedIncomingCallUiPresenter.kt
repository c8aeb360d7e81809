/*
 * Never shows native UI: every state gets a contract_blocked presentation with an explanatory
 * detail message.
 */
package com.pelvania.mobile.call

class ContractBlockedIncomingCallUiPresenter : IncomingCallUiPresenter {
    override fun present(state: NativeCallState): IncomingCallUiPresentation =
        IncomingCallUiPresentation(
            nativeUiPresented = false,
            presentationMode = "contract_blocked",
            detail = "Native incoming call UI requires a release-owned presenter before it can present calls."
        )
}

/*
 * Pet proposal input; createBindingProposal trims and checks the three core identity fields and
 * sends the rest unchanged.
 */
package com.pelvania.mobile.binding

data class RelationshipBindingSetupProposalInput(
    val formationMode: String,
    val coreIdentityDisplayName: String,
    val coreIdentitySpecies: String,
    val coreIdentityVisualPresetId: String,
    val recoveryManifestRevision: String? = null,
    val recoveryChoice: String? = null,
)

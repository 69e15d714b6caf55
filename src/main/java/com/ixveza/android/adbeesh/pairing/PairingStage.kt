/*
 * Names the stages a pairing attempt can be reported as being in.
 */
package com.ixveza.android.adbeesh.pairing

enum class PairingStage {
    SEARCHING,
    AWAITING_CODE,
    CODE_SUBMITTED,
    PAIRING,
    SUCCESS,
    ERROR,
}

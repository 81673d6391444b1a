/*
 * Outcomes of Apple sign-in: a returned auth code, a failure cause, or user cancellation.
 */
package com.normetia.viewranger.ui.account

sealed class AppleSignInResult {
    data class Success(val authCode: String) : AppleSignInResult()
    data class Failure(val error: Throwable) : AppleSignInResult()
    object cancelled : AppleSignInResult()
}

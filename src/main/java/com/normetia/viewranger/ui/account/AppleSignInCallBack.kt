package com.normetia.viewranger.ui.account

/**
 * Listener for the Apple sign-in dialog. Exactly one method is called for each delivered result.
 */
interface AppleSignInCallBack {
    /**
     * Sign in succeeded and the api has returned an authCode for the user.
     * @param authCode the authCode for the user.
     */
    fun signInSuccess(authCode: String)

    /**
     * An internal error occurred during the sign in or the api has returned an invalid response.
     * @param error the cause of the failure
     */
    fun signInFailure(error: Throwable)

    /**
     * The sign in was cancelled by the user.
     */
    fun signInCancelled()
}

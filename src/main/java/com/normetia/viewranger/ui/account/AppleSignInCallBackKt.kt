/*
 * Adapts an AppleSignInCallBack into a function that calls the method matching each
 * AppleSignInResult subtype.
 */
@file:JvmName("AppleSignInCallBackKt")

package com.normetia.viewranger.ui.account

fun AppleSignInCallBack.toFunction(): (AppleSignInResult) -> Unit = {
    when (it) {
        is AppleSignInResult.Success -> signInSuccess(it.authCode)
        is AppleSignInResult.Failure -> signInFailure(it.error)
        is AppleSignInResult.cancelled -> signInCancelled()
    }
}

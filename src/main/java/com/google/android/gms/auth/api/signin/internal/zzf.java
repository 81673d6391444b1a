/*
 * Implements GoogleSignInApi by forwarding each call to static methods of zzh. Every method except
 * getSignInResultFromIntent passes the client's context to zzh. The sign-in intent and silent
 * sign-in calls also pass options read from the client registered under Auth.zzh, and silentSignIn
 * and revokeAccess add a false flag.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class zzf
  implements GoogleSignInApi
{
  public final Intent getSignInIntent(GoogleApiClient client)
  {
    return zzh.zzc(client.getContext(), zzc(client));
  }
  
  public final GoogleSignInResult getSignInResultFromIntent(Intent intent)
  {
    return zzh.getSignInResultFromIntent(intent);
  }
  
  public final OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client)
  {
    return zzh.zzc(client, client.getContext(), zzc(client), false);
  }
  
  public final PendingResult<Status> revokeAccess(GoogleApiClient client)
  {
    return zzh.zzd(client, client.getContext(), false);
  }
  
  /**
   * Fetches the options from the client's entry for Auth.zzh through zzg(). getSignInIntent and
   * silentSignIn both call it, so they hand zzh the same options.
   */
  private static GoogleSignInOptions zzc(GoogleApiClient client)
  {
    return client.getClient(Auth.zzh).zzg();
  }
}

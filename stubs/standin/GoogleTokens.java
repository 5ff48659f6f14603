// Part of the sign-in stand-in (GoogleSignInStandin): the OAuth access tokens that Play services
// give a Google account on the device. Every GoogleAuthUtil.getToken overload (the Drive client's
// GoogleAccountCredential calls the one with the account's name) ends in this one of its base
// class, which answers "ya29.standin." + the account's name for any scope; the Drive stand-in takes
// that as the account's bearer token.
package standin;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.auth.zzd")
public class GoogleTokens {
    @Implementation
    public static String getToken(Context context, Account account, String scope, Bundle extras) {
        return "ya29.standin." + account.name;
    }
}

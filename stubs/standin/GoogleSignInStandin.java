// Stand-in for Google sign-in on the device (Play services' account picker and sign-in service, not
// here), as Robolectric shadows named in src/test/resources/robolectric.properties, so the tests
// and the start command have them; with PlayServices and GoogleTokens. The sign-in intents of
// Auth.GoogleSignInApi and GoogleSignInClient open the library's SignInHubActivity; here it answers
// at once with the Google account that the setting "account" names (-Daccount=mum@example.com) and
// keeps it as the last signed-in account in the library's own store (the app's preferences), as
// the real sign-in does; signing out or revoking access clears it at once. Without the setting
// nothing answers and the caller waits. The account's id is a number derived from the e-mail, its
// ID token a JWT whose payload has "sub" (that id) and "email", its getAccount() (e-mail,
// "com.google").
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.auth.api.signin.internal.zzh;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

@Implements(SignInHubActivity.class)
public class GoogleSignInStandin extends ShadowActivity {
    @RealObject
    private SignInHubActivity hub;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) throws Throwable {
        // super.onCreate: the activity's base class sets it up
        MethodHandles.privateLookupIn(SignInHubActivity.class, MethodHandles.lookup()).findSpecial(FragmentActivity.class,
                "onCreate", MethodType.methodType(void.class, Bundle.class), SignInHubActivity.class).invoke(hub, savedInstanceState);
        String email = System.getProperty("account");
        if (email == null) return;
        GoogleSignInOptions options = ((SignInConfiguration) hub.getIntent().getBundleExtra("config").getParcelable("config")).zzm();
        JSONArray scopes = new JSONArray();
        for (Scope scope : options.getScopes()) scopes.put(scope.getScopeUri());
        String id = String.format("1%020d", UUID.nameUUIDFromBytes(email.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
        String token = base64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "."
                + base64(new JSONObject().put("sub", id).put("email", email).toString()) + ".standin";
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", id).put("tokenId", token)
                .put("email", email).put("displayName", email.split("@")[0]).put("expirationTime", "4102444800")
                .put("obfuscatedIdentifier", id).put("grantedScopes", scopes).toString());
        zzp.zzd(hub).zzc(options, account);
        hub.setResult(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        hub.finish();
    }

    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The library keeps its store of the signed-in account (Storage) and a copy of that (zzp) in
     * singletons made with the first context. Robolectric starts each test on a new device but keeps
     * static fields, so they are made anew from the device's preferences each time they are asked for.
     */
    @Implements(Storage.class)
    public static class Store {
        @Implementation
        public static Storage getInstance(Context context) {
            return ReflectionHelpers.callConstructor(Storage.class, ClassParameter.from(Context.class, context.getApplicationContext()));
        }
    }

    @Implements(zzp.class)
    public static class StoreCopy {
        @Implementation
        public static zzp zzd(Context context) {
            return ReflectionHelpers.callConstructor(zzp.class, ClassParameter.from(Context.class, context.getApplicationContext()));
        }
    }

    /**
     * Signing out and revoking access (GoogleSignInClient, Auth.GoogleSignInApi): Play services
     * forget the account on the device and say so at once; here no client connects to them.
     */
    @Implements(zzh.class)
    public static class SignOut {
        @Implementation
        public static PendingResult<Status> zzc(GoogleApiClient client, Context context, boolean fallback) {
            zzp.zzd(context).clear();
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
        }

        @Implementation
        public static PendingResult<Status> zzd(GoogleApiClient client, Context context, boolean fallback) {
            return zzc(client, context, fallback);
        }
    }
}

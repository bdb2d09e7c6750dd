// Stand-in for the Branch SDK's io.branch.referral.Branch (attribution SDK). Sessions start locally on the main
// thread: a session opened from a link made by BranchShortLinkBuilder reports that link's parameters
// ("+clicked_branch_link" true), any other reports none; "+is_first_session" is true for the first session of the
// install. Identities and completed actions are kept and sent nowhere.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private final SharedPreferences store;

    private Branch(Context context) {
        store = context.getApplicationContext().getSharedPreferences("io.branch.referral.stand-in", Context.MODE_PRIVATE);
    }

    public static Branch getInstance(Context context) {
        return new Branch(context);
    }

    public void setIdentity(String userIdentity) {
    }

    public boolean initSession(BranchReferralInitListener callback) {
        return initSession(callback, null, null);
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject params = new JSONObject();
        try {
            boolean fromLink = data != null && data.isHierarchical() && data.getQueryParameter("~feature") != null;
            params.put("+clicked_branch_link", fromLink);
            if (fromLink) {
                for (String key : data.getQueryParameterNames()) {
                    params.put(key, data.getQueryParameter(key));
                }
            }
            synchronized (Branch.class) {
                params.put("+is_first_session", !store.getBoolean("session_seen", false));
                store.edit().putBoolean("session_seen", true).commit();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(params, null);
                }
            });
        }
        return true;
    }

    public void userCompletedAction(String action) {
    }

    public void userCompletedAction(String action, JSONObject metadata) {
    }
}

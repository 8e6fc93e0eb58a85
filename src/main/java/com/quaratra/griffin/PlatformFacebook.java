/*
 * Bridges native game code and the Facebook SDK: login, Graph API requests and the share dialog
 * all report back through the native methods handleResponse and handleDialogClosed. The single
 * static callbackManager is created lazily by authorize or showTargetedFeedDialog, and it delivers
 * login and share outcomes once authorizeCallback passes it activity results. Graph calls wrap a
 * caller-supplied callbackId in GraphResponseCallback so the native side can match each
 * asynchronous reply, while login replies use id 0. deleteNotification, requestGraph and
 * requestPostToFeed send nothing, and never call back, unless the current AccessToken exists and
 * its j() returns false.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.Collection;

public class PlatformFacebook {

    public static class NanigansEventParameter {
        public NanigansEventParameter(String key, String... values) {
        }
    }

    /**
     * Shared by the login and share callbacks; it stays null until authorize runs with login UI or
     * a share dialog is shown.
     */
    private static CallbackManager callbackManager;

    /**
     * These integers are what handleDialogClosed receives, so they must match the values the
     * native side expects.
     */
    private enum DialogResult {
        Pending(0),
        Success(1),
        Canceled(2),
        Failed(3);

        private final int value;
        DialogResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Replies to native with callback id 0: true at once for a current token whose j() is false,
     * true or false from the login flow, or false at once when login UI is not allowed.
     */
    public static void authorize(String permissions, boolean allowLoginUI) {
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null && !token.j()) {
            // The immediate reply goes through runOnUiThread of the current activity, which must
            // be a GameActivity for this cast to succeed.
            GameActivity gameActivity = (GameActivity) PlatformUtils.getActivity();
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleResponse(0, "", true);
                }
            });
        } else if (allowLoginUI) {
            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
            }
            // Login outcomes reach this callback only after authorizeCallback forwards the
            // activity result to callbackManager.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    handleResponse(0, "", true);
                }

                @Override
                public void onCancel() {
                    handleResponse(0, "", false);
                }

                @Override
                public void onError(FacebookException e) {
                    // Native code sees false for both cancel and error.
                    handleResponse(0, "", false);
                }
            });

            Activity activity = PlatformUtils.getActivity();
            // Only the public_profile read permission is requested.
            Collection<String> permissionsCollection = Arrays.asList(new String[] { "public_profile" });
            LoginManager.getInstance().logInWithReadPermissions(activity, permissionsCollection);
        } else {
            handleResponse(0, "", false);
        }
    }

    public static void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // Results arriving before callbackManager exists are dropped.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing, and never calls back, when there is no usable token, so a caller waiting on
     * callbackId gets no response.
     */
    public static void deleteNotification(String nid, int callbackId) {
        Bundle params = new Bundle();
        AccessToken currentSession = AccessToken.getCurrentAccessToken();
        if (currentSession != null && !currentSession.j()) {
            // Sends DELETE on the node named by nid with no parameters; the reply returns to
            // callbackId through GraphResponseCallback.
            new GraphRequest(currentSession, nid, params, HttpMethod.DELETE, new GraphResponseCallback(callbackId)).executeAsync();
        }
    }

    /**
     * Assumes a current token exists; it throws a NullPointerException when
     * AccessToken.getCurrentAccessToken() returns null.
     */
    public static String getAccessToken() {
        return AccessToken.getCurrentAccessToken().getToken();
    }

    public static String getAttributionId() {
        return "";
    }

    public static String getFacebookAppId() {
        String appId = null;
        try {
            Activity activity = PlatformUtils.getActivity();
            PackageManager packageManager = activity.getPackageManager();
            // Reads the com.facebook.sdk.ApplicationId meta-data of the current activity; missing
            // metadata, a missing key or a failed lookup all give "" rather than null.
            ActivityInfo app = packageManager.getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);

            Bundle metaData = app.metaData;
            if (metaData != null) {
                appId = (String) metaData.get("com.facebook.sdk.ApplicationId");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (appId == null) {
            appId = "";
        }
        return appId;
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    public static void publishInstall() {
    }

    public static void requestDeauth(int callbackId) {
        // Revokes the app's permissions with DELETE on /me/permissions, replying to callbackId.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions", null, HttpMethod.DELETE, new GraphResponseCallback(callbackId)).executeAsync();
    }

    /**
     * Response callbacks carry callbackId back to native code.
     */
    public static void requestGraph(String graphPath, int callbackId) {
        AccessToken currentSession = AccessToken.getCurrentAccessToken();
        // Without a usable token nothing is sent, so callbackId never gets a reply.
        if (currentSession != null && !currentSession.j()) {
            GraphRequest.newGraphPathRequest(currentSession, graphPath, new GraphResponseCallback(callbackId)).executeAsync();
        }
    }

    public static void requestGraphBatch(String graphPath, int callbackId) {
    }

    public static void requestGraphForFriends(int callbackId) {
        // The reply for callbackId carries the raw response of the me/friends path.
        requestGraph("me/friends", callbackId);
    }

    public static void requestNotifications(int callbackId) {
        requestGraph("me/apprequests", callbackId);
    }

    public static void requestPostToFeed(String userId, String message, String linkUrl, String linkTitle, String linkDescription, String imageUrl, String source, int callbackId) {
        AccessToken currentSession = AccessToken.getCurrentAccessToken();
        if (currentSession != null && !currentSession.j()) {
            Bundle params = new Bundle();
            params.putString("message", message);
            params.putString("name", linkTitle);
            params.putString("link", linkUrl);
            params.putString("caption", linkDescription);
            params.putString("picture", imageUrl);
            params.putString("application", source);

            // The path is built as userId + "/feed", so "me" gives "me/feed"; the link fields
            // travel as the name, link, caption, picture and application parameters.
            GraphRequest graphRequest = new GraphRequest(currentSession, userId + "/feed", params, HttpMethod.POST, new GraphResponseCallback(callbackId));
            graphRequest.executeAsync();
        }
    }

    public static void showAppRequestDialog(String requestMessage, String requestTitle, String userIds, boolean inviteMultiple) {
    }

    public static void showTargetedAppRequestDialog(String requestMessage, String requestTitle, String objectId, String userIds) {
    }

    public static void showTargetedFeedDialog(String objectId, String postingText, String linkTitle,
                                              String linkUrl, String linkImageUrl, String linkDescription, String actionLabel) {

        // Created here as well, so the share result can be delivered even if authorize never ran
        // with login UI.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }

        ShareDialog shareDialog = new ShareDialog(PlatformUtils.getActivity());
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        // Only linkUrl goes into the shared content, parsed into the content URL.
        builder.setContentUrl(Uri.parse(linkUrl));
        ShareLinkContent content = builder.build();

        // Each outcome maps to a DialogResult value: success 1, cancel 2, error 3.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result shareResult) {
                handleDialogClosed(DialogResult.Success.getValue());
            }

            @Override
            public void onCancel() {
                handleDialogClosed(DialogResult.Canceled.getValue());
            }

            @Override
            public void onError(FacebookException e) {
                handleDialogClosed(DialogResult.Failed.getValue());
            }
        });

        // AUTOMATIC leaves the choice of dialog presentation to the SDK.
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    public static void trackEvent(String eventName, String valueToSum, String currency, NanigansEventParameter... nanigansParams) {
    }

    public static void trackNanigansEvent(String eventName, String eventType, String userCol1) {
    }

    public static void trackNanigansEvent(String eventName, String eventType, String userCol1, String userCol2) {
    }

    /**
     * Holds one callbackId so the native side can match the reply to each asynchronous request.
     */
    private static class GraphResponseCallback implements GraphRequest.Callback {

        private int callbackId;

        public GraphResponseCallback(int callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onCompleted(GraphResponse response) {
            // On success the raw response body is passed with true; on any error, an empty string
            // with false.
            if(response.getError() == null) {
                handleResponse(callbackId, response.getRawResponse(), true);
            } else {
                handleResponse(callbackId, "", false);
            }
        }
    }

    /**
     * Implemented in native code and called from SDK callbacks and from the UI thread.
     */
    public native static void handleResponse(int callbackId, String results, boolean result);
    public native static void handleDialogClosed(int dialogResult);
}

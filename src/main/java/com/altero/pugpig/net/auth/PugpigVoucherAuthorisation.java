/*
 * Voucher-based authorisation. Login stores the subscriber data, snapshots the current
 * subscription state, and wraps the caller's completion handler so that a failed refresh of an
 * existing token restores that snapshot. It then calls getAuthToken when subscriber data is
 * present, and otherwise calls sendPendingLoginNotification. Login navigation targets the
 * redeem-voucher destination and can prefill it with a code.
 */
package com.altero.pugpig.net.auth;

import android.text.TextUtils;

import androidx.navigation.NavDirections;

import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.NavGraphDirections;

import java.util.ArrayList;

public class PugpigVoucherAuthorisation extends PugpigAuthorisation {
    @Override
    public void initWithName(String name, String host, String appId, String issueRegex, String metadataRegex) {
        super.initWithName(name, host, appId, issueRegex, metadataRegex);
    }

    @Override
    public void loginWithSubscriberData(Dictionary subscriberData, PugpigAuthorisationLoginCompletionHandler completionHandler) {

        // With no network, fails at once with error code -9, before any state changes.
        if (!NetworkReachability.isNetworkReachable()) {
            completionHandler.run(errorForErrorCode(-9, null, null));
            return;
        }

        this.subscriberData = subscriberData;

        // The snapshot is taken before getAuthToken can change these fields, so the wrapper can
        // put them back.
        final String _activeSubscriptionMessage = this.activeSubscriptionMessage;
        final Dictionary _activeUserInfo = this.activeUserInfo;
        final ArrayList<String> _allowedIssues = this.allowedIssues;
        final boolean _subscriptionActive = this.subscriptionActive;
        final String _activeToken = this.activeToken;

        pendingLoginCompletion = new PugpigAuthorisationLoginCompletionHandler() {
            @Override
            public void run(AuthError authError) {
                completionHandler.run(authError);

                // Restores only when the attempt failed, a token existed beforehand, and
                // hasLoggedIn() is false; the caller's handler has already run with the error by
                // then.
                if (authError != null && !TextUtils.isEmpty(_activeToken) && !hasLoggedIn()) {
                    // if token exists but can't be refreshed - reset subscription info
                    // to last good values if possible.
                    setActiveSubscriptionMessage(_activeSubscriptionMessage);
                    setActiveUserInfo(_activeUserInfo);
                    setAllowedIssues(_allowedIssues);
                    setSubscriptionActive(_subscriptionActive);
                    setActiveToken(_activeToken);
                }
            }
        };

        // Clears the last-failure timestamp at the start of each attempt.
        setLastUpdateFailedTimestamp(0.0f);

        // Empty subscriber data means no token request is made.
        if (this.subscriberData.count() != 0) {
            getAuthToken();
        } else {
            sendPendingLoginNotification();
        }
    }

    /**
     * Calls the overload below and, when it returns the redeem-voucher direction, sets its code
     * argument; when disabled it returns null.
     */
    public NavDirections loginNavDirection(String code, PugpigAuthorisation.AuthSessionType authSessionType, PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler completionHandler) {
        NavDirections navDirections = loginNavDirection(authSessionType, completionHandler);
        if (navDirections instanceof NavGraphDirections.ActionGlobalRedeemVoucher) {
            ((NavGraphDirections.ActionGlobalRedeemVoucher)navDirections).setCode(code);
        }
        return navDirections;
    }

    @Override
    public NavDirections loginNavDirection(PugpigAuthorisation.AuthSessionType authSessionType, PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler completionHandler) {
        // Null when this authorisation is disabled; the completion handler is not used here.
        return enabled ? NavGraphDirections.actionGlobalRedeemVoucher() : null;
    }

}

package com.chelun.support.ad.business.OooO;

import com.chelun.support.ad.data.OooO00o;

/**
 * Stand-in for the ad library's reward-video play listener (the library is not rebuilt here),
 * under the name the app calls it by. OooO0OO: the ad was closed.
 */
public interface OooO_2 {
    void onShow();

    void OooO00o();

    void onError(String error);

    void OooO0Oo(OooO00o ad);

    void OooO0O0();

    void onSuccess();

    void onSkippedVideo();

    void OooO0OO(OooO00o ad);
}

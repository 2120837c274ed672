package com.chelun.support.ad.data;

/**
 * Stand-in for the ad library's ad data (the library is not rebuilt here), under the name the app
 * calls it by; the app reads nothing from it.
 */
public class OooO00o {
}

package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the ad SDK's reward-video ad (the SDK is not rebuilt here): it carries what the ad
 * says of the app it advertises, keeps the download listener it is given so a run can report the
 * app's download through it, and "shows" by telling its interaction listener.
 */
public class TTRewardVideoAd {

    public interface InteractionListener {
        void onAdShow();

        void onAdClose();
    }

    private final int interactionType;
    private final String packageName;
    private final String appName;
    private final String appVersion;
    private final String developerName;
    private final String iconUrl;
    private final String description;
    private final String downloadUrl;
    private TTAppDownloadListener downloadListener;
    private InteractionListener interactionListener;

    public TTRewardVideoAd(int interactionType, String packageName, String appName, String appVersion,
                           String developerName, String iconUrl, String description, String downloadUrl) {
        this.interactionType = interactionType;
        this.packageName = packageName;
        this.appName = appName;
        this.appVersion = appVersion;
        this.developerName = developerName;
        this.iconUrl = iconUrl;
        this.description = description;
        this.downloadUrl = downloadUrl;
    }

    /** 4: the ad advertises an app to download. */
    public int getInteractionType() {
        return interactionType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }

    public TTAppDownloadListener getDownloadListener() {
        return downloadListener;
    }

    /** Shows the ad: the listener hears onAdShow now and onAdClose when the viewer closes it. */
    public void show(InteractionListener listener) {
        // Nothing plays here: onAdShow comes at once and onAdClose only through close(). The SDK
        // instead plays the video on screen and reports both itself.
        interactionListener = listener;
        listener.onAdShow();
    }

    /** The viewer closes the ad. */
    public void close() {
        if (interactionListener != null) {
            interactionListener.onAdClose();
        }
    }
}

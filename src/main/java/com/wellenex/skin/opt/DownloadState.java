/*
 * Lists the stages of a download task, each with the string code that AdDownloadDao writes to the
 * state column; NOTHING carries "-1".
 */
package com.wellenex.skin.opt;

public enum DownloadState {

    PREPA_DOWNLOAD("0"),

    PLAY_VIDEO("1"),

    DOWNLOAD_ING("2"),

    DOWNLOAD_ERROR("3"),

    DOWNLOAD_END("4"),

    INSTALL_END("5"),

    OPEN_END("6"),

    RETENTION_END("7"),

    TASK_NORMAL_END("8"),

    TASK_ERROR_END("9"),
    NOTHING("-1");

    private final String value;

    DownloadState(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}

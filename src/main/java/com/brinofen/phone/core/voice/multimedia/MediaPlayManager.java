/*
 * Declares an audio focus contract whose request and release each report success as a boolean.
 */
package com.brinofen.phone.core.voice.multimedia;

/**
 * 媒体播放管理
 */
public class MediaPlayManager {

    /**
     * 音频焦点的申请与释放
     */
    public interface AudioFocusLinstener {
        boolean requestFocus();

        boolean clearFocus();
    }
}

/*
 * Requests and releases transient audio focus on the music stream through the system AudioManager.
 * The manager is fetched lazily from the context by whichever call runs first. Both calls use one
 * listener, which ignores focus changes.
 */
package com.brinofen.phone.core.voice.multimedia;

import android.content.Context;
import android.media.AudioManager;

/**
 *音频焦点管理
 * @hide
 */
public class AudioFoucsManager implements MediaPlayManager.AudioFocusLinstener {

    private Context context;
    
    private AudioManager mAudioManager;
    
    /**
     * Kept in a field so the same instance goes to both requestAudioFocus and abandonAudioFocus,
     * which the system needs to match a release to its request.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new OnAudioFoucsListener();
    
    public AudioFoucsManager(Context context){
        this.context = context;
    }

    @Override
    public boolean requestFocus() {
        // The first call needs a non-null context, or mAudioManager stays unset.
        if (mAudioManager == null && null != context) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        int result = mAudioManager.requestAudioFocus(
                mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, // Use the music stream.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);   
        // Any result other than granted, such as failed, gives false.
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
    }

    @Override
    public boolean clearFocus() {
        if (mAudioManager == null && null != context) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return (mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    class OnAudioFoucsListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusState) {
            
        }
    }

}

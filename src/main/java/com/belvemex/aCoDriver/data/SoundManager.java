package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;

/**
 * Plays the app's short warning and feedback tones while the audioMode preference is on.
 */
public class SoundManager implements IService {
    private static final int TONE_DURATION_MS = 200;

    private final SharedPreferences defaultSharedPreferences;
    private ToneGenerator toneGenerator;

    public SoundManager(Context context) {
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void start() {
        // Created on start and released on stop; no sound plays in between.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    }

    @Override
    public void stop() {
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        toneGenerator = null;
    }

    @Override
    public void shutdown() {
        stop();
    }

    /**
     * @param id the sound the caller asks for; every id plays the same short tone
     */
    public void playSound(int id) {
        // Read once, so the null check and the call use the same generator even if stop runs
        // meanwhile.
        ToneGenerator generator = toneGenerator;
        // Read per call and on by default, so a preference change applies to the next sound.
        if (generator != null && defaultSharedPreferences.getBoolean(PreferenceKeys.AUDIO_MODE, true)) {
            generator.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_DURATION_MS);
        }
    }
}

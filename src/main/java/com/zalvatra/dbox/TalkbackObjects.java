/*
 * Builds the microphone recorder and the streaming player that remote talkback copies between,
 * both mono 16-bit PCM at 44.1 kHz. They share one buffer size, so TalkbackThread can write each
 * read straight out.
 */
package com.zalvatra.dbox;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * The microphone input and the media output that remote talkback streams between.
 */
public class TalkbackObjects {
    private static final int SAMPLE_RATE = 44100;

    public AudioRecord ar;
    public AudioTrack at;
    public int bufferSize;

    public TalkbackObjects(MainActivity activity) {
        int recordBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int trackBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Taking the larger minimum lets one buffer suit both objects; for example, minimums of
        // 3584 and 7104 give 7104.
        bufferSize = Math.max(recordBufferSize, trackBufferSize);

        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        at = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // The player's volume is set only here, from the level at construction time.
        at.setVolume(activity.talkbackLevel);
    }
}

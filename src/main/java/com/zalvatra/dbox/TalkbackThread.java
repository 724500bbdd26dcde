package com.zalvatra.dbox;

/**
 * Copies the microphone to the talkback output until isRecording is cleared.
 */
public class TalkbackThread extends Thread {
    /**
     * volatile, so the loop sees killme() called from another thread.
     */
    public volatile boolean isRecording = false;
    private final TalkbackObjects objects;

    public TalkbackThread(TalkbackObjects objects) {
        this.objects = objects;
    }

    /**
     * isRecording is set before the thread runs, so a second start request sees it at once.
     */
    @Override
    public synchronized void start() {
        isRecording = true;
        super.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[objects.bufferSize];
        objects.ar.startRecording();
        objects.at.play();
        // The flag is checked only between reads. Stopping takes effect once the current read
        // returns.
        while (isRecording) {
            int read = objects.ar.read(buffer, 0, buffer.length);
            if (read > 0) {
                objects.at.write(buffer, 0, read);
            }
        }
        // The recorder and the track are stopped on this thread after its last write.
        objects.ar.stop();
        objects.at.stop();
    }

    public void killme() {
        isRecording = false;
    }
}

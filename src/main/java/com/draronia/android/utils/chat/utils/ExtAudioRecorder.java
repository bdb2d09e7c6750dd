/*
 * Captures microphone audio into a file along one of two paths fixed at construction.
 * MediaRecorder writes AMR itself; the WAV path opens an AudioRecord, writes a placeholder header,
 * and runs a background thread that copies sample buffers to the file. stop clears the recording
 * flag, joins the thread and rewrites the header with the final data size. All public methods are
 * synchronized and step a State value. A call in the wrong state, or any setup failure, moves it
 * to ERROR, after which only release still frees what was opened.
 */
package com.draronia.android.utils.chat.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a file: uncompressed as a 16-bit mono PCM WAV file through
 * AudioRecord, or compressed as AMR through MediaRecorder. Use: getInstance, setOutputFile,
 * prepare, start, stop, release. stop and release may come from another thread, in any order and
 * more than once; a stop before start cancels the recording.
 */
public class ExtAudioRecorder {

    private static final String TAG = "ExtAudioRecorder";
    /**
     * Tried in this order; the first rate AudioRecord accepts becomes sampleRate, which
     * writeHeader also records in the file.
     */
    private static final int[] SAMPLE_RATES = {16000, 22050, 44100};
    /**
     * Bytes of RIFF header ahead of the samples; stop subtracts it from the file length to get the
     * data size.
     */
    private static final int HEADER_SIZE = 44;

    private enum State { INITIALIZING, READY, RECORDING, STOPPED, ERROR }

    private final boolean compressed;
    /**
     * Advances INITIALIZING, READY, RECORDING, STOPPED, though stop may jump straight to STOPPED;
     * ERROR, set by fail, is never left.
     */
    private State state = State.INITIALIZING;
    private String filePath;

    private AudioRecord audioRecord;
    private int sampleRate;
    private int bufferSize;
    private RandomAccessFile wavFile;
    private Thread recordingThread;
    /**
     * Written by stop and read by the recording thread without the lock, so volatile makes the
     * cleared value visible and ends the loop in writeAudio.
     */
    private volatile boolean recording;

    private MediaRecorder mediaRecorder;

    private ExtAudioRecorder(boolean compressed) {
        this.compressed = compressed;
    }

    /**
     * A new recorder; compressed picks AMR through MediaRecorder instead of WAV.
     */
    public static ExtAudioRecorder getInstance(boolean compressed) {
        return new ExtAudioRecorder(compressed);
    }

    public synchronized void setOutputFile(String path) {
        // Ignored once past INITIALIZING, so the path cannot change under an opened recorder.
        if (state == State.INITIALIZING) {
            filePath = path;
        }
    }

    public synchronized void prepare() {
        // prepare needs a path, so without setOutputFile the recorder goes to ERROR.
        if (state != State.INITIALIZING || filePath == null) {
            fail("prepare called in state " + state, null);
            return;
        }
        try {
            if (compressed) {
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mediaRecorder.setOutputFile(filePath);
                mediaRecorder.prepare();
            } else {
                // Must come before writeHeader, which writes the sampleRate chosen here.
                openAudioRecord();
                wavFile = new RandomAccessFile(filePath, "rw");
                // Truncates any earlier content; the header written next fills the first 44 bytes,
                // so samples are appended after it.
                wavFile.setLength(0);
                writeHeader(0);
            }
            state = State.READY;
        } catch (IOException | RuntimeException e) {
            // Anything already opened stays in its field for release to free.
            fail("prepare failed", e);
        }
    }

    public synchronized void start() {
        if (state != State.READY) {
            fail("start called in state " + state, null);
            return;
        }
        try {
            if (compressed) {
                mediaRecorder.start();
            } else {
                audioRecord.startRecording();
                // Set before the thread starts so its loop does not exit at once.
                recording = true;
                recordingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        writeAudio();
                    }
                }, TAG);
                recordingThread.start();
            }
            state = State.RECORDING;
        } catch (RuntimeException e) {
            fail("start failed", e);
        }
    }

    /**
     * Ends the recording and completes the WAV header.
     */
    public synchronized void stop() {
        if (state == State.INITIALIZING || state == State.READY) {
            // Stopped before it started: a later start records nothing.
            state = State.STOPPED;
        }
        if (state != State.RECORDING) {
            return;
        }
        state = State.STOPPED;
        if (compressed) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Thrown when nothing was recorded yet; the file is then unusable.
                Log.w(TAG, "stop failed", e);
            }
            return;
        }
        // Clearing the flag lets writeAudio leave its loop after the read in progress; join then
        // waits for its last write, so the header is rewritten only once no more samples are
        // appended.
        recording = false;
        try {
            recordingThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            audioRecord.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "stop failed", e);
        }
        try {
            // Example: one second at 16000 Hz leaves a 32044-byte file, so the data size is 32000.
            writeHeader((int) (wavFile.length() - HEADER_SIZE));
        } catch (IOException e) {
            Log.e(TAG, "WAV header not written", e);
        }
        closeFile();
    }

    /**
     * Frees the microphone; a recording still running is stopped first.
     */
    public synchronized void release() {
        // stop joins the recording thread first, so the AudioRecord is not released while it is
        // still being read; the fields are then nulled so a second release frees nothing twice.
        stop();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        closeFile();
    }

    private void openAudioRecord() {
        for (int rate : SAMPLE_RATES) {
            int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize reports an unsupported configuration with a value of zero or below,
            // so that rate is skipped.
            if (minSize <= 0) {
                continue;
            }
            // About 100 ms of audio per read, never less than the platform minimum.
            int size = Math.max(minSize, rate / 10 * 2);
            // The internal buffer holds two reads, giving the recording thread room to fall
            // behind. Example: at 16000 Hz, 100 ms is 1600 samples of 2 bytes, so size is 3200 and
            // the buffer 6400 unless the minimum is larger.
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord = record;
                sampleRate = rate;
                bufferSize = size;
                return;
            }
            // A rejected record is released so it does not hold the microphone while the next rate
            // is tried.
            record.release();
        }
        // Caught in prepare as a RuntimeException, so a device accepting no rate ends in ERROR.
        throw new IllegalStateException("No sample rate accepted by AudioRecord");
    }

    private void writeAudio() {
        byte[] buffer = new byte[bufferSize];
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            // A negative count is an AudioRecord error code; the thread ends and the file keeps
            // what was written so far.
            if (read < 0) {
                Log.e(TAG, "read failed: " + read);
                return;
            }
            try {
                wavFile.write(buffer, 0, read);
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
                return;
            }
        }
    }

    /**
     * The 44-byte RIFF header of a 16-bit mono PCM file with dataSize bytes of samples.
     */
    private void writeHeader(int dataSize) throws IOException {
        // Mono 16-bit samples take 2 bytes each, so the byte rate is twice the sample rate.
        int byteRate = sampleRate * 2;
        wavFile.seek(0);
        wavFile.writeBytes("RIFF");
        // RandomAccessFile writes big-endian while RIFF fields are little-endian, hence every
        // reverseBytes. This size counts all bytes after the first 8: the remaining 36 header
        // bytes plus the data.
        wavFile.writeInt(Integer.reverseBytes(36 + dataSize));
        wavFile.writeBytes("WAVEfmt ");
        wavFile.writeInt(Integer.reverseBytes(16));
        // Format 1 is PCM, then 1 channel; further down come the block alignment of 2 bytes and 16
        // bits per sample.
        wavFile.writeShort(Short.reverseBytes((short) 1));
        wavFile.writeShort(Short.reverseBytes((short) 1));
        wavFile.writeInt(Integer.reverseBytes(sampleRate));
        wavFile.writeInt(Integer.reverseBytes(byteRate));
        wavFile.writeShort(Short.reverseBytes((short) 2));
        wavFile.writeShort(Short.reverseBytes((short) 16));
        wavFile.writeBytes("data");
        wavFile.writeInt(Integer.reverseBytes(dataSize));
        // Returns the file pointer to the end so sample writes continue after what is already
        // there.
        wavFile.seek(wavFile.length());
    }

    private void closeFile() {
        if (wavFile != null) {
            try {
                wavFile.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
            wavFile = null;
        }
    }

    private void fail(String message, Exception e) {
        Log.e(TAG, message, e);
        // Since ERROR is never left, later prepare and start calls fail again and stop returns
        // without action.
        state = State.ERROR;
    }
}

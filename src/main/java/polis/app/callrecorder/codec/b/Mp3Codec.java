/*
 * Encodes 16-bit PCM buffers to MP3 on a background thread and hands each encoded chunk to an
 * Mp3Writer. onAudioData copies each incoming buffer into a synchronized queue and wakes the
 * worker through the shared lock. run takes buffers oldest first, encodes each into one reused
 * output array and enqueues the result on the writer. startEncoding builds the encoder and starts
 * the worker; stopEncoding joins the worker, then encodes what is still queued on the calling
 * thread before closing the encoder. setWriter has to be called before the first buffer is
 * encoded, since the writer is used directly.
 */
package polis.app.callrecorder.codec.b;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.codec.AudioDataListener;
import polis.app.callrecorder.codec.lib.mp3.AndroidLame;
import polis.app.callrecorder.codec.lib.mp3.LameConfig;

/**
 * Worker that encodes PCM buffers to MP3
 */
public class Mp3Codec extends AudioDataListener implements Runnable {
    
    /**
     * Set by startEncoding and cleared by stopEncoding; volatile so the worker's loop sees the
     * change.
     */
    private volatile boolean running;
    
    private int sampleRate = 0;    
    /**
     * Copied PCM buffers, oldest first; synchronized so onAudioData can add while the worker
     * removes.
     */
    private List<short[]> pending;
    private final Object lock;
    
    private AndroidLame encoder;
    /**
     * Reused for every encode, so its content lasts only until the next one; this works because
     * Mp3Writer.enqueue copies the bytes it is given.
     */
    private byte[] outBuffer;    
    private Thread thread;
    
    private Mp3Writer writer;
    
    /**
     * Constructor
     * @param sampleRate audio data sample rate
     */
    public Mp3Codec(int sampleRate){
        
        this.sampleRate = sampleRate;
        this.pending = Collections.synchronizedList(new LinkedList<short[]>());
        this.lock = new Object();
        // 7200 bytes plus 1.5 times twice the sample rate; at 8000 Hz that is 7200 + 24000 = 31200
        // bytes.
        outBuffer = new byte[(int) (7200 + (sampleRate * 2 * 1.5))];
        
    }

    public void startEncoding() {
        if(!running) {
            running = true;
            // One output channel at bitrate 32, with the output sample rate equal to the input
            // rate.
            this.encoder = new LameConfig()
                .setInSampleRate(sampleRate)
                .setOutChannels(1)
                .setOutBitrate(32)
                .setOutSampleRate(sampleRate)
                .build();
            thread = new Thread(this);
            thread.start();
        }
    }
    
    public void setWriter(Mp3Writer writer){
        this.writer = writer;
    }
        
    @Override
    public void onAudioData(short[] data, int size) {
    	// Buffers shorter than 160 samples are dropped without being queued.
    	if(size < 160) return;
        // Only the first size samples are copied, so the queued array is independent of the
        // caller's and its length equals size, which encode later uses as the sample count.
        short[] tmp = new short[size];
        System.arraycopy(data, 0, tmp, 0, size);
        pending.add(tmp);
        synchronized(lock) {
            lock.notify();
        } 
    }

    public void stopEncoding() {
        if(running){
            AppLog.log("Mp3Codec", "Stop Recording");            
            // Wakes the worker if it is blocked in lock.wait(); once running is false its loop
            // ends.
            thread.interrupt();
            running = false;
            // The worker is waited for, so that it no longer encodes when this thread takes over.
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
            // Buffers still queued are encoded here on the caller's thread, so audio received
            // before the stop still reaches the writer.
            while (pending.size() > 0) {
                try {
                    short[] buffer = pending.remove(0);
                    int size = encoder.encode(buffer, buffer, buffer.length, outBuffer);
                    if(size > 0) writer.enqueue(outBuffer, size);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The encoder is closed only after the last queued buffer has been encoded.
            encoder.close();
            AppLog.log("Mp3Codec", "Stoped");        
        }
    }

    @Override
    public void run() {
        while (this.running) {
            synchronized (lock) {
                // After any wake-up the loop re-checks running and the queue, so an interrupt or
                // spurious wake-up only loops.
                if (!(this.pending.size() > 0)) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    try {
                        short[] buffer = pending.remove(0);
                        // The same mono buffer is passed for both channel arguments.
                        int size = encoder.encode(buffer, buffer, buffer.length, outBuffer);
                        if(size > 0) writer.enqueue(outBuffer, size);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    
    
    
}

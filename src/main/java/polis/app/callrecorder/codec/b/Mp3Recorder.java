/*
 * Audio capture thread for the MP3 path: sets a larger read size and, on start, allocates the
 * sample buffer, begins recording and runs itself on a new thread.
 */
package polis.app.callrecorder.codec.b;

import android.content.Context;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.codec.AudioRecordThread;

public class Mp3Recorder extends AudioRecordThread {

    public Mp3Recorder(int source, int sampleRate, Context context) {
        super(source, sampleRate, context);        
        // Reads are twice minBufferSize.
        readSize = minBufferSize * 2;    
    }
    
    @Override
    public void start(){
        // A second start while recording only logs.
        if(this.recording) {
            AppLog.log("Mp3Recorder", "is recoding");
        }else{
            // For example, 8000 Hz gives 80000 shorts.
            int bSize = sampleRate * 2 * 1 * 5;
            this.buffer = new short[bSize];
            this.recorder.startRecording();
            this.recording = true;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }
   

}

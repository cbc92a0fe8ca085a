/*
 * Records 16-bit mono PCM straight into a WAV file and, on stop, finishes the header and hands the
 * file to RecordingSaver with the call details. The constructor opens the file and writes a
 * 44-byte header whose two size fields are zero. run reads byte chunks from the recorder, appends
 * them, adds their length to dataBytes and tracks the largest sample in peak. stop calls the
 * superclass stop, seeks back to patch the sizes from dataBytes and closes the file. Listeners are
 * ignored, so the audio goes only to the file.
 */
package polis.app.callrecorder.codec.c;

import android.content.Context;
import android.media.AudioRecord;

import java.io.RandomAccessFile;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.codec.AudioDataListener;
import polis.app.callrecorder.codec.AudioRecordThread;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.service.RecordingSaver;

public class WavRecorder extends AudioRecordThread {
    
    /**
     * True from a successful header write until close; run appends audio only while it is set.
     */
    private boolean writing = false;
    
    private RandomAccessFile file;
       
    private String path, contactName, phoneNumber;
    /**
     * dataBytes counts PCM bytes after the header; peak starts at 0 so it never goes negative;
     * readCount stops at 5, so only the first read can report a busy recorder.
     */
    private int dataBytes, peak = 0, readCount = 0, bufferSamples;
    private Context context;
    private long callDate;
    private byte[] readBuffer;
    
    public WavRecorder(int source, String filePath, int sampleRate, Context context, String contactName, String phoneNumber, long callDate) {
        super(source, sampleRate, context);
        AppLog.log("TAG"," Constructor");
        this.context = context;
        path = filePath;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.callDate = callDate;
        // A quarter of minBufferSize in samples, at 2 bytes each: minBufferSize 1280 gives 320
        // samples and a 640-byte read buffer.
        bufferSamples = minBufferSize / 4; 
        readBuffer = new byte[bufferSamples * 16 / 8 * 1];
        peak = 0;
        openFile(filePath);
    }
        
    private short toShort(byte a, byte b) {
        // Little-endian pair: a is the low byte, masked to stop sign extension, b the signed high
        // byte; a=0x10, b=0x02 gives 0x0210 = 528.
        return (short) (((b) << 8) | ((a) & 0xff));
    }
    
    private void openFile(String path) {
        try{
            file = new RandomAccessFile(path, "rw");
            // Truncates any earlier content so the header starts at offset 0.
            file.setLength(0);
            file.writeBytes("RIFF");
            // RIFF size placeholder at offset 4, patched in stop.
            file.writeInt(0);
            file.writeBytes("WAVE");
            file.writeBytes("fmt ");
            // RandomAccessFile writes big-endian, so reverseBytes stores the values little-endian
            // as WAV needs: fmt size 16, format 1, channel count 1.
            file.writeInt(Integer.reverseBytes(16));
            file.writeShort(Short.reverseBytes((short) 1));
            file.writeShort(Short.reverseBytes((short) 1));
            file.writeInt(Integer.reverseBytes(sampleRate));
            // Byte rate is sampleRate times 2 bytes times 1 channel; 8000 Hz gives 16000.
            file.writeInt(Integer.reverseBytes(sampleRate * 2 * 1));
            file.writeShort(Short.reverseBytes((short) (2)));
            file.writeShort(Short.reverseBytes((short) 16));
            file.writeBytes("data");
            // Data size placeholder at offset 40, patched in stop.
            file.writeInt(0);
            writing = true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    @Override
    public void start() {
        // Counting restarts at each start so the patched sizes cover only this recording.
        dataBytes = 0;
        super.start();        
    }
    
    @Override
    public void setListener(AudioDataListener listener) {
        // ignore
    }
    
    @Override
    public void stop() {
        super.stop();
        try{
            // The RIFF size at offset 4 is 36 + dataBytes, so 16000 data bytes give 16036; offset
            // 40 holds dataBytes itself.
            file.seek(4);
            file.writeInt(Integer.reverseBytes(36+dataBytes));
            file.seek(40);
            file.writeInt(Integer.reverseBytes(dataBytes));
            file.close();
            writing = false;

            // Reached only if patching and closing threw nothing.
            RecordingSaver.save(context, contactName, phoneNumber, callDate, path);
        }catch (Exception ex){
        	ex.printStackTrace();
        	AppLog.log("WavRecorder",ex.toString());
        	AppLog.log("WavRecorder",ex.getMessage());
        }
    }
    
    @Override
    public void run() {
        while(recording){
            int bufferReadResult = recorder.read(readBuffer, 0, readBuffer.length); 
            if(readCount < 5) readCount++;
            if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) AppLog.log("WavRecorder","ERROR_INVALID_OPERATION");
            else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) AppLog.log("WavRecorder","ERROR_BAD_VALUE");
            else if (bufferReadResult == 0){
                if (readCount == 1) {
                	AppLog.log("WavRecorder","ANOTHER RECORDER IS RUNNING");
                    
                    NotificationHelper notificationHelper = NotificationHelper.getInstance();
                    notificationHelper.dismissAll(context);
                    notificationHelper.showErrorNotification(context, context.getString(R.string.another_call_recording_app_is_running));
                }
            }
            else if (bufferReadResult > 0 && writing){
                try{
                    file.write(readBuffer, 0, bufferReadResult);
                    dataBytes += bufferReadResult;
                	// Scans bufferReadResult / 2 samples, so an odd trailing byte is not looked
                	// at.
                	for (int i = 0; i < bufferReadResult / 2; i++) { 
                        short curSample = toShort(readBuffer[i * 2], readBuffer[i * 2 + 1]);
                        if (curSample > peak){
                            peak = curSample;
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    AppLog.log("WavRecorder",ex.toString());
                    AppLog.log("WavRecorder",ex.getMessage());
                    // A failed write stops recording and finishes the header with the bytes
                    // counted so far.
                    stop();
                }
            }
        }
    }

}

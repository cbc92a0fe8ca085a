/*
 * Writes encoded byte chunks to a file on a background thread. enqueue copies each chunk into a
 * synchronized queue and notifies the shared lock; run removes chunks oldest first and writes and
 * flushes each through a buffered DataOutputStream once a stream is open. start opens the file if
 * no stream exists and launches the worker; stop joins the worker, writes what is still queued on
 * the calling thread, closes the stream and clears stream and file so a later start opens the file
 * again. Chunks enqueued before the stream opens wait in the queue.
 */
package polis.app.callrecorder.codec.b;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import polis.app.callrecorder.AppLog;

public class Mp3Writer implements Runnable{

    /**
     * Volatile so the worker loop sees stop clear it.
     */
    private volatile boolean running = false;
    
    private DataOutputStream stream;
    private File file;
    
    /**
     * Byte chunks in arrival order; synchronized so enqueue and the worker can use it at once.
     */
    private List<byte[]> queue; 
    private final Object lock;
    
    private Thread thread;
    
    public Mp3Writer(){
        queue = Collections.synchronizedList(new LinkedList<byte[]>());
        lock = new Object();
    }
    
    public void stop() {
        if(running) {
            running = false;
            // Wakes the worker from lock.wait(); with running already false its loop ends.
            this.thread.interrupt();
            // The worker is waited for, so that it no longer writes when this thread takes over.
            try {
                this.thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            this.thread = null;
            
            if(this.stream != null) {
                // Each leftover chunk is removed before writing, so one that fails is skipped and
                // the rest still go out.
                while(queue.size() > 0){
                    try{
                        byte[] data = queue.remove(0);
                        stream.write(data, 0, data.length);
                        stream.flush();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                
                try{
                    stream.close();
                }catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
            
            AppLog.log("Mp3Writer", "Stopped");
            
            // A null stream makes the next start open the file again.
            this.stream = null;
            this.file = null;
        }
    }

    public void start(String filePath) {
        if(!running) {
            running = true;
            // A stream left open by an earlier open call is reused instead of being reopened.
            if(stream == null){
                open(filePath);
            }
            thread = new Thread(this);
            thread.start();
        }
    }
    
    public void enqueue(final byte[] data, int size) {
        // Copies the first size bytes, so the caller can reuse its array right away, as Mp3Codec
        // does with its output buffer.
        byte[] tmp = new byte[size];
        System.arraycopy(data, 0, tmp, 0, size);
        queue.add(tmp);
        synchronized(lock) {
            lock.notify();
        } 
    }
    
    public void open(String filePath) {
        File file = new File(filePath);
        
        // An existing file is deleted and recreated so writing starts from an empty file.
        if(file.exists())
            file.delete();
        
        try {
            file.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        DataOutputStream stream = null;
        
        try{
            FileOutputStream fos = new FileOutputStream(filePath);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            stream = new DataOutputStream(bos);            
        }catch(FileNotFoundException ex) {
            ex.printStackTrace();
        }
        
        // Fields are set only when both the file and the stream exist; otherwise stream stays null
        // and run keeps waiting instead of writing.
        if(file.exists() && stream != null){            
            this.file = file;
            this.stream = stream;
            
            // Wakes a worker that was waiting because chunks were queued while no stream was open.
            synchronized(lock) {
                lock.notify();
            } 
        }
        
    }
    
    @Override
    public void run() {
        while(running){
            synchronized(lock) {
                // Writes only with data queued and a stream open; otherwise it waits for enqueue,
                // open or an interrupt.
                if(queue.size() != 0 && this.stream != null){
                    try{
                        // The chunk is removed before it is written, so a chunk that fails to
                        // write is dropped instead of being tried again forever.
                        byte[] data = queue.remove(0);
                        stream.write(data, 0, data.length);
                        stream.flush();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }else{
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

}

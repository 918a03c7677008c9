/*
 * Records stereo 16-bit PCM at 8000 Hz from the microphone, using the voice-communication source.
 * It sends the audio in UDP datagrams to port 5002 of a fixed module address until requestStop is
 * called. Each datagram has a 4-byte header, whose last byte carries TwtModuleService.pttEnabled,
 * followed by the bytes just read. The socket and address are created lazily and dropped on
 * errors, so the next pass of the loop builds them again. The recorder is released however the
 * thread ends.
 */
package com.galnono.tarc.service;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

//------------------------------------------------------------------------------
/**
 * Audio microphone input sampling and stream 
 * output thread for module
 */
class MicStreamThread extends Thread
{
    //--------------------------------------------------------------------------
    MicStreamThread(TwtModuleService _service) {service=_service;}

    /**
     * The volatile flag is checked only at the top of each pass, so the current read and send
     * finish before the thread exits.
     */
    public void requestStop() {stopRequested=true;}
    
    //--------------------------------------------------------------------------
    public void run() {
        Log.v(TwtModuleService.TAG,"Hello from MicToModuleThread"+Thread.currentThread().getId());

        AudioRecord recorder = null;
        try {
            // Uses the same rate, channel and encoding as the recorder below, so the minimum
            // buffer fits that exact format.
            int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            recorder = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, 
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);

            recorder.startRecording();

            // 4 header bytes followed by up to 720 bytes of audio
            byte[] buffer = new byte[724];

            // Header bytes 0 to 2 always stay zero; only byte 3 changes per packet.
            buffer[0] = 0;
            buffer[1] = 0;
            buffer[2] = 0;
            buffer[3] = 0;

            int amount;

            DatagramSocket moduleSocket = null;
            InetAddress moduleAddr = null;

            while (!stopRequested) {
                try {
                    // A socket dropped by an exception handler is replaced here on the next pass.
                    if (moduleSocket == null)
                        moduleSocket = new DatagramSocket();

                    if (moduleAddr == null)
                        moduleAddr =  InetAddress.getByName("fd73:1574:a048:1c1e::1");

                    // Audio is written after the header at offset 4, and amount is the byte count
                    // read. At 4 bytes per stereo 16-bit frame, a full 720 bytes is 180 frames, or
                    // 22.5 ms at 8000 Hz.
                    amount = recorder.read(buffer, 4, 720); 
                    DatagramPacket moduleTxPacket = new DatagramPacket( buffer, amount+4, moduleAddr,5002);
                    // Header byte 3 carries the push-to-talk state
                    buffer[3] = service.pttEnabled ? (byte)1 : (byte)0;
                    moduleSocket.send(moduleTxPacket);
                }

                catch (UnknownHostException e) {
                    Log.e(TwtModuleService.TAG,"MicToModuleThread: UnknownHost exception:" + e.getMessage());
                    // Both are cleared, so the next pass resolves the address again and opens a
                    // new socket.
                    moduleSocket = null;
                    moduleAddr = null;
                }

                catch (SocketException e) {
                    Log.e(TwtModuleService.TAG,"MicToModuleThread SocketException: " + e.toString());
                    // Only the socket is dropped; the resolved address is kept.
                    moduleSocket = null;
                }

                catch (IOException e) {
                    Log.e(TwtModuleService.TAG,"MicToModuleThread IOException" + e.toString());
                    moduleSocket = null;
                }
            }
            Log.v(TwtModuleService.TAG,"MicToModuleThread exiting loop");
        }

        catch (Exception e) {Log.e(TwtModuleService.TAG,"MicToModuleThread: exiting"+ e.getMessage());}

        finally {
            // release() also stops the recording, so the microphone is free for the next recorder
            if (recorder != null) recorder.release();
        }
    }
    
    //--------------------------------------------------------------------------
    private volatile boolean  stopRequested = false;
    /**
     * Read on every pass, so a change to pttEnabled shows up in the next packet.
     */
    final TwtModuleService    service;
}

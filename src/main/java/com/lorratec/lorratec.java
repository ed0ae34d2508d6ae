/*
 * Copies microphone audio to the speaker on a background thread, as a non-visible App Inventor
 * extension. StartEcho builds a recorder and a track with one shared buffer size, starts both, and
 * launches a loop that reads chunks from the microphone and writes them to the track. StopEcho
 * ends that loop and releases both objects. The volume and pitch calls act on the track only after
 * StartEcho has created it. A property sets or clears the window's keep-screen-on flag.
 */
package com.lorratec;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.WindowManager;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;

import java.nio.ByteBuffer;

@DesignerComponent(
   version = lorratec.VERSION,
   description = "A simple Mic Loop Echo",
   category = ComponentCategory.EXTENSION,
   nonVisible = true,
   iconName = "https://images.example/media/appyico.png"
   )
@SimpleObject(external = true)
@UsesPermissions(
   permissionNames = "android.permission.RECORD_AUDIO")
public class lorratec extends AndroidNonvisibleComponent implements Component
{
   public static final int VERSION = 1;
   private ComponentContainer container;
   private Context context;		
   private static final String LOG_TAG = "lorratec";
   private Activity Activ;
   /**
    * The worker thread reads this flag on each pass, so it is volatile; StopEcho sets it false,
    * and startEcho sets it true again before a new loop starts.
    */
   private volatile boolean mIsMicON = true;
   /**
    * This is checked per chunk, so turning it off mutes output while the microphone keeps being
    * read and its data is dropped.
    */
   private volatile boolean mIsMicToSpeakerEnabled = false;
   /**
    * The minimum buffer size for the recorder, reused as the track's buffer and as the size of
    * each chunk the loop copies.
    */
   private int bufferSize;
   private AudioRecord mRecorder; //Microphone
   private AudioTrack mSpeaker; //Speakerphone  
   private Thread mLoop; // the echo loop, null while no echo runs
   private boolean keepScreenOn = false; //Default is false

   private final Activity activity;
   private String result;

   private boolean havePermission = false;

   public static final int STATE_UNINITIALIZED = 0;
   private static final float VOLUME_MIN = 0.0f; // 0% sound
   private static final float VOLUME_MAX = 1.0f; // 100%
   private static final int SAMPLE_RATE_HZ_MIN = 4000; // Hz
   private static final int SAMPLE_RATE_HZ_MAX = 48000; // Hz

   private static final int SAMPLE_RATE = 44100;     //DEFAULT SAMPLE RATE
   private static final int SAMPLE_RATE_INDEX = 4;
   private static final int CHANNELS = 1;
   private static final int BIT_RATE = 32000;
   
  

   public lorratec(ComponentContainer container)
   {
      super(container.$form());
      this.container = container;
      context = container.$context();
      Log.d("", "lorratec");
      activity = container.$context();
   }
   
  

   @SimpleFunction(description = "Enables Echo Extension, On Off") 
   public void SetEchoState(boolean state) {
  	 mIsMicToSpeakerEnabled = state;
   }
   
   @SimpleFunction(description = "Sets Output Speaker, Volume") 
   public void SetEchoVolume(float value) {
   	 // Before StartEcho has made a track, the call does nothing.
   	 if (mSpeaker != null) {
        	float maxValue = AudioTrack.getMaxVolume();
        	// value is a percentage of the maximum volume
        	float valueSet = value * maxValue / 100.0f;
        	
            	mSpeaker.setStereoVolume(valueSet, valueSet);
          }
   }
   
   @SimpleProperty(category = PropertyCategory.BEHAVIOR)
   public boolean KeepScreenOn() {
    	return keepScreenOn;
  }

  public String Result() {
        return result;
  }
   
   @DesignerProperty(editorType = "boolean", defaultValue = "False")
   @SimpleProperty(description = "Check Enable to keep screen active and awake when App has focus. default is FALSE")
   public void KeepScreenOn(boolean enable) {
     // The window flag is changed only when the value differs, so setting the same value twice
     // does nothing.
     if (keepScreenOn != enable) {
        keepScreenOn = enable;
   
        if (enable) {
            container.$form().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   	} else  {
            container.$form().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   	}
     }
   }
   
   
   @SimpleFunction(description = "Sets Pitch Value") 
   public void SetEchoPitch(float playbackvalue) {
   	if (mSpeaker != null) {
        	// Multiplying and dividing by the same constant cancels out, so the value passes
        	// through and is cut to an int as the playback rate in Hz.
        	float userPlayBackRate = playbackvalue * BIT_RATE / BIT_RATE;
        	mSpeaker.setPlaybackRate((int) userPlayBackRate);
}	
}

   @SimpleFunction(description = "Stops Echo")
   public void StopEcho() {
	if (mLoop == null) {
	   return; // no echo runs
	}
	// ends the echo loop in the worker thread
	mIsMicON = false;
	// The recorder and track are released here, so the next start builds new ones.
	mRecorder.stop();
	// Stopping ends a read under way; the loop is awaited before anything it uses is released.
	try {
	   mLoop.join();
	} catch (InterruptedException e) {
	   // This restores the interrupt status so the caller can still see it; the release steps
	   // below run anyway.
	   Thread.currentThread().interrupt();
	}
	mLoop = null;
	mRecorder.release();
	mSpeaker.stop();
	mSpeaker.release();
    }
    
	
   @SimpleFunction(description = "Starts Echo")
   public void StartEcho() {
   	startEcho();
}
   
   private void startEcho() {
         // Without this guard, a second start would replace the fields the running loop still
         // reads.
         if (mLoop != null) {
            return; // a running echo is left as it is
         }
         bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                 AudioFormat.CHANNEL_IN_STEREO,
                 AudioFormat.ENCODING_PCM_16BIT);
                
         mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
       	                           AudioFormat.CHANNEL_IN_STEREO,
                 AudioFormat.ENCODING_PCM_16BIT,
                 bufferSize);
            
        mSpeaker = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                 AudioFormat.CHANNEL_IN_STEREO,
                 AudioFormat.ENCODING_PCM_16BIT,
                 bufferSize,
                 AudioTrack.MODE_STREAM);
                
        // The track plays and the recorder starts before the thread exists, so its first read and
        // write find both running.
        mSpeaker.play();
        mRecorder.startRecording();
        // Resets the flag a previous StopEcho left false; without it the new loop would exit at
        // once.
        mIsMicON = true;

        // copies microphone input to the speaker until the echo is stopped
        mLoop = new Thread(new Runnable() {
            @Override
            public void run() {
                // The recorder fills a direct buffer that is reused for every read.
                ByteBuffer bytes = ByteBuffer.allocateDirect(bufferSize);
                byte[] b = new byte[bufferSize];
               
                while (mIsMicON) {
                     int bytesRead = mRecorder.read(bytes, bufferSize);
                     // get copies bufferSize bytes into the array, and rewind sets the position
                     // back to zero so the next read and get start at the front.
                     bytes.get(b);
                     bytes.rewind();
                 if (mIsMicToSpeakerEnabled) {
                     // Only the byte count from this read is written, so a short read sends no
                     // stale bytes from the previous chunk.
                     mSpeaker.write(b, 0, bytesRead);
                    }      
               }
           }
        });
        mLoop.start();
    }
}

/*
 * Plays alert feedback: vibration patterns, a ringtone that stops after five seconds, and, for
 * waypoint alerts, spoken text or queued audio clips. Before sound plays, raiseVolume can save a
 * stream's volume and set it to maximum, and it takes transient audio focus. restoreVolume puts
 * the saved level back and gives up focus, so the two are called in pairs. The statics
 * vibrationEnabled, savedVolumes, focusListener, lastAudioTime and audioPlaying are shared by all
 * callers and by the background threads that end ringtones and audio queues.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertPlayer {
	/**
	 * Typed as Object but always holds an OnAudioFocusChangeListener, so the same instance reaches
	 * both requestAudioFocus and abandonAudioFocus. It is null between a release and the next
	 * request.
	 */
	private static Object focusListener;
	
	/**
	 * The first exception in any vibrate method clears this for the rest of the process, and from
	 * then on all three methods return at once.
	 */
	public static boolean vibrationEnabled = true;
	public static 	void vibrateLong(){
		if (!vibrationEnabled)	return;
		if (!Aplicacion.instance.settings.vibrateOnAlerts) return;
		try {
			Vibrator vibrator = (Vibrator)Aplicacion.instance.getSystemService(Context.VIBRATOR_SERVICE);
			// Read as off 100 ms, on 100 ms, off 100 ms, on 100 ms, which gives two short buzzes.
			// The repeat index -1 plays the pattern once.
			long[] pattern = {100,100,100,100};
			vibrator.vibrate(pattern,-1);
		}
		catch (Exception e) {
        	vibrationEnabled = false;
        }
	}

	/**
	 * Gives the same double buzz as vibrateLong but does not check the vibrateOnAlerts setting.
	 */
	public 	static void vibrate2(){
		if (!vibrationEnabled)	return;
		try {
			Vibrator vibrator = (Vibrator)Aplicacion.instance.getSystemService(Context.VIBRATOR_SERVICE);
			long[] pattern = {100,100,100,100};
			vibrator.vibrate(pattern,-1);
		}
		catch (Exception e) {
        	vibrationEnabled = false;
        }
	}

	public 	static void vibrateShort(){
		if (!vibrationEnabled)	return;
		try {
			Vibrator vibrator = (Vibrator)Aplicacion.instance.getSystemService(Context.VIBRATOR_SERVICE);
			// Starts with no delay and buzzes once for 30 ms.
			long[] pattern = {0,30};
			vibrator.vibrate(pattern,-1);
		}
		catch (Exception e) {
        	vibrationEnabled = false;
        }
	}
	
	/**
	 * Holds one saved level per stream type. Each raiseVolume for a stream should be matched by a
	 * restoreVolume before that stream is raised again, or the saved level is overwritten.
	 */
	private static HashMap<Integer,Integer> savedVolumes = new HashMap<Integer, Integer>();
	
	public static void raiseVolume(int streamType) {
		Aplicacion app = Aplicacion.instance;
		AudioManager aM  = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		// The volume is saved and raised only when maxVolumeOnAlerts is set, but focus is
		// requested in every case.
		if (app.settings.maxVolumeOnAlerts) {
	        savedVolumes.put(streamType, (int)aM.getStreamVolume(streamType));
	        aM.setStreamVolume(streamType, aM.getStreamMaxVolume(streamType), 0);
		}
        AlertPlayer.requestFocus(aM, streamType);
	}
	
	public static void restoreVolume(int streamType) {
		Aplicacion app = Aplicacion.instance;
		AudioManager aM  = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		if (app.settings.maxVolumeOnAlerts) {
			// Puts back the level that raiseVolume stored for this same stream type.
			aM.setStreamVolume(streamType, savedVolumes.get(streamType), 0);
		}
		releaseFocus(aM);
	}
	
	private static void requestFocus(AudioManager aM, int streamType) {
		// Created on first use after each release, so request and abandon share one listener
		// object.
		if (focusListener==null) focusListener = new AudioManager.OnAudioFocusChangeListener() {
			
			@Override
			public void onAudioFocusChange(int focusChange) {
				// focus changes are ignored
			}
		};
		// Transient gain asks other apps to pause or duck for a short time rather than stop for
		// good.
		aM.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	private static void releaseFocus(AudioManager aM) {
		aM.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) focusListener);
		// Cleared so the next requestFocus builds a new listener.
		focusListener = null;
	}
    	
	public static void playRingtone(final String ringtoneUri) {
		if (Aplicacion.instance.settings.wakeLockOnAlerts) Aplicacion.instance.acquireShortWakeLock();
        Uri notificationUri = null;
        
    	// The URI comes from the argument if one is given, otherwise from the default notification
    	// sound, otherwise from the default alarm sound. If all are null, nothing plays.
    	if (ringtoneUri!=null)
    		notificationUri = Uri.parse(ringtoneUri);
    	else {
	        notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        if (notificationUri == null) { 
	        	notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	        }
    	}
        
        if (notificationUri!=null) {
        	final Ringtone ringtone = RingtoneManager.getRingtone(Aplicacion.instance, notificationUri);
        	if (ringtone!=null){
        		raiseVolume(ringtone.getStreamType());
        		ringtone.play();
        		// stops the ringtone after five seconds and restores the volume
        		new Thread(){
        			@Override
        			public void run(){
        				try {
							sleep(5000);
						} catch (InterruptedException e) {
						}
        				if (ringtone!=null){
        					if (ringtone.isPlaying())ringtone.stop();
        				}
        				// Runs whether or not the ringtone was still playing, which balances the
        				// raiseVolume above.
        				restoreVolume(ringtone.getStreamType());
        			}
        		}.start();
        	}
        }
    }
	
	/**
	 * The stream that both TTS speech and waypoint audio clips raise and restore.
	 */
	final static int STREAM_FOR_ROUTING = AudioManager.STREAM_MUSIC; 
	
	private static long lastAudioTime;
	private static boolean audioPlaying;
	/**
	 * Tries speech first. Clips are used only if nothing was spoken, and a ringtone only if there
	 * were no clips. It is synchronized so lastAudioTime and audioPlaying are checked and set by
	 * one caller at a time.
	 */
	public synchronized static void alertForTrack(Waypoint wi, double fFactor) {
		String textToSpeech = null;
		if (Aplicacion.instance.settings.wakeLockOnAlerts) Aplicacion.instance.acquireShortWakeLock();
    	boolean noAudioNoText = true;
    	// TTS
    	if (Aplicacion.instance.settings.ttsEnabled) {
	    		Speech speech = Speech.getInstance();
	    		if ( Aplicacion.instance.settings.speakWaypointName && wi.label!=null ) {
	    			noAudioNoText = false;
	    			// Warning-category waypoints speak their type name in place of their label.
	    			if (wi.type.category == Waypoint.Category.AVISO){
	    				textToSpeech = wi.type.name;
	    				speech.speak(textToSpeech,TextToSpeech.QUEUE_ADD);
	    			}
	    			else {
	    				textToSpeech = wi.label;
	    				speech.speak(textToSpeech,TextToSpeech.QUEUE_ADD);
	    			}	
	    		}
	    		if ( wi.description!=null ) {
	    			noAudioNoText = false;
	    			textToSpeech = wi.description;
	    			speech.speak(textToSpeech,TextToSpeech.QUEUE_ADD);
	    		}
	    		if (!noAudioNoText) {
	    			// fFactor is the distance to the waypoint in metres, spoken in distanceUnit and
	    			// truncated to an int.
	    			int distance = (int) (Aplicacion.instance.settings.distanceFactor * fFactor);
					speech.speak(String.valueOf(distance)+Aplicacion.instance.settings.distanceUnit,TextToSpeech.QUEUE_ADD);
	    		}		
			
    	}
    	// Set to false as soon as audio attachments exist, even when the throttle below skips
    	// them, so a skipped clip does not fall back to the ringtone.
    	boolean noMediaAudio = true;
    	// AUDIOS
    	if (noAudioNoText){
	    	if (Aplicacion.instance.settings.playWaypointAudio && wi.attachments.size()>0){
	    		final ArrayList<String> audios = new ArrayList<String>(); 
	    		for (MediaAttachment ma:wi.attachments)
	    			if (ma.type.equals(MediaAttachment.MediaType.AUDIO)){
	    				audios.add(ma.getPath());
	    			}
	    		if (audios.size()>0) {
	    			noMediaAudio = false;
	    			long currentTime = System.currentTimeMillis();
	    			// Starts a queue if more than 120 s have passed since the last start or no
	    			// queue is playing, and at least 20 ms in any case. Example: a queue started
	    			// at t=0 and still playing blocks a call at t=60000 but not one at t=130000.
	    			if  ( (currentTime - lastAudioTime > 120000 || !audioPlaying) && (currentTime - lastAudioTime > 20)) {
	    				lastAudioTime = currentTime;
	    				audioPlaying = true;
	    				playAudioQueue(audios);
	    			}
	    		}
	    	}
    	}
		// RINGTONE
    	if (noAudioNoText && noMediaAudio) AlertPlayer.playRingtone( Prefs.getString("app_ringtone_wpt") );
	}
	
	/**
	 * Plays the files in list order on one MediaPlayer in a new thread. The list is consumed as it
	 * goes, so the caller must pass a list it does not reuse.
	 */
	private static void playAudioQueue(final ArrayList<String> files){
		 new Thread(){		 
			 final MediaPlayer player = new MediaPlayer(); 
			
			 @Override
			 public synchronized void run(){
				player.setOnErrorListener(new MediaPlayer.OnErrorListener(){
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						interrupt();
						return false;
					}}
				);
				
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) {
						 interrupt();
					}
				});	
				// Raised once for the whole queue, so the level saved is the one from before it.
				AlertPlayer.raiseVolume(AlertPlayer.STREAM_FOR_ROUTING);
				// plays the files one after another; completion interrupts the wait
				while (true) {

					try {

					    player.setDataSource(files.get(0));
					    player.prepare();
					    player.start();				
					    // Each file gets at most 120 s. If the wait times out without an
					    // interrupt, the loop falls through and ends the whole queue.
					    this.wait(120000);
					} 
					catch (Exception e){
						if (e instanceof InterruptedException) {
							player.reset();
							// Drops the finished file. The loop continues only while files remain.
							files.remove(0);
							if (files.size()>0) continue;
						}
						else Log.e("oruxmaps-->",e.getMessage());
					}	

					// Reached after the last file, after a timeout or after any other exception,
					// so volume, focus and the player are released on every exit path.
					player.release();
					AlertPlayer.restoreVolume(AlertPlayer.STREAM_FOR_ROUTING);	
					// Lets alertForTrack start a new queue without waiting for the 120 s window.
					audioPlaying = false;
					return;
				}
		   }
		}.start();		
	}
}

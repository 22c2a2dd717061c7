/*
 * Speaks text through a single lazily created TextToSpeech engine. Text given before the engine's
 * onInit succeeds is kept in waiting and replayed in order once the language is set.
 * pendingUtterances counts queued utterances: the first one raises the routing stream's volume,
 * and the completion that brings the count back to zero restores it. shutdown resets this state so
 * the next speak starts the engine again.
 */
package unnamed;

import android.speech.tts.TextToSpeech;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Speech implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	private static Speech instance;
	private TextToSpeech tts;
	private boolean ready;
	/**
	 * Raised by each speak that reaches the engine and lowered by each completion callback. Volume
	 * is raised while it is above zero.
	 */
	private int pendingUtterances;
	private ArrayList<SpeechCallback> listeners;
	private HashMap<String, String> params;
	/**
	 * Holds text from speak calls made while ready is false. It is emptied after onInit replays
	 * it.
	 */
	private ArrayList<String> waiting = new ArrayList<String>();
    
	private Speech(){
		listeners = new ArrayList<Speech.SpeechCallback>(1);
		params  = new HashMap<String,String>();
		// Every utterance carries an utterance id, which is what makes the engine call
		// onUtteranceCompleted for it and keeps the counter balanced.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");		
	}
	
	public static Speech getInstance(){
		if (instance==null) instance = new Speech();
		return instance;
	}
	
	/**
	 * Starts the engine when needed; text given before onInit has succeeded waits for it.
	 */
	synchronized public void speak(String text,int mode){ 
		init();
		// Text is queued here until onInit sets ready, and also again after shutdown.
		if (!ready) {
			waiting.add(text);
		} else {
			if (pendingUtterances==0) AlertPlayer.raiseVolume(AlertPlayer.STREAM_FOR_ROUTING);
			pendingUtterances++;
			tts.speak(text, mode, params);
		}
	}
	
	@Override
	synchronized public void onInit(int status) {
		// Ignores an onInit that arrives after shutdown has discarded the engine.
		if (tts==null) return;
		if (status == TextToSpeech.SUCCESS)  {
			
			tts.setOnUtteranceCompletedListener(this);
			
			Locale loc =  null;

			String lang = Aplicacion.instance.settings.profileName;
		
			// A profile name of "--" selects the device locale. Any other value is used as a
			// language code.
			if ("--".equals(lang))	loc = Locale.getDefault();
			else loc = new Locale(lang);
			
			// check if language is supported by TTS engine
			boolean isSupported=false;
			isSupported = isSupportedLanguage(loc.getLanguage());
			
			// Falls back to US English when the language is not in the list or the engine reports
			// it as unavailable (a negative code).
			if (isSupported && tts.isLanguageAvailable(loc) >=0) tts.setLanguage(loc);
			else tts.setLanguage(Locale.US);
			// Set before the replay, so each replayed speak goes to the engine and is not added
			// again to the list being iterated.
			ready = true;
			for (String text : waiting) speak(text, TextToSpeech.QUEUE_ADD);
			waiting.clear();
		} else {
			// Releases the failed engine so that the next speak starts it again.
			tts.shutdown();
			tts = null;
		}
	}
	
	private boolean isSupportedLanguage(String lang){
		String [] idiomas = {
				"zh",
				"pl",
				"ja",
				"ru",
				"ca",
				"tr",
				"ko",
				"es",
				"en",
				"fr",
				"nl",
				"it",
				"de",
				"pt",
				"pl",
				"cs"
		};
		for (String id:idiomas){
			// Matched by prefix, so a language code such as "en" is accepted because it starts
			// with "en".
			if (lang.startsWith(id)) return true;
		}
		return false;
	}

	/**
	 * Starts the engine. onInit arrives asynchronously, and until then speech waits.
	 */
	public void init(){ 
		if (tts==null){
			tts = new TextToSpeech(Aplicacion.instance, this);
		}
	}
	
	public void shutdown(){
		if (tts!=null){
			tts.stop();
			tts.shutdown();
			tts = null;
			ready = false;
			// Utterances stopped here will send no completion, so the volume is restored now if
			// any were pending.
			if (pendingUtterances > 0) AlertPlayer.restoreVolume(AlertPlayer.STREAM_FOR_ROUTING);
			pendingUtterances = 0;
		}
	}
	
	@Override
	synchronized public void onUtteranceCompleted(String utteranceId) {
		// Restores the volume only when the last queued utterance finishes.
		pendingUtterances--;
		if (pendingUtterances == 0) AlertPlayer.restoreVolume(AlertPlayer.STREAM_FOR_ROUTING);
	}
	
	public interface SpeechCallback {
		public void onDone();
	}	
	
	public void addListener(SpeechCallback listener){
		if (!listeners.contains(listener))listeners.add(listener);
	}
	public void removeListener(SpeechCallback listener){
		listeners.remove(listener);
	}
	
	public void notifyListeners(){
		for (SpeechCallback callback: listeners){
			callback.onDone();
		}
	} 
	
}

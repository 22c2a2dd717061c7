/*
 * Connects to a Bluetooth heart-rate monitor, turns its incoming bytes into pulse and battery
 * samples, keeps the maximum, minimum and mean pulse in a RouteTrack, and publishes pulse,
 * battery, calories and statistics to a shared dashboard store. BtConnection messages arrive on a
 * Handler bound to the main looper. The device-name message picks a parser by name prefix, and
 * each parser feeds valid readings to addSample. addSample throttles samples, updates the
 * statistics, refreshes the dashboard and may raise a spoken or ringtone alert. One instance comes
 * from getServicio; start2 opens the connection, stop closes it and saves the track, and saveState
 * persists the track id so onVisibilityChanged can resume logging.
 */
package com.obdera.oruxmaps.servicios;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import unnamed.AlertPlayer;
import unnamed.BaseModule;
import unnamed.BtConnection;
import unnamed.DashboardStore;
import unnamed.LifecycleListener;
import unnamed.Prefs;
import unnamed.RouteTrack;
import unnamed.ServiceManager;
import unnamed.Speech;
import unnamed.Track;

public class HeartLogger extends BaseModule implements Speech.SpeechCallback {
    /**
     * Shared store that receives all six dashboard values through publishAll in refreshAll.
     */
    private DashboardStore heartStats = DashboardStore.getInstance();
    private String alertRingtone = Prefs.getString("app_ringtone_hrm");
    private static HeartLogger instance;
    private BtConnection connection;
    private PacketParser parser;
    private RouteTrack trackData = new RouteTrack();
    private CalorieModel calculator;
    /**
     * Index 0 is 1 when alerts are enabled, index 1 is the lower pulse bound and index 2 the upper
     * one. onStop overwrites all three from preferences.
     */
    private int[] alertRange = {0, 0, 250};
    private Handler handler;
    private String deviceName;
    private boolean running;
    /**
     * Milliseconds that must pass between stored samples. onStop sets it from a preference given
     * in seconds.
     */
    private long minInterval;
    private long lastSampleTime;
    private long lastAlertTime;
    private Speech tts;
    private final String calUnit=" cal"; 
    private final String bpmUnit=" bpm";
    private String caloriesText;

    /**
     * A frame may arrive split over several messages, so each parser buffers bytes across calls
     * and reports valid readings through addSample.
     */
    interface PacketParser {
        void parseBytes(byte[] packetData, int length);
    }

    /**
     * Frames start with 0xFA. Once 17 or more bytes are buffered, the frame is evaluated and the
     * buffer is cleared, whether or not the frame was valid.
     */
    class StPacketParser implements PacketParser {
        byte[] buffer = new byte[64];
        int length = 0;

        private StPacketParser() {}

        @Override
        public void parseBytes(byte[] packetData, int length) {
        	
            // A chunk that would overflow the 64-byte buffer discards everything buffered along
            // with the chunk. The next call then searches for a new start byte.
            if (this.length + length >= 64) {
                this.length = 0;
                return;
            }

            int pos = 0;

            // a new frame starts at the first 0xFA byte
            if (this.length == 0) {
                // Skips the bytes before the first 0xFA. If none is found, pos equals length,
                // nothing is copied and the buffer stays empty.
                for (int foundStart = 0; foundStart < length && packetData[foundStart] != (byte) 0xFA; ++foundStart) {
                    ++pos;
                }
            }

            System.arraycopy(packetData, pos, buffer, this.length, length - pos);
            this.length += length - pos;

            if (HeartLogger.this.trackData != null && this.length >= 17) {
                int pulse = 0;
                int battery = 0;
                int header = buffer[0] & 0xFF;
                int lengthByte = buffer[1] & 0xFF;
                int lengthComplement = buffer[2] & 0xFF;
                int packetType = buffer[3] & 0xFF;
                // Accepted only when the header is 0xFA, the length byte and the byte after it add
                // up to 255, and the type byte is 129.
                if ((header == 0xFA) && (lengthByte + lengthComplement == 255) && (packetType == 129)) {
                    int intervalHigh = buffer[6] & 0xFF;
                    int intervalMid = buffer[7] & 0xFF;
                    int intervalLow = buffer[8] & 0xFF;
                    // Bytes 6 to 8 form a 24-bit big-endian count scaled by the constant, and
                    // pulse is 60 divided by the result. For example, a count of 4,080,634 gives
                    // about 1.0 and so a pulse near 60.
                    double interval = (256 * 256 * intervalHigh + 256 * intervalMid + intervalLow) * 2.4506e-07;
                    if (interval > 0) {
                        pulse = (int) (60 / interval);
                        // Pulses outside 25 to 225 are ignored. Battery byte 4 is scaled so that
                        // 56 maps to 100 percent and 28 to 50.
                        if (pulse >= 25 && pulse <= 225) {
                            battery = (buffer[4] & 0xFF) * 100 / 56;
                            HeartLogger.this.addSample(pulse, battery);
                        }
                    }
                }
                this.length = 0;
            }
        }
    }

    /**
     * True only when an address is stored and it is exactly 17 characters long.
     */
    public static boolean hasBtAddress() {
        return !(Aplicacion.instance.settings.hrmAddress == null || Aplicacion.instance.settings.hrmAddress.length() != 17);
    }

    public RouteTrack getTrackData() {
        return this.trackData;
    }

    public void setTrackData(RouteTrack trackData) {
        this.trackData = trackData;
        // Refreshes immediately so the dashboard shows the adopted track's statistics.
        this.refreshAll();
    }

    public void resetTrackData() {
        this.trackData = new RouteTrack();
        // The fresh track has no samples, so the refresh shows the default text for pulse and
        // calories.
        this.refreshAll();
    }

    public HeartLogger.CalorieModel getCalculator() {
        if (this.calculator == null) {
            // onStop rebuilds the calculator, and it also reloads the alert bounds, the sample
            // interval and the units from preferences.
            this.onStop();
        }
        return calculator;
    }

    public static BaseModule getServicio() {
        // Created lazily on first request; later calls return the same object.
        if (instance == null) {
            instance = new HeartLogger();
        }
        return instance;
    }

    private HeartLogger() {
    	caloriesText = defaultText; 
    	this.pulseText = "";
    	this.maxText="";
    	this.minText="";
    	this.avgText="";
    	this.lastText="";
        // Loads the preferences, units and calorie model before any sample can arrive, because
        // refreshCalories uses the calculator without a null check.
        onStop();
	}    
    
    private void setListening(boolean activate) {
        if (activate) {
            tts = Speech.getInstance();
            // Registers the singleton as a speech listener so that onDone can speak the current
            // values. Deregistering also drops the Speech reference.
            tts.addListener(instance);
        } else if(tts!=null){
            tts.removeListener(instance);
            tts=null;
        }
    }

    private void onConnectionLost() {
        // Plays the general ringtone and shows a toast. If a handler exists, it then schedules one
        // reconnect attempt 20 seconds later.
        AlertPlayer.playRingtone(Prefs.getString("app_ringtone"));
        Aplicacion.instance.showToast(R.string.bt_con_lost_plus, Toast.LENGTH_LONG);
        if (handler != null) {
            // try to reconnect after a while
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Skipped if logging stopped in the meantime or the connection is already in
                    // state 9993. Otherwise the current track is saved asynchronously before
                    // reconnecting.
                    if (HeartLogger.this.running && HeartLogger.this.connection.getState() != 9993) {
                        ((HeartLogger) HeartLogger.getServicio()).getTrackData().saveAsync();
                        HeartLogger.this.connection.connect(app.settings.hrmAddress);
                    }
                }
            }, 20000L);
        }
    }    

    private String pulseText;
    private String maxText;
    private String minText;
    private String avgText;
    private String lastText;
    private String defaultText="0";

    private void initHandler() {
        // Bound to the main looper, so parsing, statistics and dashboard updates all run on the
        // main thread. For data messages arg1 carries the byte count, and for state changes it
        // carries the new state.
        handler = new Handler(Aplicacion.instance.mainLooper) {
			@Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 8882: // incoming bytes
                        byte[] packetData = (byte[]) msg.obj;
                        // Bytes that arrive before the device name is known are dropped, because
                        // no parser exists yet.
                        if(parser!=null && msg.arg1>0){
                        	parser.parseBytes(packetData, msg.arg1);
                        }
                        break;    
                    case 8884: // device name known
                        HeartLogger.this.deviceName = msg.getData().getString("device_name");
                        if(deviceName!=null){
                        	// Names starting with "ST" or "Polar" get their own framing. Any other
                        	// name, including an empty one, falls back to the checksum-based
                        	// generic parser.
                        	if(deviceName.startsWith("ST"))
                        		parser=new StPacketParser();
                        	else if (deviceName.startsWith("Polar"))
                        		parser=new PolarPacketParser();
                        	else 
                        		parser=new GenericPacketParser();
                        }
                        break;   
                    case 8885: // connection ended
                        // When not running, the end is only reported and the service state is set
                        // to 0. When running, a reconnect is attempted if connections are kept
                        // across pause or the lifecycle state is not PAUSED; otherwise it is
                        // reported as closed.
                        if (!HeartLogger.this.running) {
                            Aplicacion.instance.showToast(R.string.bt_closed, Toast.LENGTH_LONG);
                            HeartLogger.this.dispatcher.setState(ServiceManager.ServiceType.HEARTLOGGER, 0);
                        }else { 
                            if (app.settings.keepConnectedOnPause) {
                                HeartLogger.this.onConnectionLost();
                            }else if (state != LifecycleListener.LifecycleState.PAUSED) {
                                HeartLogger.this.onConnectionLost();
                            } else {
                                Aplicacion.instance.showToast(R.string.bt_closed, Toast.LENGTH_LONG);
                                HeartLogger.this.dispatcher.setState(ServiceManager.ServiceType.HEARTLOGGER, 0);
                            }     
                        }                        
                        HeartLogger.this.setListening(false);
                        break;
                    // Handled exactly like 8885, including dropping the speech listener
                    // afterwards.
                    case 8886: // connection ended
                        if (!HeartLogger.this.running) {
                            Aplicacion.instance.showToast(R.string.bt_closed, Toast.LENGTH_LONG);
                            HeartLogger.this.dispatcher.setState(ServiceManager.ServiceType.HEARTLOGGER, 0);
                        }else { 
                            if (app.settings.keepConnectedOnPause) {
                                HeartLogger.this.onConnectionLost();
                            }else if (state != LifecycleListener.LifecycleState.PAUSED) {
                                HeartLogger.this.onConnectionLost();
                            } else {
                                Aplicacion.instance.showToast(R.string.bt_closed, Toast.LENGTH_LONG);
                                HeartLogger.this.dispatcher.setState(ServiceManager.ServiceType.HEARTLOGGER, 0);
                            }     
                        }
                        HeartLogger.this.setListening(false);
                        break;   
                    case 8881: // connection state changed
                        switch (msg.arg1) {
                            case 9993: // connected
                                if (HeartLogger.this.running) {
                                    Aplicacion.instance.showToast(R.string.connected_to_bt,Toast.LENGTH_LONG);
                                    // On connecting while running, heart data joins the
                                    // TrackLogger session. A fresh RouteTrack is created and
                                    // attached when there is no session; otherwise the existing
                                    // session is adopted, so both loggers share one track.
                                    TrackLogger trackLogger = (TrackLogger) TrackLogger.getServicio();
                                    Track track = trackLogger.getTrack();
                                    RouteTrack route = track.getSession();
                                    if (route == null) {
                                    	HeartLogger.this.resetTrackData();
                                        track.setSession(HeartLogger.this.getTrackData());
                                    } else {
                                    	HeartLogger.this.setTrackData(route);
                                    }
                                }
                                break;
                            default:
                                break;
                        }                     
                        break;
                }
            }
        };
    }
    

    /**
     * At most one sample is stored per minInterval. The RouteTrack keeps the max and min pulse, the
     * running mean and the battery percentage.
     */
    private void addSample(int pulse, int battery) {
        long now = System.currentTimeMillis();

        // lastSampleTime starts at 0, so the first reading is always stored. With minInterval 2000
        // and readings 500 ms apart, only every fourth reading is kept.
        if (now - this.lastSampleTime >= this.minInterval) {
            this.lastSampleTime = now;
            if (pulse > this.trackData.maxPulse) {
                this.trackData.maxPulse = pulse;
            }

            if (pulse < this.trackData.minPulse) {
                this.trackData.minPulse = pulse;
            }

            int size = this.trackData.values.size();
            // Incremental mean: a mean of 70 over 2 samples plus a new pulse of 76 gives
            // (70*2+76)/3 = 72.
            this.trackData.meanPulse = (this.trackData.meanPulse * size + pulse)
                    / (size + 1);
            this.trackData.values.add(pulse);
            this.trackData.timestamps.add(now);

            this.trackData.battery = battery;

            // The dashboard is refreshed before the alert check, so a spoken alert never runs
            // ahead of the displayed value.
            this.refreshAll();
            announceIfOutOfRange(pulse);
        }
    }

    private void announceIfOutOfRange(int pulse) {
        long now = System.currentTimeMillis();

        // An alert needs alerts to be enabled, the pulse to be outside the lower–upper range, and
        // more than 12 seconds since the last alert. With bounds 80 and 160, a pulse of 165
        // alerts, but a second reading 5 seconds later does not.
        if (now - this.lastAlertTime > 12000L
                && alertRange[0] == 1
                && (pulse > alertRange[2] || pulse < alertRange[1])) {
            this.lastAlertTime = now;
            
            if (app.settings.ttsEnabled) {
                // The spoken message names whichever bound was crossed. When text-to-speech is
                // off, the configured ringtone plays instead.
                Speech.getInstance().speak(
                        pulse > alertRange[2] ? String.format(app.getString(R.string.tts_hrm_max), pulse) +"" :
                                String.format(app.getString(R.string.tts_hrm_min), pulse) +""
                        , TextToSpeech.QUEUE_ADD);
            } else {
                AlertPlayer.playRingtone(this.alertRingtone);
            }
        }

    }

    // CRC-8 (polynomial 0x8C) over the payload, compared with the byte after it
    private boolean checkChecksum(byte[] buffer) {
        if (buffer.length < 5) {
            return false;
        } else {
            // Byte 2 gives the payload length. The payload runs from index 3 up to dataLength, and
            // the expected checksum is the byte at dataLength; for example, byte 2 equal to 8
            // checks indexes 3 to 10 against index 11.
            int dataLength = 3 + (buffer[2] & 255);
            byte checksumByte = 0;
            byte checksum = buffer[dataLength];

            for (int i = 3; i < dataLength; ++i) {
                checksumByte ^= buffer[i];

                for (int bit = 0; bit < 8; ++bit) {
                    if ((checksumByte & 1) != 0) {
                        // Masking with 255 before shifting stops sign extension of the byte. When
                        // the low bit was set, the shifted value is XORed with 140.
                        checksumByte = (byte) ((checksumByte & 255) >> 1 ^ 140);
                    } else {
                        checksumByte = (byte) ((checksumByte & 255) >> 1);
                    }
                }
            }
            
            return checksumByte == checksum;
        }
    }

    private void refreshAll() {
        // Each refresh writes a label into its DashboardValue, and publishAll then sends all six
        // values as one group.
        refreshLastPulse();
        refreshMaxPulse();
        refreshMinPulse();
        refreshAvgText();
        refreshCurrentText();
        refreshCalories();
        
        this.heartStats.publishAll( DashboardStore.DashboardGroup.PULSOMETRO,
                this.pulseValue, 
                this.batteryValue, 
                this.caloriesValue,
                this.maxValue,
                this.avgValue,
                this.minValue);
    }
    
    private void refreshCalories(){
    	if (this.trackData.values.size() > 0) {
            long msElapsed;
            TrackLogger trackLogger = (TrackLogger) TrackLogger.getServicio();
            // Calories use the TrackLogger's track duration when it has data. Otherwise they use
            // the time since the first stored heart sample.
            if (trackLogger.hasTrackData()) {
                msElapsed = trackLogger.getTrack().duration;
            } else {
                msElapsed = System.currentTimeMillis() - this.trackData.timestamps.get(0);
            }

            // Uses the mean pulse, so the figure reflects average effort over the whole elapsed
            // time. The result is truncated to an int.
            caloriesText= String.valueOf((int) this.calculator.calculateCalories(msElapsed, (float) this.trackData.meanPulse));
        } else {
            caloriesText = defaultText;
        }
    	this.caloriesValue.label=caloriesText;
    }
    
    private void refreshLastPulse(){
    	if (this.trackData.values.size() > 0) {
             this.pulseText = String.valueOf(this.trackData.values.get(this.trackData.values.size() - 1));
         } else {
        	 this.pulseText = defaultText;
         } 
    	this.pulseValue.label=pulseText;
    }
    
    private void refreshMaxPulse(){
    	maxText = String.valueOf(this.trackData.maxPulse);
    	this.maxValue.label=maxText;
    }
    
    private void refreshMinPulse(){
        // A minimum of 1000 or more is treated as no minimum yet and shows "0".
        if (this.trackData.minPulse < 1000) {
        	this.minText = String.valueOf(this.trackData.minPulse);
        } else {
            this.minText = defaultText;
        }
        this.minValue.label=minText;        
    }
    
    
    private void refreshAvgText(){
    	avgText =  String.valueOf((int)this.trackData.meanPulse);
    	this.avgValue.label=avgText;
    }
    
    private void refreshCurrentText(){
    	lastText = String.valueOf(this.trackData.battery);
    	this.batteryValue.label=lastText;
    }
    
    /**
     * These objects are reused on every refresh; onStop sets their units.
     */
    private DashboardStore.DashboardValue pulseValue = new DashboardStore.DashboardValue(DashboardStore.DashboardField.PULSO);
    private DashboardStore.DashboardValue minValue = new DashboardStore.DashboardValue(DashboardStore.DashboardField.PULSO_MIN);
    private DashboardStore.DashboardValue maxValue = new DashboardStore.DashboardValue(DashboardStore.DashboardField.PULSO_MAX);
    private DashboardStore.DashboardValue avgValue = new DashboardStore.DashboardValue(DashboardStore.DashboardField.PULSO_MED);
    private DashboardStore.DashboardValue batteryValue = new DashboardStore.DashboardValue(DashboardStore.DashboardField.PULSO_BATERIA);
    private DashboardStore.DashboardValue caloriesValue = new DashboardStore.DashboardValue(DashboardStore.DashboardField.CALORIAS);

    @Override
    public void onDone() {
        // A speech callback. While logging, it queues the latest pulse text and then the mean
        // pulse text.
        if (running) {
            Speech tts = Speech.getInstance();
            tts.speak(String.format(app.getString(R.string.tts_hrm), pulseText), TextToSpeech.QUEUE_ADD);
            tts.speak(String.format(app.getString(R.string.tts_hrm_avg), avgText), TextToSpeech.QUEUE_ADD);
        }
    }
        
    /**
     * Selected by onStop when a positive VO2max is configured. It adds a VO2max term and uses
     * different coefficients.
     */
    public static class Vo2CalorieModel extends CalorieModel {
        final double vo2max;

        public Vo2CalorieModel(double age, double weight, double fc_max, boolean male, double vo2max) {
            super(age, weight, fc_max, male);
            this.vo2max = vo2max;
        }

        @Override
        public double calculateCalories(long ms, float avgFc) {
            double kcalMin = 0.0;
            
            if (this.male) {
                // The bracket is divided by 4.184 and then multiplied by the elapsed minutes,
                // since 60 * ms / 3600000 equals ms / 60000. For example, 30 minutes gives a
                // factor of 30.
                kcalMin = (-95.7735 + 0.634 * (double) avgFc + 0.404 * this.vo2max + 0.394 * this.weight + 0.271 * this.age)
                        / 4.184 * 60.0 * (double) ms / 3600000.0;
            } else {
                kcalMin = (-59.3954 + 0.45 * (double) avgFc + 0.38 * this.vo2max + 0.103 * this.weight + 0.274 * this.age)
                        / 4.184 * 60.0 * (double) ms / 3600000.0;
            }

            // Results of zero or below, which low pulse or zero settings can produce, are clamped
            // to 0.
            if (kcalMin > 0.0) {
                return kcalMin;
            }

            return 0.0;
        }
    }

    /**
     * Used when no VO2max is configured. The formula combines the average pulse, weight and age,
     * with separate coefficients for male and female.
     */
    public static class CalorieModel {
        final double age;
        final double weight;
        final double maxPulse;
        final boolean male;

        public CalorieModel(double age, double weight, double fc_max, boolean male) {
            this.age = age;
            this.weight = weight;
            this.maxPulse = fc_max;
            this.male = male;
        }

        public double calculateCalories(long ms, float averageHeartRate) {
        	
            double kcalMin = 0.0;
            
            // Uses the same minutes factor and zero clamp as the VO2max model.
            if (this.male) {
                kcalMin = (-55.0969 + 0.6309 * (double) averageHeartRate + 0.1988 * this.weight + 0.2017 * this.age)
                        / 4.184 * 60.0 * (double) ms / 3600000.0;
            } else {
                kcalMin = (-20.4022 + 0.4472 * (double) averageHeartRate - 0.1263 * this.weight + 0.074 * this.age)
                        / 4.184 * 60.0 * (double) ms / 3600000.0;
            }

            if (kcalMin > 0.0) {
                return kcalMin;
            }

            return 0.0;
        }
    }

    @Override
    public void onStart() {
        if (this.state == LifecycleListener.LifecycleState.STARTED) {
            if (!app.settings.keepConnectedOnPause && connection != null) {
                connection.disconnect();
            }
        }
        state = LifecycleListener.LifecycleState.PAUSED;  
        this.saveState(); 
    }

    @Override
    public void onPause() {
        if (this.state == LifecycleListener.LifecycleState.PAUSED) {
            if (!app.settings.keepConnectedOnPause && connection != null) {
                connection.connect(app.settings.hrmAddress);
            } 
        }
        state = LifecycleListener.LifecycleState.STARTED;
    }
    
    @Override
    public void onStop() {
        // A non-numeric preference string makes the parseInt and parseDouble calls throw
        // NumberFormatException. A "heartMonitor_sexo" value of "0" means male.
        SharedPreferences prefs = Prefs.getPreferences();
        alertRange[0] = (prefs.getBoolean("heartMonitor_minmax", false) == true ? 1 : 0);
        alertRange[1] = Integer.parseInt(prefs.getString("heartMonitor_min", "80"));
        alertRange[2] = Integer.parseInt(prefs.getString("heartMonitor_max", "160"));
        double age = Double.parseDouble(prefs.getString("heartMonitor_edad", "0"));
        double weight = Double.parseDouble(prefs.getString("heartMonitor_peso", "0"));
        double maxPulse = Double.parseDouble(prefs.getString("heartMonitor_max_pulso", "0"));
        boolean male = "0".equals(prefs.getString("heartMonitor_sexo", "0"));
        double vo2max = Double.parseDouble(prefs.getString("heartMonitor_vo2max", "0"));

        // A positive VO2max selects Vo2CalorieModel; zero or a negative value selects the base
        // model.
        if (vo2max > 0.0) {
            this.calculator = new HeartLogger.Vo2CalorieModel(age, weight, maxPulse, male, vo2max);
        } else {
            this.calculator = new HeartLogger.CalorieModel(age, weight, maxPulse, male);
        }
        // Converts seconds to milliseconds, so the default of 2 becomes 2000.
        this.minInterval = (long) (1000 * Long.parseLong(prefs.getString("heartMonitor_mintime", "2")));

        this.caloriesValue.unit=calUnit;
        this.pulseValue.unit=bpmUnit;
        this.maxValue.unit=bpmUnit;
        this.minValue.unit=bpmUnit;
        this.avgValue.unit=bpmUnit;
        this.batteryValue.unit="%";
        
    }

    @Override
    public void start2(Object... args) {
        super.start2(args);
        // The handler and the connection are created once and reused on later starts. The
        // connection is asked to connect only when it is not already in state 9993.
        if (handler == null) {
            initHandler();
        }

        running = true;
        app.settings.heartLoggerRunning = true;
        if(connection==null)
        		connection=new BtConnection(app, handler, BtConnection.OutputMode.ARRAYBYTE );
        if (connection.getState() != 9993) {
            connection.connect(app.settings.hrmAddress);
        }
        if (app.settings.ttsEnabled) {
            setListening(true);
        }
        // Marks the service active with state 1 and persists the track id for a later restore.
        dispatcher.setState(ServiceManager.ServiceType.HEARTLOGGER, 1);
        this.saveState();
    }

    @Override
    public void stop() {
        super.stop();
        if (connection!=null) {
            connection.disconnect();
        }
        app.settings.heartLoggerRunning = false;
        running = false;
        // Saves the track only when it has a route id, then replaces it so that the next start
        // begins empty.
        if (this.trackData!=null && this.trackData.routeId > -1L) {
        	this.trackData.saveAsync();
        }
        this.resetTrackData();
        this.dispatcher.setState(ServiceManager.ServiceType.HEARTLOGGER, 0);
        this.saveState();
    }

    @Override
    public void onVisibilityChanged(boolean isServiceRunning) {
        // While the service runs, the saved state file is removed. Otherwise, a saved running
        // state with a track id reloads that track, or a new one if loading returns null, and
        // restarts logging.
        if (isServiceRunning) {
            tasks.deleteFile("ESTADO_HeartLogger");
        } else {
            Bundle args = tasks.loadBundle("ESTADO_HeartLogger",  null);
            if (args != null) {
                boolean running=args.getBoolean("activo", false);
                if (running) {
                    long trackId = args.getLong("trackId", -1L);
                    if (trackId > -1L) {
                        RouteTrack route = RouteTrack.load(trackId);
                        this.trackData = route == null ? new RouteTrack() : route;
                        this.start2(Aplicacion.instance.settings.hrmAddress);
                        this.onStart(); 
                    }                        
                }
            }
            
        }
    
    }
    public void saveState(){
    	// Writes "activo" and "trackId" only when the state is not CREATED and the track has an
    	// id. In every other case the file is deleted, so a restore only happens when there is a
    	// track to resume.
    	if( this.state!= LifecycleListener.LifecycleState.CREATED){
    		Bundle args = new Bundle();
    		args.putBoolean("activo", this.state!= LifecycleListener.LifecycleState.CREATED);
        	long trackId=trackData.routeId;
    		if (trackId>-1){
    			args.putLong("trackId", trackId);
    			tasks.saveBundle(args, "ESTADO_HeartLogger");
    		}else{
    			tasks.deleteFile("ESTADO_HeartLogger");	
    		}
    	}else {
    		tasks.deleteFile("ESTADO_HeartLogger");
    	}
    	
    }    
    
    /**
     * Frames start with byte 254, byte 1 holds the frame length, byte 5 the pulse, and bits of
     * byte 4 the battery level. Bytes after a complete frame are kept for the next one.
     */
    class PolarPacketParser implements PacketParser {
        byte[] buffer = new byte[64];
        int length = 0;

        private PolarPacketParser() {}

        @Override
        public void parseBytes(byte[] packetData, int length) {        	
            if (this.length + length >= 64) {
                this.length = 0;
                return;
            }
            System.arraycopy(packetData, 0, buffer, this.length, length);
            this.length += length;
            if (this.length > 3) {
            	// Any buffer not starting with 254 is discarded whole.
            	if( (buffer[0] & 0xFF) !=254){
            		this.length = 0;
            	}else {
            		int packetLen=buffer[1] & 0xFF;
            		if (packetLen<=this.length) {
            			// The buffer is cleared when it holds exactly one frame. Longer buffers
            			// are shifted down by packetLen.
            			boolean delete = packetLen<this.length ? false : true;
            			if (trackData != null && length>5) {
            				if ( (buffer[0] & 0xFF) ==254 && ( (buffer[5] & 0xFF) >=25 && (buffer[5] & 0xFF) <=225) ) {
            					// Bits 5 and 6 of byte 4 give a level from 0 to 3, which is scaled
            					// to percent; for example, level 2 gives 66.
            					int battery = ((int) (((double) ((int) (buffer[4] & 0x7F) >> 5) * 100) / 3));
                        		HeartLogger.this.addSample(buffer[5] & 0xFF, battery);
                            }
                        }
            			if (delete) {
            				this.length = 0;
            			}else {
            				// keep the bytes that follow this packet
            				System.arraycopy(buffer, ((int) packetLen), buffer, 0, this.length-((int) (packetLen)));
            				this.length = this.length-((int) (packetLen));
            			}
            		}
            	}
            }
        }
    }    
    
    
    /**
     * The frame length is byte 2 plus 5, so byte 2 equal to 8 means 13 bytes. A complete frame
     * must pass checkChecksum; it then yields the pulse from byte 12 and the battery from byte 11.
     */
    class GenericPacketParser implements PacketParser {
        byte[] buffer = new byte[256];
        int length = 0;

        private GenericPacketParser() {}

        @Override
        public void parseBytes(byte[] packetData, int length) {        	
            // Overflowing the 256-byte buffer drops both the buffered bytes and this chunk.
            if (this.length + length >= 256) {
                this.length = 0;
                return;
            }
            System.arraycopy(packetData, 0, buffer, this.length, length);
            this.length += length;
            if (this.length > 3) {
            	int packetLen=((int) (buffer[2] & 0xFF))+5;
            	if (packetLen<=this.length) {
            		if (trackData != null) {
                        if (HeartLogger.this.checkChecksum(buffer)) {
                            if ((buffer[12] & 0xFF) >= 25 && (buffer[12] & 0xFF) <= 225) {
                                int battery = buffer[11] & 0xFF;
                                HeartLogger.this.addSample(buffer[12] & 0xFF, battery);
                            }
                        }
                    }
            		// Cleared after every complete frame, valid or not, so any bytes that followed
            		// it in the buffer are dropped too.
            		this.length = 0;
            	}
            }
        }
    }    
}

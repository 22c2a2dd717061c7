/*
 * Reads the device pressure sensor and turns it into a dashboard reading and an altitude estimate.
 * The shared instance from getInstance registers its sensor listener when the first Listener is
 * added, and unregisters it when the last one is removed. Each non-zero sensor event updates
 * lastPressure. At most once per intervalMillis the text fields are refreshed and published to
 * DashboardStore's barometer group. getAltitude and setAltitude both depend on lastPressure and on
 * the sea-level pressure, which starts from the settings value.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.util.HashSet;

public class BarometerManager {
	/**
	 * Read once from settings when the instance is built; after that only setAltitude changes it,
	 * and it is not written back.
	 */
	private double seaLevel=Aplicacion.instance.settings.seaLevelPressure;

	private static BarometerManager instance;
	private static SensorManager sensorManager;
	private  long intervalMillis = 5000;
	private long lastUpdateTime;
	private double lastPressure;
	
	
	private DashboardStore logger = DashboardStore.getInstance();
	private DashboardStore.DashboardValue reading;
	
	static {
		// Runs once when the class loads, so isAvailable and addListener can use sensorManager
		// without creating an instance.
		if (sensorManager == null) {
			sensorManager = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
		}
	}

	public  static boolean isAvailable() {
		Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		return (pressureSensor != null) ;
	}
	
	private HashSet<Listener> listeners = new HashSet<Listener>();

	public interface Listener {

	}

	public BarometerManager() {
		reading = new DashboardStore.DashboardValue(DashboardStore.DashboardField.BAROMETRO);
		reading.unit="mb";
	}

	public double getSeaLevel() {
		return seaLevel;
	}

	public void setAltitude(double altitude) {
		 // Inverts the barometric formula to calibrate sea-level pressure from a known altitude.
		 // For a reading of 900 mb at 1000 m it gives about 1014.8 mb. Without a reading
		 // (lastPressure 0) the calibration is kept.
		 if (lastPressure != 0)
			 seaLevel = lastPressure / Math.pow(1 - (altitude / 44307.69396), 5.255302600323726);
	}
	
	/**
	 * Standard barometric formula: with lastPressure 900 and seaLevel 1013.25,
	 * (900/1013.25)^0.190284 is about 0.9777, giving about 988 m; -9999 means no reading since the
	 * last unregister.
	 */
	public double getAltitude(){
		if (lastPressure!=0)
			return (1 - Math.pow(lastPressure / seaLevel, 0.190284)) * 44307.69396;
		else return -9999;
	}
	
	public static BarometerManager getInstance() {
		if (instance == null) {
			instance = new BarometerManager();
		}

		return instance;
	}

	/**
	 * Only the first listener registers with the sensor; since the set ignores duplicates, adding
	 * the same listener twice still needs just one removeListener to unregister.
	 */
	public void addListener(Listener listener) {
		if (listeners.size() == 0) {
			Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			sensorManager.registerListener(sensorListener, pressureSensor, SensorManager.SENSOR_DELAY_UI);
	
		}
		listeners.add(listener);
		Log.d("oruxmaps-->Baro","registrando");
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
		if (listeners.size() == 0) {
			sensorManager.unregisterListener(sensorListener);		
			// Cleared so that getAltitude reports -9999 and setAltitude leaves the calibration
			// alone until a new reading arrives.
			lastPressure=0;
			Log.d("oruxmaps-->Baro","desregistrando");
		}

	}

	private final SensorEventListener sensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			float pressure;
			// Zero readings are dropped, so they never reach lastPressure.
			if (event.values[0]!=0){
				pressure = event.values[0];
				lastPressure=pressure;
				
				long now = System.currentTimeMillis();
				long diff = now - lastUpdateTime;
				// lastUpdateTime starts at 0, so the first non-zero event always publishes; later
				// events update lastPressure but publish only after more than 5000 ms.
				if (diff > intervalMillis) {
					lastUpdateTime = now;
					updateText();
					logger.publish(reading, DashboardStore.DashboardGroup.BAROMETRO);
				}
			}
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	private final String placeholder="---";
	private final String decimalSuffix = ".00";
	private final String unitLabel = "mb";
	
	private String pressureText = placeholder;
	private String decimalText = decimalSuffix;
	
	protected void updateText() {
	
			// Splits the value into integer and one truncated decimal: 1013.47 gives label "1013"
			// and value ".4".
			pressureText = String.valueOf((int)lastPressure);
			decimalText = "."+String.valueOf((int)((lastPressure-(int)lastPressure)*10));
			
			reading.label=pressureText;
			reading.value=decimalText;		

	}
}

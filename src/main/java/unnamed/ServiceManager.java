/*
 * Starts, stops and tracks background modules of type BaseModule, and persists which ones are
 * active. startService and stopService map a ServiceType to the module's singleton, call start2 or
 * stop, and post a ServiceStateEvent to the track store. addService and removeService maintain the
 * active list, and each change rewrites a comma-separated list of class names into the
 * "estadoAplicacion" preferences. restoreServices reads that list back through reflection and then
 * auto-starts some modules. Access to the list is synchronized on the list itself.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.HeartLogger;
import com.obdera.oruxmaps.servicios.NoticasAvisosLayerService;
import com.obdera.oruxmaps.servicios.OverlayLayerService;
import com.obdera.oruxmaps.servicios.RutaTracker;
import com.obdera.oruxmaps.servicios.TrackLogger;
import com.obdera.oruxmaps.servicios.TrackingService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServiceManager {

	public enum ServiceType {
		TRACKLOGGER,
		RUTATRACKER,
		MULTITRACKING,
		HEARTLOGGER,
		OVERLAYLAYERSERVICE,
		NOTICIASSERVICE
	}
	private List<BaseModule> services = new ArrayList<BaseModule>();
	/**
	 * Seeded with 0 for every type in the constructor; setState writes under its own lock.
	 */
	private HashMap<ServiceType, Integer> states = new HashMap<ServiceType, Integer>();
	public ServiceManager() {
		for (ServiceType type:ServiceType.values()) states.put(type, 0); 
	}
	public void setState(ServiceType type, int state){
		synchronized (states) {
			states.put(type, state);
		}
	}
	/**
	 * Returns false when no module is found: MULTITRACKING without configuration, or HEARTLOGGER
	 * without a Bluetooth address. args are passed through unchanged to start2.
	 */
	public boolean startService(ServiceType type, Object...args){
		BaseModule service = null;
		boolean started = true;
		switch (type) {
			case TRACKLOGGER:
				service = TrackLogger.getServicio();
				break;
			case RUTATRACKER:
				service = RutaTracker.getServicio();
				break;
			case MULTITRACKING:
				if (TrackingService.isConfigured())
				service = TrackingService.getServicio();
				break;
			case HEARTLOGGER:
				if (HeartLogger.hasBtAddress())
				service = HeartLogger.getServicio();
				break;
			case OVERLAYLAYERSERVICE:
				service = OverlayLayerService.getInstance();
				break;
			case NOTICIASSERVICE:
				service = NoticasAvisosLayerService.getInstance();
				break;
			default:
				break;
		}
		if (service!=null) {
			service.start2(args);
			Aplicacion.instance.getTrackStore().post(new ServiceStateEvent(service));
		}
		else started = false;
		return started;
	}
	
	/**
	 * TRACKLOGGER and RUTATRACKER have no case here, so for them nothing is stopped or posted.
	 */
	public void stopService(ServiceType type){
		BaseModule service = null;

		switch (type) {
			case MULTITRACKING:
				service = TrackingService.getServicio();
				break;
			case HEARTLOGGER:
				service = HeartLogger.getServicio();
				break;
			case OVERLAYLAYERSERVICE:
				service = OverlayLayerService.getInstance();
				break;
			case NOTICIASSERVICE:
				service = NoticasAvisosLayerService.getInstance();
				break;
			default:
				break;
		}
		if (service!=null) {
			service.stop();
			Aplicacion.instance.getTrackStore().post(new ServiceStateEvent(service));
		}
	}
	/**
	 * Pauses every active module (a module's onStart() is its pause).
	 */
	public void pauseAll(){
		// Holding the list lock makes addService and removeService on other threads wait until
		// every module has been called.
		synchronized (services) {
			for (BaseModule service:services){
				service.onStart();
			}
		}
	}
	
	/**
	 * Resumes every active module (a module's onPause() is its resume).
	 */
	public void resumeAll(){
		synchronized (services) {
			for (BaseModule service:services){
				service.onPause();
			}
		}
	}
	public List<BaseModule> getServices(){
		synchronized (services) {
			// Returns a copy, so callers can iterate without the lock while the list changes.
			return new ArrayList<BaseModule>(services);
		}
	}
	
	/**
	 * Each saved class is resolved by reflection through its static getServicio (getInstance for the
	 * layer services). A class that
	 * fails to load or lacks that method is logged and skipped without affecting the rest.
	 */
	public void restoreServices(boolean bgOnly){
		synchronized (services) {
			Aplicacion app = Aplicacion.instance;

			SharedPreferences sp = app.getSharedPreferences("estadoAplicacion",0);
			String serviciosActivos = sp.getString("serviciosActivos", "");
			
			if (serviciosActivos.length()>0){
				String[] clasesServicios = serviciosActivos.split(",");
				for (String clase:clasesServicios){
					Log.d("oruxmaps",clase);
					try{
						Class<?> c = Class.forName(clase);
						
						Method method;
						try {
							// getDeclaredMethod finds only methods declared in that exact class,
							// and invoke(null) below needs the method to be static.
							method = c.getDeclaredMethod("getServicio");
						} catch (NoSuchMethodException e) { // the layer services' accessor
							method = c.getDeclaredMethod("getInstance");
						}
						
						BaseModule service = (BaseModule) method.invoke(null);
						// bgOnly is passed through to each restored module. autoStartServices runs
						// afterwards even when nothing was saved.
						service.onVisibilityChanged(bgOnly);
					}catch(Exception e1){
						e1.printStackTrace();
						Log.e("oruxmaps -GestorServicios->", "Servicio no existe");
					}

				}
			}
			autoStartServices();
		}
	}
	
	/**
	 * Each of the three modules is started only while its state is still CREATED, so a module
	 * already past that state is not started again.
	 */
	private void autoStartServices(){
		
		if (TrackLogger.getServicio().getState() == LifecycleListener.LifecycleState.CREATED) {
			startService(ServiceType.TRACKLOGGER);
		}
		if (RutaTracker.getServicio().getState() == LifecycleListener.LifecycleState.CREATED) {
			startService(ServiceType.RUTATRACKER);
		}
		if (NoticasAvisosLayerService.getInstance().getState() == LifecycleListener.LifecycleState.CREATED) {
			startService(ServiceType.NOTICIASSERVICE);
		}
	}
	
	public void addService(BaseModule service){
		if (service!=null){
			synchronized (services) {
				// Duplicates and nulls are ignored, so the preferences are rewritten only when the
				// list actually changes.
				if (!services.contains(service)){
					services.add(service);
					saveServices();
				}
			}
		}
	}
	
	public void removeService(BaseModule service){
		if (service!=null){
			synchronized (services) {
				if (services.remove(service)){
					saveServices();
				}
			}
		}
	}
	
	private void saveServices(){
		synchronized (services) {
			{
				Aplicacion app = Aplicacion.instance;
				SharedPreferences.Editor edit = app.getSharedPreferences("estadoAplicacion", 0).edit();
				StringBuilder builder = new StringBuilder();
				for (BaseModule service:services){
					builder.append(service.getClass().getName());
					builder.append(",");
				}
				
				// Drops the trailing comma: two modules give "a.X,b.Y". An empty list stores "",
				// which restoreServices treats as nothing to restore.
				if (builder.length() > 0) builder.deleteCharAt(builder.length()-1);
				
				edit.putString("serviciosActivos", builder.toString());
				// commit writes synchronously while the list lock is held, so the saved list
				// matches the current one.
				edit.commit();
				Log.d("oruxmaps",builder.toString());
			}
		}
	}
	
	/**
	 * Makes every active module read its preferences again (a module's onStop()).
	 */
	public void reloadSettings() {
		// Runs under the list lock, like pauseAll and resumeAll.
		synchronized (services) {
			for (BaseModule service:services){
				service.onStop();
			}
		}
		
	}
}

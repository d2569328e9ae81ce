package cn.privadex.weibo.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Listens to every enabled location provider and keeps the latest fix for a caller that polls it,
 * from any thread.
 */
public class WbtoLocationManager {
	private LocationManager locationManager;
	/**
	 * Volatile because the main thread writes it while any thread may read it.
	 */
	private volatile Location currentLocation;

	private LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			currentLocation = location;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public WbtoLocationManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Fixes are delivered on the main thread, so this may be called from a thread without a
	 * Looper.
	 */
	public void startLocationReceiving() {
		// Only providers enabled now are listened to; with none, no fix ever comes. Zero time and
		// distance ask for every update.
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		}
	}

	/**
	 * The latest fix, or null while there is none.
	 */
	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void stopLocationReceiving() {
		// The one listener covers every provider; the last fix is still answered after stopping.
		locationManager.removeUpdates(listener);
	}
}

/*
 * Turns the device's location into address parts and tells CyveRia when that is done. A location
 * arrives through LocationUpdateListener, or fetchAddress falls back to the last known one.
 * GeocodeTask runs the Geocoder lookup off the main thread, then calls notifyResult on the main
 * thread. Results go into static fields, so all instances share and overwrite the same address.
 * The listener acts only while both locationManager and locationListener are set, and nothing in
 * this class sets them.
 */
package com.cyveria;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.List;
import java.util.Locale;

final class LocationHelper {
	/**
	 * These are set together by fetchAddress on success and left unchanged when no address is
	 * found.
	 */
	protected static String addressLine;
	protected static String subLocality;
	protected static String locality;
	protected static String adminArea;
	protected static String countryName;
	CyveRia cyveRia;
	Context context;
	LocationManager locationManager;
	LocationUpdateListener locationListener;
	
	// constructor
	public LocationHelper(Context context) {
		this.context = context;
		this.cyveRia = CyveRia.getInstance();
	}

	// get last fixed location
	final Location findLastLocation() {
		LocationManager locMan = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers. The passive provider is removed, and
		// the first provider with a cached location wins, in list order.
		List<String> providers = locMan.getProviders(true);
		providers.remove(LocationManager.PASSIVE_PROVIDER);
		for (String provider : providers) {
			Location location = locMan.getLastKnownLocation(provider);
			if (location != null)
				return location;
		}
		return null;
	}
	
	// fetch address for the given location
	protected final boolean fetchAddress(Location location) {
		Geocoder geocoder;
        List<Address> addresses;
        try{
            // A null location means the last cached location is used instead. If both are null,
            // the method returns false without geocoding.
            if (location == null)
                    // attempt to load old location
                    location = this.findLastLocation();

            if (location == null) {
            	return false;
            } else {
            	// fetch address
                geocoder = new Geocoder(this.context, Locale.ENGLISH);
            	// Asks for one result in English. The Geocoder call can block on network I/O,
            	// which is why it runs from GeocodeTask, and an I/O failure ends in the false
            	// return below.
            	addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                	Address address = addresses.get(0);
                	// getMaxAddressLineIndex is the last line's index: 0 for one line, -1 for none.
                	LocationHelper.addressLine = (address.getMaxAddressLineIndex() >= 0) ? address.getAddressLine(0) : "";
                	// Lines after the second are dropped. For example, lines "A" and "B" give "A,
                	// B", and a single line "A" gives "A".
                	LocationHelper.addressLine += (address.getMaxAddressLineIndex() >= 1) ? ", " + address.getAddressLine(1) : "";
                	LocationHelper.subLocality = address.getSubLocality();
                	LocationHelper.locality = address.getLocality();
                	LocationHelper.adminArea = address.getAdminArea();
                	LocationHelper.countryName = address.getCountryName();
                	return true;
                } else {
                	return false;
                }
            }
        } catch (Exception e) { 
        	return false;
        }
	}

	// sends result to CyveRia which processes pending request
	final void notifyResult(Boolean success) {
		try{ // status = true if success else false
			// onLocationResolved runs only on success and only when checkLocationState(true) is
			// false. onLocationRequestDone then runs unless an earlier call threw, and a throw
			// skips the rest silently.
			if (!this.cyveRia.checkLocationState(true) && success)
				this.cyveRia.onLocationResolved();
			this.cyveRia.onLocationRequestDone();
		} catch (Exception e) { }
	}

	// listener for location updates
	public final class LocationUpdateListener implements LocationListener {
		@Override
		public final void onLocationChanged(Location location) {
			try{
				// Acts only on the first update. The fields are cleared below, so later callbacks
				// do nothing.
				if (LocationHelper.this.locationManager != null  && LocationHelper.this.locationListener != null) {
					// fetch locality for new location
					if (location != null) {
						GeocodeTask geocodeTask = new GeocodeTask(location);
						geocodeTask.execute();
					} else {
                        // A null location reports failure at once instead of starting a lookup.
                        notifyResult(false);
                    }
					// clear locationManager and listener
					LocationHelper.this.locationManager.removeUpdates(LocationHelper.this.locationListener);
					LocationHelper.this.locationManager = null;
					LocationHelper.this.locationListener = null;
				}
			} catch (Exception e) { 
				// Any failure here, including in removeUpdates, still reports false, so
				// onLocationRequestDone is reached.
				notifyResult(false);
			}
		}

		@Override
		public final void onProviderDisabled(String provider) { }

		@Override
		public final void onProviderEnabled(String provider) { }

		@Override
		public final void onStatusChanged(String provider, int status, Bundle extras) { }

	}

	// asynchronously fetch locality
	final class GeocodeTask extends AsyncTask<Void, Void, Boolean> {
		Location location;
		
		public GeocodeTask(Location location) {
			super();
			this.location = location;
		}

		@Override
		protected final Boolean doInBackground(Void... voids) {
			// Runs on a background thread. onPostExecute then delivers the result on the main
			// thread.
			return LocationHelper.this.fetchAddress(this.location);
		}
		
		@Override
	    protected final void onPostExecute(Boolean success) {
			LocationHelper.this.notifyResult(success);
	    }

	}
}

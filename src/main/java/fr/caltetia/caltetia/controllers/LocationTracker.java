package fr.caltetia.caltetia.controllers;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import fr.caltetia.caltetia.dao.Dao;
import fr.caltetia.caltetia.requests.UpdatePositionRequest;

public class LocationTracker {
	
	private static final long TRACK_INTERVAL = 1000 * 60; // 60 secondes
	private static final float TRACK_DISTANCE = 0; // 0 mètre

	private Activity activity;
	private int userId;
	private LocationManager locationManager;
	private Location lastGPSLocation;
	
	public LocationTracker(Activity activity) {
		this.activity=activity;
	}
	
	public void start() {

		//On récupère l'id de l'utilisateur qui permet d'identifier de manière unique un conducteur ou un vendeur
		userId = new Dao(activity).readUserId();

		if (userId == Dao.NO_USER_ID)
			return;
		
		//On créé un écouteur sur la localisation
		LocationListener listener = new LocationListener() {

			public void onStatusChanged(String provider, int status, Bundle extras) {

				// Status context. We don't use it for the moment.

			}

			public void onProviderEnabled(String provider) {

				// L'activation d'une méthode de localisation : non utilisée

			}

			public void onProviderDisabled(String provider) {

				// La désactivation d'une méthode de localisation : non utilisée

			}

			public void onLocationChanged(Location location) {

				// Si l'activité se termine alors on désactive l'écouteur sur la localisation

				if (activity.isFinishing()) {

					locationManager.removeUpdates(this);

					return;

				}

 				// Location's provider. If GPS or WIFI. If GPS, update right away the position

				if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {

					new UpdatePositionRequest(

							activity, userId, location.getLatitude(),

							location.getLongitude(), null)

					.run();

					lastGPSLocation=location;

				}

				// The location get from network is used

				else {

					// No GPS location for now. Keep the network location as reference.

					if (lastGPSLocation == null) {

						lastGPSLocation=location;

					}

					// We update only if the difference between the network location

					// and the GPS location is at least TRACK_INTERVAL

					else if (location.getTime()-lastGPSLocation.getTime() >= TRACK_INTERVAL) {

						new UpdatePositionRequest(

								activity, userId, location.getLatitude(),

								location.getLongitude(), null)

						.run();

					}

				}

			}

		};

		// Détection de la position et association de l'écouteur

		// Dans notre cas il s'agit du listener
		locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TRACK_INTERVAL, TRACK_DISTANCE, listener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TRACK_INTERVAL, TRACK_DISTANCE, listener);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null)
			listener.onLocationChanged(location);
	}
}

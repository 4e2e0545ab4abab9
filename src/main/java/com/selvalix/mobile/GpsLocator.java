/*
 * Feeds device location fixes into GameCanvas and measures distances between coordinates held as
 * integer millionths of a degree. start records the instance, obtains the shared provider once and
 * launches a LocationTask thread; locationUpdated hands each fix to GameCanvas.setGpsPosition with
 * a validity flag.
 */
package com.selvalix.mobile;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

import unnamed.GameCanvas;
import unnamed.LocationTask;

public class GpsLocator extends GpsAbstract implements LocationListener {

	private static LocationProvider locationProvider = null;
	private static GpsLocator instance = null; 	
	
	public final void start()
	{
		instance = this;
		
		try
		{
			// Once a provider exists, later calls return without starting another thread.
			if (locationProvider != null) return;

			try
			{
				// On LocationException the provider stays null, but the task thread is still
				// started.
				locationProvider = LocationProvider.getInstance(null);
			}
			catch (LocationException e)
			{		
			}
			
			new Thread(new LocationTask()).start();			
		}
		catch (SecurityException e)
		{
		}
		catch (Exception e)
		{
		}
	}

	public void locationUpdated(LocationProvider provider, Location location) {
		try {
			
			Coordinates coord = location.getQualifiedCoordinates();
			
			if (coord != null) {				
				
				// Truncated to int, so 48.1234567 becomes 48123456; longitude is passed first.
				int latitude = (int)(coord.getLatitude() * 1000000);
				int longitude = (int)(coord.getLongitude() * 1000000);
				
				GameCanvas.setGpsPosition(longitude, latitude, true);				
			} else 
			{
				GameCanvas.setGpsPosition(0, 0, false);
			}
		} 
		catch (Exception e) {
			
			GameCanvas.setGpsPosition(0, 0, false);
			
		}
	}

	public void providerStateChanged(LocationProvider provider, int newState) {
	}

	/**
	 * Flat-surface approximation: both differences are divided by the same constant, the longitude
	 * part is scaled by the cosine of latA, and the length is multiplied by 6378000. One degree of
	 * latitude apart (1000000 units) gives about 111320. Results above 500000 or any exception
	 * return -1.
	 */
	public final int distance(int lonA, int latA, int lonB, int latB)
	{		
		double dist = 0;
		
		try
		{
			double lonA2 = ((double)lonA)/1000000;
			double lonB2 = ((double)lonB)/1000000;
			double latA2 = ((double)latA)/1000000;
			double latB2 = ((double)latB)/1000000;
			    
			double nl = (latB2-latA2)/57.294002532958984;
			double el = (lonB2-lonA2)/57.294002532958984;
			    		    		    		    
			double cos = Math.cos(latA2 / 57.294002532958984);
			double radius = 6378000;
			    		    
			dist = radius * Math.sqrt(el * el * (cos * cos) + nl * nl);    
			
			if (dist > 500000) return -1;
		}	
		catch (Exception e)
		{
			return -1;
		}

		return (int)dist;		
	}
	
	public static GpsLocator getInstance()
	{
		return instance;
	}
	
	public static LocationProvider getLocationProvider()
	{
		return locationProvider;
	}
	
}

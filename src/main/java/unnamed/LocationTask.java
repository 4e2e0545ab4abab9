package unnamed;

import com.selvalix.mobile.GpsLocator;

import javax.microedition.location.LocationProvider;

// Started by GpsLocator.start(): makes the locator the listener of its provider,
// so that the fixes reach GameCanvas.setGpsPosition.
public final class LocationTask implements Runnable {

	public void run() {
		try {
			LocationProvider provider = GpsLocator.getLocationProvider();
			// In JSR-179, -1 for interval, timeout and maxAge asks for the provider's defaults;
			// any failure leaves no listener set.
			if (provider != null)
				provider.setLocationListener(GpsLocator.getInstance(), -1, -1, -1);
		} catch (Exception exception) {
		}
	}
}

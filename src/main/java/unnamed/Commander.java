package unnamed;

import com.selvalix.mobile.AdAppsMIDlet;
import com.selvalix.mobile.GpsAbstract;

// Joins the GPS once a language is chosen, where the platform has the Location API.
// GpsLocator is created by name, so that phones without JSR-179 still load the player.
public final class Commander implements Runnable {

	public void run() {
		// Throwable is caught, not Exception, because a phone without JSR-179 fails here with a
		// linkage error.
		try {
			GpsAbstract provider = (GpsAbstract) Class.forName(
					"com.selvalix.mobile.GpsLocator").newInstance();
			AdAppsMIDlet.setGpsProvider(provider);
			provider.start();
		} catch (Throwable throwable) {
			System.out.println("No location API: " + throwable);
		}
	}
}

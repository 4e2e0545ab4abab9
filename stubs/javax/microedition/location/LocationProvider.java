// GPS-device stand-in (JSR-179 is served by no registry). It reports the fix held by the system
// property location.fix ("latitude,longitude" in degrees), read anew at each report, or no fix
// when the property is unset or empty.
package javax.microedition.location;

public class LocationProvider {
    private volatile Thread reporter = null;

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider();
    }

    private static Location currentLocation() {
        String fix = System.getProperty("location.fix");
        int comma = fix == null ? -1 : fix.indexOf(',');
        if (comma == -1) {
            return new Location(null);
        }
        return new Location(new QualifiedCoordinates(Double.parseDouble(fix.substring(0, comma).trim()),
                Double.parseDouble(fix.substring(comma + 1).trim())));
    }

    // interval in seconds, -1 for the default of one second; a null listener stops the reports
    public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
        final long period = (interval > 0 ? interval : 1) * 1000L;
        reporter = null;
        if (listener == null) {
            return;
        }
        reporter = new Thread() {
            public void run() {
                while (reporter == this) {
                    listener.locationUpdated(LocationProvider.this, currentLocation());
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        reporter.setDaemon(true);
        reporter.start();
    }
}

// GPS-device stand-in (JSR-179 is served by no registry): no provider can be had.
package javax.microedition.location;

public class LocationException extends Exception {
    /**
     * JSR-179 also has a no-argument constructor.
     */
    public LocationException(String message) {
        super(message);
    }
}

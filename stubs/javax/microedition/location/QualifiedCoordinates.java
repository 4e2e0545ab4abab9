// GPS-device stand-in (JSR-179 is served by no registry): a position as the receiver reports it.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    /**
     * In JSR-179 the constructor also takes altitude and both accuracies.
     */
    public QualifiedCoordinates(double latitude, double longitude) {
        super(latitude, longitude);
    }
}

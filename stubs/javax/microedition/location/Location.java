// GPS-device stand-in (JSR-179 is served by no registry): one report of the receiver; no coordinates without a fix.
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;

    /**
     * This constructor is public here; in JSR-179 it is protected.
     */
    public Location(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}

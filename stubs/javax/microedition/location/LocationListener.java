// GPS-device stand-in (JSR-179 is served by no registry): receives the receiver's reports.
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}

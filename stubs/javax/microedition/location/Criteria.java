// GPS-device stand-in (JSR-179 is served by no registry): the criteria a provider is asked for; this stand-in has no settings.
package javax.microedition.location;

/**
 * Has no settings, unlike the JSR-179 Criteria.
 */
public class Criteria {
}

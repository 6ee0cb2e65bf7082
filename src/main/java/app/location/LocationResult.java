package app.location;

/**
 * The result of a location session, which Reporter hands out and SessionConfig applies itself
 * to; the code uses only the type.
 */
public class LocationResult {
}

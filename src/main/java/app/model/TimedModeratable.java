/*
 * Extends Moderatable with one expiry value, returned as a long.
 */
package app.model;

public interface TimedModeratable extends Moderatable {

    long expiresAt();
}

/*
 * Declares items that report an integer reason code and accept reason lists.
 */
package app.model;

import java.util.List;

public interface Moderatable {

    int reasonCode();

    void applyReasons(int timeType, List reasons);

}

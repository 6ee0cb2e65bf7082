/*
 * Holds a single static integer identifier, which is reassignable because it is not final.
 */
package app.res;

public abstract class MiscRes {

    public static int value0 = 2131623936;
}

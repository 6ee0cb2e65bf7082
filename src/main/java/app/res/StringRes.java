/*
 * Holds integer string identifiers as static, non-final fields read through the class name, so a
 * reassignment is seen by every reader.
 */
package app.res;

public abstract class StringRes {

    public static int string0 = 2131820572;

    /**
     * Unlike most of the layout table, these values run only in short stretches: string1 is
     * 2131820618, string2 is 2131820721, and only string7 through string16 rise by exactly one
     * each.
     */
    public static int string1 = 2131820618;
    public static int string2 = 2131820721;
    public static int string3 = 2131820729;
    public static int string4 = 2131820730;
    public static int string5 = 2131820731;
    public static int string6 = 2131820738;
    public static int string7 = 2131820748;
    public static int string8 = 2131820749;
    public static int string9 = 2131820750;

    public static int string10 = 2131820751;
    public static int string11 = 2131820752;
    public static int string12 = 2131820753;
    public static int string13 = 2131820754;
    public static int string14 = 2131820755;
    public static int string15 = 2131820756;
    public static int string16 = 2131820757;
    /**
     * string17 skips 2131820758 and string19 skips 2131820761, so these neighbours differ by two.
     */
    public static int string17 = 2131820759;
    public static int string18 = 2131820760;
    public static int string19 = 2131820762;
}

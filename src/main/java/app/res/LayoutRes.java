/*
 * Holds a table of integer layout identifiers, one per static field, which other code reads
 * through the class name. The class is abstract and declares only static members, so it cannot be
 * instantiated directly. Because the fields are not final, any code may reassign an identifier,
 * and every later reader sees the new value. Each value in the class is distinct.
 */
package app.res;

public abstract class LayoutRes {

    /**
     * Values rise by one per field from layout_a to layout_I: layout_a is 2131427356 and layout_I
     * is 2131427390, which is 34 higher across 35 fields.
     */
    public static int layout_a = 2131427356;
    public static int layout_b = 2131427357;
    public static int layout_c = 2131427358;
    public static int layout_d = 2131427359;
    public static int layout_e = 2131427360;
    public static int layout_f = 2131427361;
    public static int layout_g = 2131427362;
    public static int layout_h = 2131427363;
    public static int layout_i = 2131427364;
    public static int layout_j = 2131427365;
    public static int layout_k = 2131427366;
    public static int layout_l = 2131427367;
    public static int layout_m = 2131427368;
    public static int layout_n = 2131427369;
    public static int layout_o = 2131427370;
    public static int layout_p = 2131427371;
    public static int layout_q = 2131427372;
    public static int layout_r = 2131427373;
    public static int layout_s = 2131427374;
    public static int layout_t = 2131427375;
    public static int layout_u = 2131427376;
    public static int layout_v = 2131427377;
    public static int layout_w = 2131427378;
    public static int layout_x = 2131427379;
    public static int layout_y = 2131427380;
    public static int layout_z = 2131427381;
    public static int layout_A = 2131427382;
    public static int layout_B = 2131427383;
    public static int layout_C = 2131427384;
    public static int layout_D = 2131427385;
    public static int layout_E = 2131427386;
    public static int layout_F = 2131427387;
    public static int layout_G = 2131427388;
    public static int layout_H = 2131427389;
    public static int layout_I = 2131427390;
    /**
     * The sequence jumps here: layout_J is 2131427407, which is 17 above layout_I, so no field in
     * this class holds the 16 values in between.
     */
    public static int layout_J = 2131427407;
    public static int layout_K = 2131427408;
    public static int layout_L = 2131427409;
    public static int layout_M = 2131427410;
    public static int layout_N = 2131427411;
    public static int layout_O = 2131427412;
    public static int layout_P = 2131427413;
    public static int layout_Q = 2131427414;
    public static int layout_R = 2131427415;
    public static int layout_S = 2131427416;
    /**
     * Another jump: layout_S is 2131427416 and layout_T is 2131427419, so the two values between
     * them have no field here, and the count then runs by one up to layout_Z at 2131427425.
     */
    public static int layout_T = 2131427419;
    public static int layout_U = 2131427420;
    public static int layout_V = 2131427421;
    public static int layout_W = 2131427422;
    public static int layout_X = 2131427423;
    public static int layout_Y = 2131427424;
    public static int layout_Z = 2131427425;

    /**
     * The suffixed names continue without a gap: layout_a0 is 2131427426, one above layout_Z, and
     * the 24 fields up to layout_x0 end at 2131427449.
     */
    public static int layout_a0 = 2131427426;
    public static int layout_b0 = 2131427427;
    public static int layout_c0 = 2131427428;
    public static int layout_d0 = 2131427429;
    public static int layout_e0 = 2131427430;
    public static int layout_f0 = 2131427431;
    public static int layout_g0 = 2131427432;
    public static int layout_h0 = 2131427433;
    public static int layout_i0 = 2131427434;
    public static int layout_j0 = 2131427435;
    public static int layout_k0 = 2131427436;
    public static int layout_l0 = 2131427437;
    public static int layout_m0 = 2131427438;
    public static int layout_n0 = 2131427439;
    public static int layout_o0 = 2131427440;
    public static int layout_p0 = 2131427441;
    public static int layout_q0 = 2131427442;
    public static int layout_r0 = 2131427443;
    public static int layout_s0 = 2131427444;
    public static int layout_t0 = 2131427445;
    public static int layout_u0 = 2131427446;
    public static int layout_v0 = 2131427447;
    public static int layout_w0 = 2131427448;
    public static int layout_x0 = 2131427449;
}

/*
 * Holds 460 int fields: 52 in the unsuffixed set, 52 in each of the 0 to 6 sets, and 44 in the 7
 * set, whose uppercase names stop at R7. Values climb from drawable_a at 2131230791 to drawable_R7
 * at 2131231714. That range holds 924 values, and 464 of them belong to no field. Nothing in the
 * class computes, checks or reads the values, so each one is exactly its initializer, and no code
 * here makes sure they stay distinct after an edit.
 */
package app.res;

/**
 * Holds only static int ids and no instance state, so being abstract just keeps it from being
 * instantiated, and every use reads a field through the class name. Every value in the file is
 * distinct. Sorted by value, the names run a to z, A to Z, a0 to z0, A0 to Z0, and so on through
 * a7 to z7 and then A7 to R7. Within each numbered set the lowercase names therefore hold the
 * lower values, even though the uppercase ones are listed first.
 */
public abstract class DrawableRes {

    /**
     * The fields are public static but not final, so they are not compile-time constants. Each
     * read fetches the current value, any class can reassign one, and none of them can be a switch
     * case label or an annotation value. Adjacent names often differ by one, as drawable_a is
     * 2131230791 and drawable_b is 2131230792, but gaps are common: drawable_e at 2131230797 to
     * drawable_f at 2131230815 skips seventeen values.
     */
    public static int drawable_a = 2131230791;
    /**
     * drawable_b is one above drawable_a. The unsuffixed set as a whole spans 2131230791 to
     * 2131230879, 89 values of which 37 are unused.
     */
    public static int drawable_b = 2131230792;
    /**
     * drawable_c skips 2131230793 and 2131230794, two values after drawable_b.
     */
    public static int drawable_c = 2131230795;
    public static int drawable_d = 2131230796;
    public static int drawable_e = 2131230797;
    public static int drawable_f = 2131230815;
    /**
     * drawable_g at 2131230818 leaves 2131230816 and 2131230817 unused after drawable_f.
     */
    public static int drawable_g = 2131230818;
    public static int drawable_h = 2131230819;
    public static int drawable_i = 2131230820;
    /**
     * drawable_i at 2131230820 to drawable_j at 2131230825 leaves four values free, 2131230821 to
     * 2131230824.
     */
    public static int drawable_j = 2131230825;
    /**
     * Five values, 2131230826 to 2131230830, fall between drawable_j and drawable_k.
     */
    public static int drawable_k = 2131230831;
    public static int drawable_l = 2131230832;
    /**
     * drawable_l at 2131230832 to drawable_m at 2131230837 skips four more values.
     */
    public static int drawable_m = 2131230837;
    /**
     * From drawable_n at 2131230838 the lowercase run is unbroken through drawable_z at
     * 2131230850: thirteen names on thirteen consecutive values.
     */
    public static int drawable_n = 2131230838;
    public static int drawable_o = 2131230839;
    public static int drawable_p = 2131230840;
    public static int drawable_q = 2131230841;
    public static int drawable_r = 2131230842;
    public static int drawable_s = 2131230843;
    public static int drawable_t = 2131230844;
    public static int drawable_u = 2131230845;
    public static int drawable_v = 2131230846;
    public static int drawable_w = 2131230847;
    public static int drawable_x = 2131230848;
    public static int drawable_y = 2131230849;
    public static int drawable_z = 2131230850;
    /**
     * drawable_A at 2131230851 sits directly above drawable_z, so the lowercase and uppercase runs
     * of the unsuffixed set meet with no gap.
     */
    public static int drawable_A = 2131230851;
    /**
     * drawable_A at 2131230851 is followed by drawable_B at 2131230853, so 2131230852 belongs to
     * no field here; neighbouring names are not guaranteed consecutive values.
     */
    public static int drawable_B = 2131230853;
    /**
     * From drawable_B at 2131230853 the uppercase names are consecutive through drawable_Q at
     * 2131230868, sixteen values in a row.
     */
    public static int drawable_C = 2131230854;
    public static int drawable_D = 2131230855;
    public static int drawable_E = 2131230856;
    public static int drawable_F = 2131230857;
    public static int drawable_G = 2131230858;
    public static int drawable_H = 2131230859;
    public static int drawable_I = 2131230860;
    public static int drawable_J = 2131230861;
    public static int drawable_K = 2131230862;
    public static int drawable_L = 2131230863;
    public static int drawable_M = 2131230864;
    public static int drawable_N = 2131230865;
    public static int drawable_O = 2131230866;
    public static int drawable_P = 2131230867;
    public static int drawable_Q = 2131230868;
    /**
     * drawable_R at 2131230871 skips 2131230869 and 2131230870. After it, drawable_S through
     * drawable_Z run one apart up to 2131230879.
     */
    public static int drawable_R = 2131230871;
    public static int drawable_S = 2131230872;
    public static int drawable_T = 2131230873;
    public static int drawable_U = 2131230874;
    public static int drawable_V = 2131230875;
    public static int drawable_W = 2131230876;
    public static int drawable_X = 2131230877;
    public static int drawable_Y = 2131230878;
    /**
     * drawable_Z at 2131230879 is exactly one below drawable_a0 at 2131230880, so the unsuffixed
     * set ends where the lowercase run of the 0 set begins.
     */
    public static int drawable_Z = 2131230879;

    /**
     * The uppercase 0 names start at 2131230912, two above drawable_z0 at 2131230910, and run to
     * drawable_Z0 at 2131231020. The lowercase 0 names cover 2131230880 to 2131230910, below every
     * uppercase one.
     */
    public static int drawable_A0 = 2131230912;
    public static int drawable_B0 = 2131230913;
    /**
     * drawable_C0 at 2131230916 skips two values after drawable_B0 at 2131230913.
     */
    public static int drawable_C0 = 2131230916;
    public static int drawable_D0 = 2131230917;
    /**
     * drawable_D0 at 2131230917 to drawable_E0 at 2131230941 leaves 23 unused values, 2131230918
     * to 2131230940.
     */
    public static int drawable_E0 = 2131230941;
    public static int drawable_F0 = 2131230944;
    /**
     * The widest gap in the 0 set is here: 25 values, 2131230945 to 2131230969, lie between
     * drawable_F0 at 2131230944 and drawable_G0.
     */
    public static int drawable_G0 = 2131230970;
    public static int drawable_H0 = 2131230971;
    public static int drawable_I0 = 2131230972;
    /**
     * drawable_I0 at 2131230972 to drawable_J0 at 2131230979 leaves six values, and drawable_K0
     * then skips one more, 2131230980.
     */
    public static int drawable_J0 = 2131230979;
    public static int drawable_K0 = 2131230981;
    public static int drawable_L0 = 2131230982;
    public static int drawable_M0 = 2131230983;
    /**
     * Nineteen values, 2131230984 to 2131231002, lie between drawable_M0 and drawable_N0. From
     * drawable_N0 to drawable_S0 the values then run one apart.
     */
    public static int drawable_N0 = 2131231003;
    public static int drawable_O0 = 2131231004;
    public static int drawable_P0 = 2131231005;
    public static int drawable_Q0 = 2131231006;
    public static int drawable_R0 = 2131231007;
    public static int drawable_S0 = 2131231008;
    /**
     * drawable_T0 at 2131231013 skips four values after drawable_S0 at 2131231008, and drawable_U0
     * at 2131231015 skips 2131231014. From drawable_U0 to drawable_Z0 every step is one.
     */
    public static int drawable_T0 = 2131231013;
    public static int drawable_U0 = 2131231015;
    public static int drawable_V0 = 2131231016;
    public static int drawable_W0 = 2131231017;
    public static int drawable_X0 = 2131231018;
    public static int drawable_Y0 = 2131231019;
    public static int drawable_Z0 = 2131231020;
    /**
     * Though listed after the uppercase names, these values are lower. drawable_a0 through
     * drawable_r0 run from 2131230880 to 2131230897 one apart, then drawable_s0 jumps to
     * 2131230899.
     */
    public static int drawable_a0 = 2131230880;
    /**
     * The 0 set spans 2131230880 to 2131231020, 141 values holding 52 names, so 89 are unused.
     */
    public static int drawable_b0 = 2131230881;
    public static int drawable_c0 = 2131230882;
    public static int drawable_d0 = 2131230883;
    public static int drawable_e0 = 2131230884;
    public static int drawable_f0 = 2131230885;
    public static int drawable_g0 = 2131230886;
    public static int drawable_h0 = 2131230887;
    public static int drawable_i0 = 2131230888;
    public static int drawable_j0 = 2131230889;
    public static int drawable_k0 = 2131230890;
    public static int drawable_l0 = 2131230891;
    public static int drawable_m0 = 2131230892;
    public static int drawable_n0 = 2131230893;
    public static int drawable_o0 = 2131230894;
    public static int drawable_p0 = 2131230895;
    public static int drawable_q0 = 2131230896;
    public static int drawable_r0 = 2131230897;
    public static int drawable_s0 = 2131230899;
    public static int drawable_t0 = 2131230900;
    public static int drawable_u0 = 2131230901;
    public static int drawable_v0 = 2131230902;
    public static int drawable_w0 = 2131230903;
    public static int drawable_x0 = 2131230904;
    /**
     * drawable_x0 at 2131230904 to drawable_y0 at 2131230909 skips four values, 2131230905 to
     * 2131230908.
     */
    public static int drawable_y0 = 2131230909;
    public static int drawable_z0 = 2131230910;

    /**
     * The 1 set splits the same way: lowercase drawable_a1 to drawable_z1 hold 2131231021 to
     * 2131231064, and uppercase drawable_A1 to drawable_Z1 hold 2131231073 to 2131231133.
     * drawable_Z0 at 2131231020 sits directly below drawable_a1.
     */
    public static int drawable_A1 = 2131231073;
    /**
     * drawable_B1 at 2131231076 skips two values after drawable_A1. Between neighbours from
     * drawable_A1 to drawable_J1 the steps range from one to eight.
     */
    public static int drawable_B1 = 2131231076;
    public static int drawable_C1 = 2131231077;
    public static int drawable_D1 = 2131231081;
    public static int drawable_E1 = 2131231083;
    public static int drawable_F1 = 2131231087;
    public static int drawable_G1 = 2131231088;
    public static int drawable_H1 = 2131231093;
    public static int drawable_I1 = 2131231094;
    /**
     * drawable_J1 at 2131231102 sits eight above drawable_I1. Fifteen values, 2131231103 to
     * 2131231117, follow it before drawable_K1.
     */
    public static int drawable_J1 = 2131231102;
    /**
     * From drawable_K1 at 2131231118 to drawable_Z1 at 2131231133 the sixteen names take
     * consecutive values, one each.
     */
    public static int drawable_K1 = 2131231118;
    public static int drawable_L1 = 2131231119;
    public static int drawable_M1 = 2131231120;
    public static int drawable_N1 = 2131231121;
    public static int drawable_O1 = 2131231122;
    public static int drawable_P1 = 2131231123;
    public static int drawable_Q1 = 2131231124;
    public static int drawable_R1 = 2131231125;
    public static int drawable_S1 = 2131231126;
    public static int drawable_T1 = 2131231127;
    public static int drawable_U1 = 2131231128;
    public static int drawable_V1 = 2131231129;
    public static int drawable_W1 = 2131231130;
    public static int drawable_X1 = 2131231131;
    public static int drawable_Y1 = 2131231132;
    public static int drawable_Z1 = 2131231133;
    /**
     * Listed after the uppercase names but holding lower values, drawable_a1 through drawable_v1
     * run one apart from 2131231021 to 2131231042.
     */
    public static int drawable_a1 = 2131231021;
    /**
     * The 1 set covers 113 values, 2131231021 to 2131231133, and its 52 names leave 61 of them
     * unused.
     */
    public static int drawable_b1 = 2131231022;
    public static int drawable_c1 = 2131231023;
    public static int drawable_d1 = 2131231024;
    public static int drawable_e1 = 2131231025;
    public static int drawable_f1 = 2131231026;
    public static int drawable_g1 = 2131231027;
    public static int drawable_h1 = 2131231028;
    public static int drawable_i1 = 2131231029;
    public static int drawable_j1 = 2131231030;
    public static int drawable_k1 = 2131231031;
    public static int drawable_l1 = 2131231032;
    public static int drawable_m1 = 2131231033;
    public static int drawable_n1 = 2131231034;
    public static int drawable_o1 = 2131231035;
    public static int drawable_p1 = 2131231036;
    public static int drawable_q1 = 2131231037;
    public static int drawable_r1 = 2131231038;
    public static int drawable_s1 = 2131231039;
    public static int drawable_t1 = 2131231040;
    public static int drawable_u1 = 2131231041;
    public static int drawable_v1 = 2131231042;
    /**
     * drawable_w1 at 2131231046 skips three values after drawable_v1.
     */
    public static int drawable_w1 = 2131231046;
    /**
     * drawable_x1 at 2131231058 leaves eleven values, 2131231047 to 2131231057, after drawable_w1.
     * drawable_y1 then skips four more before landing on 2131231063.
     */
    public static int drawable_x1 = 2131231058;
    public static int drawable_y1 = 2131231063;
    /**
     * After drawable_z1 at 2131231064, eight values, 2131231065 to 2131231072, stay unused before
     * drawable_A1.
     */
    public static int drawable_z1 = 2131231064;

    /**
     * The uppercase 2 names span 2131231170 to 2131231294 with wide gaps, such as drawable_O2 at
     * 2131231188 to drawable_P2 at 2131231218. The lowercase 2 names sit lower, from 2131231135 to
     * 2131231164.
     */
    public static int drawable_A2 = 2131231170;
    /**
     * drawable_B2 at 2131231173 skips two values after drawable_A2. From drawable_B2 to
     * drawable_O2 every step is one, except at 2131231176 and 2131231185, which no field uses.
     */
    public static int drawable_B2 = 2131231173;
    public static int drawable_C2 = 2131231174;
    public static int drawable_D2 = 2131231175;
    public static int drawable_E2 = 2131231177;
    public static int drawable_F2 = 2131231178;
    public static int drawable_G2 = 2131231179;
    public static int drawable_H2 = 2131231180;
    public static int drawable_I2 = 2131231181;
    public static int drawable_J2 = 2131231182;
    public static int drawable_K2 = 2131231183;
    public static int drawable_L2 = 2131231184;
    public static int drawable_M2 = 2131231186;
    public static int drawable_N2 = 2131231187;
    public static int drawable_O2 = 2131231188;
    public static int drawable_P2 = 2131231218;
    /**
     * drawable_Q2 at 2131231250 lies 32 above drawable_P2, leaving 31 values unused, the widest
     * gap in the 2 set. drawable_Q2 through drawable_T2 then run one apart.
     */
    public static int drawable_Q2 = 2131231250;
    public static int drawable_R2 = 2131231251;
    public static int drawable_S2 = 2131231252;
    public static int drawable_T2 = 2131231253;
    /**
     * Ten values, 2131231254 to 2131231263, fall between drawable_T2 and drawable_U2, and five
     * more fall between drawable_U2 and drawable_V2.
     */
    public static int drawable_U2 = 2131231264;
    public static int drawable_V2 = 2131231270;
    public static int drawable_W2 = 2131231271;
    public static int drawable_X2 = 2131231272;
    /**
     * drawable_X2 at 2131231272 to drawable_Y2 at 2131231293 leaves twenty values. Four more
     * values, 2131231295 to 2131231298, stay unused after drawable_Z2 before drawable_a3.
     */
    public static int drawable_Y2 = 2131231293;
    public static int drawable_Z2 = 2131231294;
    /**
     * drawable_a2 to drawable_x2 are consecutive from 2131231135 to 2131231158, then drawable_y2
     * jumps to 2131231163.
     */
    public static int drawable_a2 = 2131231135;
    /**
     * The 2 set spans 160 values, 2131231135 to 2131231294, so 108 of them are unused, the most of
     * any set.
     */
    public static int drawable_b2 = 2131231136;
    public static int drawable_c2 = 2131231137;
    public static int drawable_d2 = 2131231138;
    public static int drawable_e2 = 2131231139;
    public static int drawable_f2 = 2131231140;
    public static int drawable_g2 = 2131231141;
    public static int drawable_h2 = 2131231142;
    public static int drawable_i2 = 2131231143;
    public static int drawable_j2 = 2131231144;
    public static int drawable_k2 = 2131231145;
    public static int drawable_l2 = 2131231146;
    public static int drawable_m2 = 2131231147;
    public static int drawable_n2 = 2131231148;
    public static int drawable_o2 = 2131231149;
    public static int drawable_p2 = 2131231150;
    public static int drawable_q2 = 2131231151;
    public static int drawable_r2 = 2131231152;
    public static int drawable_s2 = 2131231153;
    public static int drawable_t2 = 2131231154;
    public static int drawable_u2 = 2131231155;
    public static int drawable_v2 = 2131231156;
    public static int drawable_w2 = 2131231157;
    public static int drawable_x2 = 2131231158;
    public static int drawable_y2 = 2131231163;
    /**
     * drawable_z2 at 2131231164 is followed by five unused values before drawable_A2 at
     * 2131231170.
     */
    public static int drawable_z2 = 2131231164;

    /**
     * The uppercase 3 names start at 2131231357, one above drawable_z3 at 2131231356. They end at
     * drawable_Z3 at 2131231443, one below drawable_a4 at 2131231444.
     */
    public static int drawable_A3 = 2131231357;
    /**
     * drawable_A3 through drawable_L3 are twelve consecutive values, 2131231357 to 2131231368.
     */
    public static int drawable_B3 = 2131231358;
    public static int drawable_C3 = 2131231359;
    public static int drawable_D3 = 2131231360;
    public static int drawable_E3 = 2131231361;
    public static int drawable_F3 = 2131231362;
    public static int drawable_G3 = 2131231363;
    public static int drawable_H3 = 2131231364;
    public static int drawable_I3 = 2131231365;
    public static int drawable_J3 = 2131231366;
    public static int drawable_K3 = 2131231367;
    public static int drawable_L3 = 2131231368;
    /**
     * drawable_M3 at 2131231374 skips five values after drawable_L3, and drawable_N3 at 2131231378
     * skips three more.
     */
    public static int drawable_M3 = 2131231374;
    public static int drawable_N3 = 2131231378;
    /**
     * Twenty-nine values, 2131231379 to 2131231407, lie between drawable_N3 and drawable_O3.
     * drawable_O3 to drawable_V3 then run one apart up to 2131231415.
     */
    public static int drawable_O3 = 2131231408;
    public static int drawable_P3 = 2131231409;
    public static int drawable_Q3 = 2131231410;
    public static int drawable_R3 = 2131231411;
    public static int drawable_S3 = 2131231412;
    public static int drawable_T3 = 2131231413;
    public static int drawable_U3 = 2131231414;
    public static int drawable_V3 = 2131231415;
    /**
     * Seventeen values, 2131231416 to 2131231432, are unused before drawable_W3, and drawable_Y3
     * at 2131231442 skips seven more after drawable_X3.
     */
    public static int drawable_W3 = 2131231433;
    public static int drawable_X3 = 2131231434;
    public static int drawable_Y3 = 2131231442;
    public static int drawable_Z3 = 2131231443;
    /**
     * The lowercase 3 names are sparse, as drawable_a3 at 2131231299 is followed by drawable_b3 at
     * 2131231308.
     */
    public static int drawable_a3 = 2131231299;
    /**
     * The 3 set spans 145 values, 2131231299 to 2131231443, and 93 of them belong to no field.
     */
    public static int drawable_b3 = 2131231308;
    public static int drawable_c3 = 2131231309;
    public static int drawable_d3 = 2131231310;
    /**
     * After drawable_d3 at 2131231310, drawable_e3 jumps to 2131231319, again skipping eight
     * values.
     */
    public static int drawable_e3 = 2131231319;
    public static int drawable_f3 = 2131231320;
    /**
     * Between drawable_f3 at 2131231320 and drawable_r3 at 2131231340, single gaps fall at
     * 2131231329, 2131231332, 2131231335 and 2131231339. Double gaps fall at 2131231321 to
     * 2131231322 and 2131231326 to 2131231327.
     */
    public static int drawable_g3 = 2131231323;
    public static int drawable_h3 = 2131231324;
    public static int drawable_i3 = 2131231325;
    public static int drawable_j3 = 2131231328;
    public static int drawable_k3 = 2131231330;
    public static int drawable_l3 = 2131231331;
    public static int drawable_m3 = 2131231333;
    public static int drawable_n3 = 2131231334;
    public static int drawable_o3 = 2131231336;
    public static int drawable_p3 = 2131231337;
    public static int drawable_q3 = 2131231338;
    public static int drawable_r3 = 2131231340;
    /**
     * drawable_s3 at 2131231348 skips seven values after drawable_r3. From there up to
     * drawable_z3, only 2131231351, just before drawable_v3, is missing.
     */
    public static int drawable_s3 = 2131231348;
    public static int drawable_t3 = 2131231349;
    public static int drawable_u3 = 2131231350;
    public static int drawable_v3 = 2131231352;
    public static int drawable_w3 = 2131231353;
    public static int drawable_x3 = 2131231354;
    public static int drawable_y3 = 2131231355;
    public static int drawable_z3 = 2131231356;

    /**
     * All twenty-six uppercase 4 names are consecutive, from drawable_A4 at 2131231522 to
     * drawable_Z4 at 2131231547. drawable_z4 at 2131231521 sits directly below.
     */
    public static int drawable_A4 = 2131231522;
    public static int drawable_B4 = 2131231523;
    public static int drawable_C4 = 2131231524;
    public static int drawable_D4 = 2131231525;
    public static int drawable_E4 = 2131231526;
    public static int drawable_F4 = 2131231527;
    public static int drawable_G4 = 2131231528;
    public static int drawable_H4 = 2131231529;
    public static int drawable_I4 = 2131231530;
    public static int drawable_J4 = 2131231531;
    public static int drawable_K4 = 2131231532;
    public static int drawable_L4 = 2131231533;
    public static int drawable_M4 = 2131231534;
    public static int drawable_N4 = 2131231535;
    public static int drawable_O4 = 2131231536;
    public static int drawable_P4 = 2131231537;
    public static int drawable_Q4 = 2131231538;
    public static int drawable_R4 = 2131231539;
    public static int drawable_S4 = 2131231540;
    public static int drawable_T4 = 2131231541;
    public static int drawable_U4 = 2131231542;
    public static int drawable_V4 = 2131231543;
    public static int drawable_W4 = 2131231544;
    public static int drawable_X4 = 2131231545;
    public static int drawable_Y4 = 2131231546;
    public static int drawable_Z4 = 2131231547;
    /**
     * drawable_u4 at 2131231469 is followed by drawable_v4 at 2131231517, leaving forty-seven
     * values between them unused in this table.
     */
    public static int drawable_a4 = 2131231444;
    /**
     * The 4 set spans 104 values, 2131231444 to 2131231547, and its 52 names leave exactly 52
     * unused, 47 of them in the gap before drawable_v4.
     */
    public static int drawable_b4 = 2131231445;
    public static int drawable_c4 = 2131231446;
    public static int drawable_d4 = 2131231447;
    public static int drawable_e4 = 2131231448;
    public static int drawable_f4 = 2131231449;
    public static int drawable_g4 = 2131231450;
    public static int drawable_h4 = 2131231451;
    public static int drawable_i4 = 2131231452;
    public static int drawable_j4 = 2131231453;
    public static int drawable_k4 = 2131231454;
    public static int drawable_l4 = 2131231455;
    /**
     * drawable_m4 at 2131231457 skips 2131231456. Apart from that, the runs drawable_a4 to
     * drawable_l4 and drawable_m4 to drawable_t4 are unbroken.
     */
    public static int drawable_m4 = 2131231457;
    public static int drawable_n4 = 2131231458;
    public static int drawable_o4 = 2131231459;
    public static int drawable_p4 = 2131231460;
    public static int drawable_q4 = 2131231461;
    public static int drawable_r4 = 2131231462;
    public static int drawable_s4 = 2131231463;
    public static int drawable_t4 = 2131231464;
    /**
     * drawable_u4 at 2131231469 skips four values, 2131231465 to 2131231468, after drawable_t4.
     */
    public static int drawable_u4 = 2131231469;
    /**
     * From drawable_v4 at 2131231517 the values are consecutive through drawable_Z4 at 2131231547,
     * 31 names in a row across the lowercase and uppercase runs.
     */
    public static int drawable_v4 = 2131231517;
    public static int drawable_w4 = 2131231518;
    public static int drawable_x4 = 2131231519;
    public static int drawable_y4 = 2131231520;
    public static int drawable_z4 = 2131231521;

    /**
     * From drawable_a5 at 2131231548 to drawable_Z5 at 2131231600 every step is one, except that
     * 2131231553 is skipped between drawable_e5 and drawable_f5.
     */
    public static int drawable_A5 = 2131231575;
    /**
     * drawable_A5 at 2131231575 is one above drawable_z5 at 2131231574, so the two runs of the 5
     * set meet without a gap.
     */
    public static int drawable_B5 = 2131231576;
    public static int drawable_C5 = 2131231577;
    public static int drawable_D5 = 2131231578;
    public static int drawable_E5 = 2131231579;
    public static int drawable_F5 = 2131231580;
    public static int drawable_G5 = 2131231581;
    public static int drawable_H5 = 2131231582;
    public static int drawable_I5 = 2131231583;
    public static int drawable_J5 = 2131231584;
    public static int drawable_K5 = 2131231585;
    public static int drawable_L5 = 2131231586;
    public static int drawable_M5 = 2131231587;
    public static int drawable_N5 = 2131231588;
    public static int drawable_O5 = 2131231589;
    public static int drawable_P5 = 2131231590;
    public static int drawable_Q5 = 2131231591;
    public static int drawable_R5 = 2131231592;
    public static int drawable_S5 = 2131231593;
    public static int drawable_T5 = 2131231594;
    public static int drawable_U5 = 2131231595;
    public static int drawable_V5 = 2131231596;
    public static int drawable_W5 = 2131231597;
    public static int drawable_X5 = 2131231598;
    public static int drawable_Y5 = 2131231599;
    /**
     * drawable_Z5 at 2131231600 is one below drawable_a6 at 2131231601.
     */
    public static int drawable_Z5 = 2131231600;
    /**
     * drawable_a5 at 2131231548 is one above drawable_Z4, so the 4 and 5 sets also meet without a
     * gap.
     */
    public static int drawable_a5 = 2131231548;
    public static int drawable_b5 = 2131231549;
    public static int drawable_c5 = 2131231550;
    public static int drawable_d5 = 2131231551;
    public static int drawable_e5 = 2131231552;
    /**
     * With this one skip, the 5 set fits its 52 names into 53 values.
     */
    public static int drawable_f5 = 2131231554;
    public static int drawable_g5 = 2131231555;
    public static int drawable_h5 = 2131231556;
    public static int drawable_i5 = 2131231557;
    public static int drawable_j5 = 2131231558;
    public static int drawable_k5 = 2131231559;
    public static int drawable_l5 = 2131231560;
    public static int drawable_m5 = 2131231561;
    public static int drawable_n5 = 2131231562;
    public static int drawable_o5 = 2131231563;
    public static int drawable_p5 = 2131231564;
    public static int drawable_q5 = 2131231565;
    public static int drawable_r5 = 2131231566;
    public static int drawable_s5 = 2131231567;
    public static int drawable_t5 = 2131231568;
    public static int drawable_u5 = 2131231569;
    public static int drawable_v5 = 2131231570;
    public static int drawable_w5 = 2131231571;
    public static int drawable_x5 = 2131231572;
    public static int drawable_y5 = 2131231573;
    public static int drawable_z5 = 2131231574;

    /**
     * The 6 set runs from drawable_a6 at 2131231601 to drawable_Z6 at 2131231655. It skips only
     * 2131231609, 2131231610 and 2131231615, all among the lowercase names.
     */
    public static int drawable_A6 = 2131231630;
    /**
     * drawable_A6 at 2131231630 directly follows drawable_z6 at 2131231629, and the uppercase 6
     * names run one apart to 2131231655.
     */
    public static int drawable_B6 = 2131231631;
    public static int drawable_C6 = 2131231632;
    public static int drawable_D6 = 2131231633;
    public static int drawable_E6 = 2131231634;
    public static int drawable_F6 = 2131231635;
    public static int drawable_G6 = 2131231636;
    public static int drawable_H6 = 2131231637;
    public static int drawable_I6 = 2131231638;
    public static int drawable_J6 = 2131231639;
    public static int drawable_K6 = 2131231640;
    public static int drawable_L6 = 2131231641;
    public static int drawable_M6 = 2131231642;
    public static int drawable_N6 = 2131231643;
    public static int drawable_O6 = 2131231644;
    public static int drawable_P6 = 2131231645;
    public static int drawable_Q6 = 2131231646;
    public static int drawable_R6 = 2131231647;
    public static int drawable_S6 = 2131231648;
    public static int drawable_T6 = 2131231649;
    public static int drawable_U6 = 2131231650;
    public static int drawable_V6 = 2131231651;
    public static int drawable_W6 = 2131231652;
    public static int drawable_X6 = 2131231653;
    public static int drawable_Y6 = 2131231654;
    public static int drawable_Z6 = 2131231655;
    /**
     * drawable_a6 through drawable_h6 are consecutive, 2131231601 to 2131231608, before the
     * two-value skip at drawable_i6.
     */
    public static int drawable_a6 = 2131231601;
    public static int drawable_b6 = 2131231602;
    public static int drawable_c6 = 2131231603;
    public static int drawable_d6 = 2131231604;
    public static int drawable_e6 = 2131231605;
    public static int drawable_f6 = 2131231606;
    public static int drawable_g6 = 2131231607;
    public static int drawable_h6 = 2131231608;
    /**
     * drawable_i6 at 2131231611 is three above drawable_h6, and drawable_m6 at 2131231616 is two
     * above drawable_l6, so the 6 set fits its 52 names into 55 values.
     */
    public static int drawable_i6 = 2131231611;
    public static int drawable_j6 = 2131231612;
    public static int drawable_k6 = 2131231613;
    public static int drawable_l6 = 2131231614;
    public static int drawable_m6 = 2131231616;
    public static int drawable_n6 = 2131231617;
    public static int drawable_o6 = 2131231618;
    public static int drawable_p6 = 2131231619;
    public static int drawable_q6 = 2131231620;
    public static int drawable_r6 = 2131231621;
    public static int drawable_s6 = 2131231622;
    public static int drawable_t6 = 2131231623;
    public static int drawable_u6 = 2131231624;
    public static int drawable_v6 = 2131231625;
    public static int drawable_w6 = 2131231626;
    public static int drawable_x6 = 2131231627;
    public static int drawable_y6 = 2131231628;
    public static int drawable_z6 = 2131231629;

    /**
     * The 7 set stops at drawable_R7. Its uppercase values start at 2131231682, one above
     * drawable_z7. 2131231683 is skipped after drawable_A7, and larger jumps come before
     * drawable_P7 at 2131231703 and drawable_R7 at 2131231714.
     */
    public static int drawable_A7 = 2131231682;
    /**
     * drawable_B7 through drawable_O7 take fourteen consecutive values, 2131231684 to 2131231697.
     */
    public static int drawable_B7 = 2131231684;
    public static int drawable_C7 = 2131231685;
    public static int drawable_D7 = 2131231686;
    public static int drawable_E7 = 2131231687;
    public static int drawable_F7 = 2131231688;
    public static int drawable_G7 = 2131231689;
    public static int drawable_H7 = 2131231690;
    public static int drawable_I7 = 2131231691;
    public static int drawable_J7 = 2131231692;
    public static int drawable_K7 = 2131231693;
    public static int drawable_L7 = 2131231694;
    public static int drawable_M7 = 2131231695;
    public static int drawable_N7 = 2131231696;
    public static int drawable_O7 = 2131231697;
    /**
     * Five values, 2131231698 to 2131231702, lie between drawable_O7 and drawable_P7. drawable_Q7
     * directly follows drawable_P7 at 2131231704.
     */
    public static int drawable_P7 = 2131231703;
    public static int drawable_Q7 = 2131231704;
    /**
     * drawable_R7 at 2131231714 is ten above drawable_Q7, leaving nine values unused, and it holds
     * the largest value in the class.
     */
    public static int drawable_R7 = 2131231714;
    /**
     * drawable_a7 to drawable_z7 are all consecutive, 2131231656 to 2131231681, directly after
     * drawable_Z6 at 2131231655.
     */
    public static int drawable_a7 = 2131231656;
    /**
     * The 7 set spans 59 values, 2131231656 to 2131231714, with 44 names, so 15 are unused, all of
     * them among the uppercase names.
     */
    public static int drawable_b7 = 2131231657;
    public static int drawable_c7 = 2131231658;
    public static int drawable_d7 = 2131231659;
    public static int drawable_e7 = 2131231660;
    public static int drawable_f7 = 2131231661;
    public static int drawable_g7 = 2131231662;
    public static int drawable_h7 = 2131231663;
    public static int drawable_i7 = 2131231664;
    public static int drawable_j7 = 2131231665;
    public static int drawable_k7 = 2131231666;
    public static int drawable_l7 = 2131231667;
    public static int drawable_m7 = 2131231668;
    public static int drawable_n7 = 2131231669;
    public static int drawable_o7 = 2131231670;
    public static int drawable_p7 = 2131231671;
    public static int drawable_q7 = 2131231672;
    public static int drawable_r7 = 2131231673;
    public static int drawable_s7 = 2131231674;
    public static int drawable_t7 = 2131231675;
    public static int drawable_u7 = 2131231676;
    public static int drawable_v7 = 2131231677;
    public static int drawable_w7 = 2131231678;
    public static int drawable_x7 = 2131231679;
    public static int drawable_y7 = 2131231680;
    public static int drawable_z7 = 2131231681;
}

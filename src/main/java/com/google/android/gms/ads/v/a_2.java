/*
 * Holds seven int constants, s1 to s7, whose values run consecutively upward by one from first to
 * last.
 */
package com.google.android.gms.ads.v;

/**
 * Resource ids.
 */
public final class a_2 {

    public static final int s1 = 2131689584;

    public static final int s2 = 2131689585;

    public static final int s3 = 2131689586;

    public static final int s4 = 2131689587;

    public static final int s5 = 2131689588;

    public static final int s6 = 2131689589;

    public static final int s7 = 2131689590;
}

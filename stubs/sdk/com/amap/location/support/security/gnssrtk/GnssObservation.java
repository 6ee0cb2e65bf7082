// Stand-in for the AMap location SDK's com.amap.location.support.security.gnssrtk.GnssObservation
// (one epoch of GNSS observations for RTK). Only the type is used, as a parameter of
// app.gnss.rtk.RtkNative, so it carries no members.
package com.amap.location.support.security.gnssrtk;

public class GnssObservation {
}

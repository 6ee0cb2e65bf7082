// Stand-in for the AMap location SDK's com.amap.location.support.security.gnssrtk.RtkSolM (an RTK
// solution). Only the type is used, as a parameter of app.gnss.rtk.RtkNative, so it carries no
// members.
package com.amap.location.support.security.gnssrtk;

public class RtkSolM {
}

// Stand-in for the AMap location SDK's com.amap.location.support.security.gnssrtk.LinkInfo (the RTK
// correction link's state). Only the type is used, as a parameter of app.gnss.rtk.RtkNative, so it
// carries no members.
package com.amap.location.support.security.gnssrtk;

public class LinkInfo {
}

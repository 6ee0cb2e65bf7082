// Stand-in for the AMap location SDK's com.amap.location.support.bean.location.AmapLocation (a
// location fix). Only the type is used, as a parameter of app.gnss.rtk.RtkNative, so it carries no
// members.
package com.amap.location.support.bean.location;

public class AmapLocation {
}

// Stand-in for the AMap location SDK's com.amap.location.support.bean.gnss.AmapGnssClock (the GNSS
// receiver clock of a measurement batch). Only the type is used, as a parameter of
// app.gnss.rtk.RtkNative, so it carries no members.
package com.amap.location.support.bean.gnss;

public class AmapGnssClock {
}

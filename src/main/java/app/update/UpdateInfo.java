/*
 * Serializable description of one update: allowed download hosts, download URL, size, forced flag,
 * checksum text, changelog and version. Its strings default to empty.
 */
package app.update;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateInfo implements Serializable {

    public List allowedHosts = new ArrayList();

    public String downloadUrl = "";

    public long fileSize;

    public boolean forced;

    public String md5 = "";

    public String changelog = "";

    public String versionName = "";

    public int versionCode;
}

/*
 * Holds what the scanner knows about one installed app: identity data (package, display name, MD5,
 * size, APK path), the scan result (virus name, risk score, trusted flag) and UI state such as
 * selection. The risk checks derive from the virus-name prefix and the score. Equality and hashing
 * use the package name alone, while the natural order sorts by score, highest first. The two
 * nested comparators both put virus entries first, then high-risk ones, then the rest, and break
 * ties by size or by name. The two JSON forms differ: one carries package, MD5 and size, the other
 * package, MD5 and the result name.
 */
package com.lorlebex.antivirus.utils;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object to hold application information
 */
public class AppInfo implements Comparable<AppInfo> {

    private String displayName;
    private String packageName;
    private Drawable icon;
    private long sizeInBytes;
    private String version;
    private String md5;
    private String virusName;
    private String[] summary;
    private String reportUrl;
    private String[] permissions;
    private int score;
    private boolean isTrusted;
    private boolean isSelected;
    private boolean isLocalScanned;
    private boolean isVulnerable;
    private long lastUpdate;
    private boolean isHeartbleedSafe;
    private String sslVersion;

    private boolean isSystemApp;
    private String apkPath;

    public String getApkPath() {
        return apkPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public String getMd5() {
        return md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public int getScore() {
        return score;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public String getSslVersion() {
        return sslVersion;
    }

    public String[] getSummary() {
        return summary;
    }

    public String getVersion() {
        return version;
    }

    public String getVirusName() {
        return virusName;
    }

    /**
     * Matching is by case-sensitive prefix, so "AdWare.Foo" counts but "adware.Foo" does not, and
     * a null virus name gives false.
     */
    public boolean hasAdwareTool() {
        return virusName != null
                && (virusName.startsWith("AdWare") || virusName.startsWith("Tool")
                || virusName.startsWith("G-Ware") || virusName.startsWith("RiskWare"));
    }

    /**
     * No name can start with prefixes from both lists, so at most one of hasVirus and
     * hasAdwareTool is true for any name.
     */
    public boolean hasVirus() {
        return virusName != null
                && (virusName.startsWith("Trojan") || virusName.startsWith("Virus") || virusName.startsWith("Worm"));
    }

    public boolean isHeartbleedSafe() {
        return isHeartbleedSafe;
    }

    /**
     * isHighRisk = score >= 8 && !isTrusted
     */
    public boolean isHighRisk() {
        // The threshold is inclusive: score 8 and untrusted gives true, while score 9 and trusted
        // gives false.
        return score >= 8 && !isTrusted;
    }

    public boolean isLocalScanned() {
        return isLocalScanned;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isSystemApp() {
        return isSystemApp;
    }

    /**
     * Similar to isHighRisk. Whitelisted apps will be included. score >= 8
     */
    public boolean isTrulyHighRisk() {
        // Unlike isHighRisk, the trusted flag is ignored, so a trusted app with score 8 still
        // counts.
        return score >= 8;
    }

    public boolean isTrusted() {
        return isTrusted;
    }

    public boolean isVulnerable() {
        return isVulnerable;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setHeartbleedSafe(boolean isHeartbleedSafe) {
        this.isHeartbleedSafe = isHeartbleedSafe;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setLocalScanned(boolean isLocalScanned) {
        this.isLocalScanned = isLocalScanned;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPermissions(String[] permissionList) {
        // Entries are copied into a new array, so later writes to the caller's array do not show
        // here; an empty array stays empty and null stays null.
        List<String> listPermissions = new ArrayList<String>();
        if (permissionList != null) {
            for (String p : permissionList) {
                listPermissions.add(p);
            }

            this.permissions = listPermissions.toArray(new String[listPermissions.size()]);
        } else {
            this.permissions = null;
        }
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setSizeInBytes(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public void setSslVersion(String sslVersion) {
        this.sslVersion = sslVersion;
    }

    public void setSummary(String[] summary) {
        this.summary = summary;
    }

    public void setSystemApp(boolean isSystemApp) {
        this.isSystemApp = isSystemApp;
    }

    public void setTrusted(boolean isTrusted) {
        this.isTrusted = isTrusted;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVirusName(String virusName) {
        this.virusName = virusName;
    }

    public void setVulnerable(boolean isVulnerable) {
        this.isVulnerable = isVulnerable;
    }

    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            // Android's JSONObject drops a key whose value is null, so a missing package name or
            // MD5 leaves that key out; a JSONException is only logged, and the caller gets
            // whatever keys were added before it.
            obj.put("packageName", this.getPackageName());
            obj.put("MD5", this.getMd5());
            obj.put("size", this.getSizeInBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public JSONObject toSaveJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("packageName", this.getPackageName());
            obj.put("MD5", this.getMd5());
            // The result is the raw virus name, so a clean app with a null name has no "result"
            // key.
            obj.put("result", this.getVirusName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String toString() {
        return "AppInfo [pn=" + packageName + ", virus=" + virusName + ", trusted=" + isTrusted + ", md5=" + md5 +
                ", score=" + score + "]";
    }

    private AppInfo(String displayName, String packageName, String md5) {
        this.displayName = displayName;
        this.packageName = packageName;
        this.md5 = md5;
        isSelected = false;
        isLocalScanned = false;
    }

    /**
     * All other fields keep Java defaults: score 0, every flag false, other references null.
     */
    public AppInfo(String displayName, String packageName) {
        this.displayName = displayName;
        this.packageName = packageName;
    }

    @Override
    public int hashCode() {
        // Hashing matches equals, so two entries for one package with different MD5s collide as
        // the same key; the package name must be non-null here and in equals.
        return this.packageName.hashCode();
    }

    @Override
    public int compareTo(AppInfo o) {
        if (this == o) return 0;
        else return o.score - this.score;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AppInfo))
            return false;
        AppInfo other = (AppInfo) obj;
        return this.packageName.equals(other.packageName);
    }

    /**
     * Orders by virus entries first, then high-risk entries, then the rest, with larger apps first
     * inside each group. Example: o1 clean and 5 MB, o2 with a virus and 1 MB returns 1, so o2
     * comes first.
     */
    public static class SizeComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo o1, AppInfo o2) {
            if (o2.hasVirus() && !o1.hasVirus()) return 1;
            if (!o2.hasVirus() && o1.hasVirus()) return -1;
            if (o2.hasVirus() && o1.hasVirus())
                return (int) (o2.getSizeInBytes() - o1.getSizeInBytes());
            else {
                // This is reached only when neither has a virus.
                if (o2.isHighRisk() && !o1.isHighRisk()) return 1;
                // This is reached only when both are high risk, because the case of o2 high risk
                // with o1 not high risk already returned.
                if (o2.isHighRisk()) return (int) (o2.getSizeInBytes() - o1.getSizeInBytes());
                // Here o1 is high risk and o2 is not, so o1 goes first.
                if (o1.isHighRisk()) return -1;
                return (int) (o2.getSizeInBytes() - o1.getSizeInBytes());
            }
        }
    }

    /**
     * Same grouping as SizeComparator, but ties sort by display name ascending. String.compareTo
     * uses case-sensitive code-unit order, so "Zoo" sorts before "apple", and display names must
     * be non-null.
     */
    public static class AlphabetComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo o1, AppInfo o2) {
            if (o2.hasVirus() && !o1.hasVirus()) return 1;
            if (!o2.hasVirus() && o1.hasVirus()) return -1;
            if (o2.hasVirus() && o1.hasVirus()) return o1.getDisplayName().compareTo(o2.getDisplayName());
            else {
                if (o2.isHighRisk() && !o1.isHighRisk()) return 1;
                if (o2.isHighRisk()) return o1.getDisplayName().compareTo(o2.getDisplayName());
                if (o1.isHighRisk()) return -1;
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        }
    }

}

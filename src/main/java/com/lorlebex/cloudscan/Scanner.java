/*
 * Turns a cloud query response into per-app results: the JSON "results" array is read entry by
 * entry, and each entry's score and summary are copied onto the AppInfo in the caller's list whose
 * md5 matches. The token given at construction is held in the instance.
 */
package com.lorlebex.cloudscan;

import android.util.Log;

import com.lorlebex.antivirus.utils.AppInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scanner {
    private static final String TAG = "AV";
    private static final String QUERY_URL = "https://api.cloudscan.example/drapp/api/v1/query/";

    public static final int SOCKET_TIMEOUT = 5000;
    public static final int CONNECTION_TIMEOUT = 3000;

    private String token;

    public Scanner(String token) {
        this.token = token;
    }

    public static String getVersion() {
        return "1.0.0";
    }

    /**
     * Works in place on appList; an entry is applied to the first app with an equal md5, entries
     * with no match are dropped, and apps without an entry keep their old values.
     */
    public void parseQueryResult(List<AppInfo> appList, String responseString) {
        try {
            JSONObject resp = new JSONObject(responseString);
            JSONArray ja = resp.getJSONArray("results");
            for(int i = 0; i< ja.length(); i++) {
                // A bad entry, such as one lacking "md5", is skipped here so later entries still
                // apply.
                try {
                    JSONObject j = ja.getJSONObject(i);
                    String md5 = j.getString("md5");
                    // -1 marks a missing or null score; the int cast below truncates, so 7.9
                    // becomes 7.
                    double score = -1;
                    if (!j.isNull("score")) {
                        score = j.getDouble("score");
                    }
                    List<String> featureArray = new ArrayList<String>();
                    if (!j.isNull("summary")) {
                        JSONArray feature_ja = j.getJSONArray("summary");
                        if(feature_ja!=null)
                            for(int f=0;f<feature_ja.length();f++) {
                                // Each summary item is stored as its string form, so a number 3
                                // becomes "3".
                                featureArray.add(feature_ja.get(f).toString());
                            }
                    }
                    //get one
                    for(AppInfo info:appList) {
                        if (info.getMd5().equals(md5)) {
                            info.setScore((int) score);
                            info.setReportUrl("");
                            info.setSummary(featureArray.toArray(new String[featureArray.size()]));
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            Log.d(TAG, "query - parsing error of \n" + responseString);
            e.printStackTrace();
        }
    }

}

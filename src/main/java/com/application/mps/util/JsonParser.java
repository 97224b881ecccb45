/*
 * Converts the android block and domains array of a version reply into a VersionInfo and stores it
 * with Utility.setVersionInfo.
 */
package com.application.mps.util;

import com.application.mps.object.VersionInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static void setVersionData(JSONObject androidObj, JSONArray domainArray){
        try{
            // A missing field throws and is only printed, so the VersionInfo stored earlier stays
            // in place.
            String force = androidObj.getString("force");
            String version = androidObj.getString("version");
            String downloadAppUrl = androidObj.getString("downloadAppUrl");
            List<String> domainList = new ArrayList<>();
            // A null array gives an empty list. Each element is stored through toString, so a
            // non-string entry keeps its JSON text.
            if(domainArray != null){
                for (int x = 0; x < domainArray.length(); x++){
                    String domain = domainArray.get(x).toString();
                    domainList.add(domain);
                }
            }

            VersionInfo versionInfo = new VersionInfo(force, version, downloadAppUrl, domainList);
            Utility.setVersionInfo(versionInfo);

        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}

// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.util;

import com.ibm.mce.sdk.api.attribute.Attribute;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the MCE SDK's attribute helper: attributes as the JSON array the server takes.
 */
public class AttributesUtil {

    public static JSONArray createJSONAttributesArray(List<Attribute> attributes) throws JSONException {
        JSONArray array = new JSONArray();
        if (attributes != null) {
            for (Attribute attribute : attributes) {
                JSONObject json = new JSONObject();
                json.put("name", attribute.getName());
                json.put("type", attribute.getType());
                json.put("value", attribute.getValue());
                array.put(json);
            }
        }
        return array;
    }
}

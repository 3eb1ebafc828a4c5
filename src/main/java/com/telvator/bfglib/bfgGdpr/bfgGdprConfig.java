/*
 * Parses the policy array into policy records, all or nothing. setValuesFromJson builds a fresh
 * list and replaces the stored one only when every element is valid, so after a bad element
 * getPolicyConfigs still returns the previous policies.
 */
package com.telvator.bfglib.bfgGdpr;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The policies fetched from the consent service, in their order:
 * [{"id":"...","title":"...","text":"...","controls":["THIRDPARTYTARGETEDADVERTISING"]}]
 */
public class bfgGdprConfig {

    private Vector<bfgGdprPolicyConfig> mPolicyConfigs = new Vector<>();

    public Vector<bfgGdprPolicyConfig> getPolicyConfigs() {
        return mPolicyConfigs;
    }

    /**
     * @return 1 when parsed, 2 when an element isn't an object, 3 when a policy lacks its id or
     * text
     */
    public int setValuesFromJson(JSONArray json) {
        Vector<bfgGdprPolicyConfig> configs = new Vector<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject policy = json.optJSONObject(i);
            if (policy == null) {
                return 2;
            }
            String id = policy.optString("id");
            String text = policy.optString("text");
            // optString gives an empty string for a missing key, so an absent id or text fails
            // here the same as an empty one; a missing title is allowed.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(text)) {
                return 3;
            }
            ArrayList<String> controls = new ArrayList<>();
            JSONArray jsonControls = policy.optJSONArray("controls");
            // A missing controls array leaves an empty list, which the dialog host treats as a
            // policy that can only be accepted.
            for (int c = 0; jsonControls != null && c < jsonControls.length(); c++) {
                controls.add(jsonControls.optString(c));
            }
            configs.add(new bfgGdprPolicyConfig(id, policy.optString("title"), text, controls));
        }
        mPolicyConfigs = configs;
        return 1;
    }

    /**
     * Serializable so that a list of these can travel in a Bundle and be stored through
     * bfgSettings.
     */
    public static class bfgGdprPolicyConfig implements Serializable {

        public final String id;
        public final String title;
        public final String text;
        public final ArrayList<String> controls;

        public bfgGdprPolicyConfig(String id, String title, String text, ArrayList<String> controls) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.controls = controls;
        }
    }
}

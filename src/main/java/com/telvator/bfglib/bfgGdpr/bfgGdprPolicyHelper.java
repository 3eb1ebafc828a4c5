/*
 * Reads and writes consent state in bfgSettings under keys built from a prefix, so
 * setUsingSamplePolicies changes which stored set every later call sees. Answered policies are
 * kept as a list of ids without duplicates, and controls as a map from name to accepted or
 * declined. Each write loads the stored list or map, changes it and saves it back whole. The
 * enabled flag lives only in memory and gates only isConsentRequired.
 */
package com.telvator.bfglib.bfgGdpr;

import com.telvator.bfglib.bfgSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The saved consent state: whether consent is required, the policies answered and the value of
 * each policy control. Sample policies keep their state apart from the real ones.
 */
public class bfgGdprPolicyHelper {

    private static boolean sEnabled = true;
    private static String sKeyPrefix = "";

    public static boolean isConsentRequired() {
        // Defaults to required when nothing has been saved. Once setEnabled(false) has been
        // called, this returns false whatever is stored.
        return sEnabled && bfgSettings.getBoolean(sKeyPrefix + "gdprConsentRequired", true);
    }

    public static void setConsentRequired(boolean consentRequired) {
        bfgSettings.set(sKeyPrefix + "gdprConsentRequired", consentRequired);
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void setUsingSamplePolicies(boolean usingSamplePolicies) {
        // For example gdprConsentRequired becomes sample_gdprConsentRequired, so sample answers
        // never overwrite the real ones.
        sKeyPrefix = usingSamplePolicies ? "sample_" : "";
    }

    public static String getLastShownPolicyId() {
        return (String) bfgSettings.get(sKeyPrefix + "gdprLastShownPolicyId");
    }

    public static void markPolicyAsShown(String policyId) {
        bfgSettings.set(sKeyPrefix + "gdprLastShownPolicyId", policyId);
    }

    public static void markPolicyAsAccepted(String policyId, List<String> controls) {
        markPolicyAsAnswered(policyId);
        // With null controls, the policy is only recorded as answered and the control values stay
        // as they were.
        if (controls != null) {
            markPolicyControls(controls, true);
        }
    }

    public static void markPolicyAsDeclined(String policyId, List<String> controls) {
        markPolicyAsAnswered(policyId);
        markPolicyControls(controls, false);
    }

    /**
     * Later answers overwrite earlier ones per control, so a control declined in one policy and
     * accepted in a later one ends up true.
     */
    public static void markPolicyControls(List<String> controls, boolean value) {
        HashMap<String, Boolean> values = getControlValues();
        for (String control : controls) {
            values.put(control, value);
        }
        bfgSettings.set(sKeyPrefix + "gdprPolicyControls", values);
    }

    /** The policies not yet accepted or declined, in their order. */
    public static Vector<bfgGdprConfig.bfgGdprPolicyConfig> getUncompletedPolicyList(Vector<bfgGdprConfig.bfgGdprPolicyConfig> configs) {
        ArrayList<String> answered = getAnsweredPolicyIds();
        Vector<bfgGdprConfig.bfgGdprPolicyConfig> uncompleted = new Vector<>();
        for (bfgGdprConfig.bfgGdprPolicyConfig config : configs) {
            // Matching is by id, so a policy that arrives with a new id counts as unanswered.
            if (!answered.contains(config.id)) {
                uncompleted.add(config);
            }
        }
        return uncompleted;
    }

    public static boolean didAcceptPolicyControl(String control) {
        // A control that was never answered reads as not accepted, the same as a declined one.
        return Boolean.TRUE.equals(getControlValues().get(control));
    }

    public static List<String> getDeclinedPolicyControls() {
        ArrayList<String> declined = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : getControlValues().entrySet()) {
            // Only controls stored as false are listed; controls never answered are left out.
            if (!entry.getValue()) {
                declined.add(entry.getKey());
            }
        }
        return declined;
    }

    private static void markPolicyAsAnswered(String policyId) {
        ArrayList<String> answered = getAnsweredPolicyIds();
        if (!answered.contains(policyId)) {
            answered.add(policyId);
        }
        bfgSettings.set(sKeyPrefix + "gdprAnsweredPolicyIds", answered);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<String> getAnsweredPolicyIds() {
        Object answered = bfgSettings.get(sKeyPrefix + "gdprAnsweredPolicyIds");
        // Returns the stored list itself, so callers change it in place before saving it back.
        return answered == null ? new ArrayList<String>() : (ArrayList<String>) answered;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Boolean> getControlValues() {
        Object values = bfgSettings.get(sKeyPrefix + "gdprPolicyControls");
        return values == null ? new HashMap<String, Boolean>() : (HashMap<String, Boolean>) values;
    }
}

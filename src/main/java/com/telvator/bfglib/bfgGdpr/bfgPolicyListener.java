package com.telvator.bfglib.bfgGdpr;

/**
 * Hears when policies are about to be shown and when they are completed.
 */
public interface bfgPolicyListener {

    void willShowPolicies();

    void onPoliciesCompleted();
}

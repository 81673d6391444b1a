/*
 * Collects the answers to a consent prompt as code/value pairs. setPromptResponse appends a pair,
 * and setValue later updates every pair whose code matches. allAnswered reports true only when
 * pairs exist and none still holds -1.
 */
package com.normetia.viewranger.network.api.models;

import java.util.ArrayList;

public class UserConsentPromptResponse {

    private ArrayList<PromptValues> response = new ArrayList<>();
    private String type;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Appends even if the code already exists, so duplicates are possible; setValue then updates
     * all of them.
     */
    public void setPromptResponse(String code, int value) {
        response.add(new PromptValues(code, value));
    }

    /**
     * Codes with no matching entry are ignored, and each stored code must be non-null.
     */
    public void setValue(String code, int value) {
        for (PromptValues object : response) {
            if (object.code.equals(code)) {
                object.value = value;
            }
        }
    }

    public ArrayList<PromptValues> getResponse() {
        return response;
    }

    /**
     * An empty list gives false. For example, values [1, -1] give false and [0, 2] give true.
     */
    public boolean allAnswered() {
        if (response == null || response.size() == 0) {
            return false;
        }
        for (PromptValues object : response) {
            if (object.value == -1) {
                return false;
            }
        }
        return true;
    }

    public int getResponseSize() {
        return response.size();
    }

    public class PromptValues {

        public String code;
        /**
         * -1 marks an unanswered question; the constructor overwrites it with the value passed in.
         */
        public int value = -1;

        public PromptValues(String code, int value) {
            this.code = code;
            this.value = value;
        }
    }
}

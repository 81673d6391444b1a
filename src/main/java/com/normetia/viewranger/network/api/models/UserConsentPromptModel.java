/*
 * A read-only description of a consent prompt: title, panel code, header bullets and text, footer,
 * version and questions. Each question has a code and answer options pairing an integer value with
 * text. Question and option are non-static inner classes, so each instance is tied to an enclosing
 * instance.
 */
package com.normetia.viewranger.network.api.models;

public class UserConsentPromptModel {

    private int id;
    private String title;
    private String panel_code;
    private String[] header_bullets;
    private String header_text;
    private String footer_text;
    private UserPromptQuestion[] questions;
    private int version;
    private String image;

    public String getTitle() {
        return title;
    }

    public String getPanel_code() {
        return panel_code;
    }

    public String[] getHeader_bullets() {
        return header_bullets;
    }

    public String getHeader_text() {
        return header_text;
    }

    public String getFooter_text() {
        return footer_text;
    }

    public UserPromptQuestion[] getQuestions() {
        return questions;
    }

    public int getVersion() {
        return version;
    }

    public class UserPromptQuestion {

        private String question;
        private Options[] options;
        private String code;

        public String getQuestion() {
            return question;
        }

        public Options[] getOptions() {
            return options;
        }

        public String getCode() {
            return code;
        }

        public class Options {

            public int answerValue;
            public String answerText;
        }
    }
}

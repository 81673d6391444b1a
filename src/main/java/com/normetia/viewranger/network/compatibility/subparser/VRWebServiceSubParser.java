/*
 * Base class for SAX-driven parsers that each handle one XML fragment and can hand a nested
 * fragment to a child parser. While a child is set, startElement and endElement pass every event
 * to it; otherwise they call the subclass's doStartElement and doEndElement. A child signals
 * completion through subParserFinished on its listener, and when the listener is this base class,
 * that call clears the child so events return to the parent. The number helpers cut text at the
 * first dot and report unparsable input to the listener with setResultAsError.
 */
package com.normetia.viewranger.network.compatibility.subparser;

import org.xml.sax.Attributes;

public abstract class VRWebServiceSubParser implements VRWebServiceSubParserListener {

    protected abstract void doStartElement(StartElementArgs args);

    protected abstract void doEndElement(EndElementArgs args);

    private VRWebServiceSubParserListener mListener = null;

    /**
     * A child that uses this parser as its listener reports errors here, and they are dropped
     * rather than passed on to mListener.
     */
    @Override
    public void setResultAsError() {
    }

    public VRWebServiceSubParser(VRWebServiceSubParserListener listener) {
        mListener = listener;
    }

    public VRWebServiceSubParserListener getListener() {
        return mListener;
    }

    private VRWebServiceSubParser mSubParser = null;

    /**
     * Refusing itself keeps startElement and endElement from forwarding to the same object
     * endlessly.
     */
    public void setSubParser(VRWebServiceSubParser parser) {
        if (parser == this) {
            return;
        }
        mSubParser = parser;
    }

    @Override
    public void subParserFinished(VRWebServiceSubParser parser) {
        setSubParser(null);
    }

    /**
     * Forwarding goes one level per parser, but a child with its own child forwards again, so
     * events reach the deepest active parser.
     */
    public final void startElement(VRWebServiceSubParser.StartElementArgs args) {
        if (mSubParser != null) {
            mSubParser.startElement(args);
            return;
        }
        doStartElement(args);
    }

    public final void endElement(VRWebServiceSubParser.EndElementArgs args) {
        if (mSubParser != null) {
            mSubParser.endElement(args);
            return;
        }
        doEndElement(args);
    }

    /**
     * Narrows the int result by cast, so -1 for missing or bad input stays -1, while values
     * outside the short range wrap: 70000 becomes 4464.
     */
    protected short parseShortSafely(String input) {
        try {
            return (short) parseIntSafely(input);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns -1 for null or unparsable text, and for unparsable text also calls setResultAsError
     * on the listener, so a literal "-1" cannot be told apart from a failure.
     */
    protected int parseIntSafely(String input) {
        if (input == null) {
            return -1;
        }
        final String NUMBER_SEPERATOR = ".";
        int result = -1;
        String number = input.trim();
        // Everything from the first dot onward is dropped: " 12.7 " becomes "12" and gives 12,
        // "-3.9" gives -3, and "." leaves "", which fails to parse.
        if (number.contains(NUMBER_SEPERATOR)) {
            number = number.substring(0, number.indexOf(NUMBER_SEPERATOR));
        }
        try {
            result = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            mListener.setResultAsError();
        }
        return result;
    }

    public static class EndElementArgs {
        private String localName = null;
        private String content = null;

        public String content() {
            return content;
        }

        /**
         * Overwrites both fields, so one instance can be refilled for each event.
         */
        public void set(String localName, String content) {
            this.localName = localName;
            this.content = content;
        }

        /**
         * Gives false when either name is null; otherwise compares without regard to case.
         */
        public boolean nameIs(String checkWith) {
            String compare = localName;
            if (checkWith == null || compare == null) {
                return false;
            }
            return checkWith.equalsIgnoreCase(compare);
        }
    }

    public static class StartElementArgs {
        private String localName = null;
        private Attributes atts = null;

        public Attributes attributes() {
            return atts;
        }

        public void set(String localName, Attributes atts) {
            this.localName = localName;
            this.atts = atts;
        }

        public boolean nameIs(String checkWith) {
            String compare = localName;
            if (checkWith == null || compare == null) {
                return false;
            }
            return checkWith.equalsIgnoreCase(compare);
        }

        /**
         * Gives null when the name is null or no attributes were set, else the attribute value,
         * which is also null if the attribute is absent.
         */
        public String getAtt(String name) {
            if (name != null && atts != null) {
                return atts.getValue(name);
            }
            return null;
        }
    }

}

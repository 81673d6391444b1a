/*
 * Base for SAX-style handlers that can hand a nested part of an XML stream to a child handler.
 * startElement and endElement forward each event to the current child if one is set, and otherwise
 * to the subclass's doStartElement or doEndElement, so nested children pass events down to the
 * innermost one. A child reports completion through subParserFinished on its listener, which
 * clears the link so events come back to the parent. The argument holders carry the element name
 * with either its attributes or its text, and the number helpers report bad input to the listener.
 */
package com.normetia.viewranger.net.subparser;

import com.normetia.viewranger.net.VRWebServiceSubParserListener;

import org.xml.sax.Attributes;

public abstract class VRWebServiceSubParser implements VRWebServiceSubParserListener {

    /**
     * Mutable holder filled by set; until set is called, nameIs returns false and getAtt returns
     * null.
     */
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

        public boolean nameIs(String name) {
            // Case-insensitive match; a null on either side gives false rather than an exception.
            return (name == null || localName == null) ? false : name.equalsIgnoreCase(localName);
        }

        public String getAtt(String name) {
            return (name == null || atts == null) ? null : atts.getValue(name);
        }
    }

    public static class EndElementArgs {

        private String localName = null;
        private String content = null;

        public String content() {
            return content;
        }

        public void set(String localName, String content) {
            this.localName = localName;
            this.content = content;
        }

        public boolean nameIs(String name) {
            return (name == null || localName == null) ? false : name.equalsIgnoreCase(localName);
        }
    }

    private VRWebServiceSubParserListener mListener;
    /**
     * Current child that receives forwarded events; null means this parser handles events itself.
     */
    private VRWebServiceSubParser mSubParser = null;

    public VRWebServiceSubParser(VRWebServiceSubParserListener listener) {
        mListener = listener;
    }

    public VRWebServiceSubParserListener getListener() {
        return mListener;
    }

    public void setSubParser(VRWebServiceSubParser subParser) {
        // Prevents self-delegation, which would make startElement call itself without end.
        if (subParser != this) {
            mSubParser = subParser;
        }
    }

    @Override
    public void subParserFinished(VRWebServiceSubParser subParser) {
        setSubParser(null);
    }

    @Override
    public void setResultAsError() {
    }

    public final void startElement(StartElementArgs args) {
        if (mSubParser != null) {
            mSubParser.startElement(args);
        }
        else {
            doStartElement(args);
        }
    }

    public final void endElement(EndElementArgs args) {
        if (mSubParser != null) {
            mSubParser.endElement(args);
        }
        else {
            doEndElement(args);
        }
    }

    protected abstract void doStartElement(StartElementArgs args);

    protected abstract void doEndElement(EndElementArgs args);

    /**
     * Casts the int result, so out-of-range values wrap: 40000 becomes -25536. Unparseable or null
     * text gives -1 from parseIntSafely.
     */
    protected short parseShortSafely(String value) {
        short result = 0;
        try {
            int intResult = parseIntSafely(value);
            result = (short)intResult;
        }
        catch (Exception ex) {
        }
        return result;
    }

    /**
     * Cuts the text at the first dot before parsing, so " 12.9 " gives 12 and "-3.7" gives -3.
     * Null gives -1 without a report. Text that still fails, such as ".5" (which becomes empty),
     * gives -1 and marks the listener's result as an error.
     */
    protected int parseIntSafely(String value) {
        int result = -1;
        if (value != null) {
            String trimmed = value.trim();
            if (trimmed.contains(".")) {
                int end = trimmed.indexOf(".");
                trimmed = trimmed.substring(0, end);
            }
            try {
                result = Integer.parseInt(trimmed);
            }
            catch (NumberFormatException e) {
                mListener.setResultAsError();
            }
        }
        return result;
    }
}

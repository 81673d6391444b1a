package com.normetia.viewranger.map;

import com.normetia.util.VRDebug;
import com.normetia.util.VRRectangle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads and writes a Online Map Selection list in XML format
 */
public class VROnlineMapSelectionParser
{
    /**
     * Read a Online Map Selection list from XML file formated stream.
     * 
     * @param onlineSelectionInBuffer
     *            The XML file stream
     * @param selectionList
     *            The map selection list to populate from the XML file
     * @return True if successful
     */
    public static boolean readOnlineMapSelections(BufferedReader onlineSelectionInBuffer, Vector<VROnlineMapSelection> selectionList)
    {
        // Stays false unless parse() returns normally; false makes the caller's list be emptied
        // below.
        boolean result = false;

        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // No DTD validation is done; only well-formedness and the handler's own logic decide
            // success.
            factory.setValidating(false);
            SAXParser parser = factory.newSAXParser();

            // Don't resolve external entities
            try
            {
                // If the parser rejects either feature, parsing still goes ahead with the parser's
                // default entity handling.
                parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException e)
            {
                // The parser doesn't support these features; go on with its defaults
            }

            // The handler fills selectionList directly while parsing, so a failure partway through
            // can leave some entries added.
            VROnlineMapSelectionHandler handler = new VROnlineMapSelectionHandler(selectionList);
            parser.parse(new InputSource(onlineSelectionInBuffer), handler);
            result = true;
        }
        catch (IOException ioe)
        {
            // Only these four exception types are caught. An unchecked exception thrown by the
            // handler leaves this method without emptying the list.
            VRDebug.logWarning(
                    4, 
                    "IO error reading Online Map Selections: " + ioe.toString());
        }
        catch (ParserConfigurationException e)
        {
            VRDebug.logWarning(
                    4, 
                    "Parser error reading Online Map Selections: " + e.toString());
        }
        catch (FactoryConfigurationError e)
        {
            VRDebug.logWarning(
                    4, 
                    "Parser Factory error reading Online Map Selections: " + e.toString());
        }
        catch (SAXException e)
        {
            VRDebug.logWarning(
                    4, 
                    "SAX error reading Online Map Selections: " + e.toString());
        }

        // If we couldn't parse the file empty the Online Map Selection list
        if (!result)
        {
            // Removes every element, including any the list held before this call, so a failed
            // read always leaves it empty rather than restored.
            selectionList.removeAllElements();
        }

        return result;
    }

    /**
     * Write a Online Map Selection list to a BufferedWriter in XML format
     * 
     * @param bw
     *            The BufferedWriter to write the XML formated Online Map Selection list to
     * @param selectionList
     *            The list of Online Map Selections to write
     * @return True if the file write was successful
     */
    public static boolean writeOnlineMapSelections(BufferedWriter bw, Vector<VROnlineMapSelection> selectionList)
    {
        // Only an IOException thrown while writing makes this false. A failure while closing the
        // writer is logged but does not change the result.
        boolean result = true;
        try
        {
            // Output the XML prologue
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

            // Output the root element
            bw.write("<");
            bw.write(VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION_LIST);
            bw.write(">");

            // A null list still produces a valid document holding an empty root element.
            if (selectionList != null)
            {
                // Output the selections
                Iterator<VROnlineMapSelection> itr = selectionList.iterator();
                // One VRRectangle is reused as scratch for every rectangle written, across all
                // selections.
                VRRectangle rect = new VRRectangle();
                while (itr.hasNext())
                {
                    VROnlineMapSelection current = itr.next();
                    // Null entries are skipped and produce no element.
                    if (null != current)
                    {
                        // Output the attributes of this Online Map Selection
                        bw.write("<");
                        bw.write(VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION);
                        bw.write(">\r\n");

                        // The name is wrapped in CDATA so characters such as < and & can be
                        // written without escaping. The numeric fields below need no wrapping.
                        writeElementAndValue(
                                bw, 
                                VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION_NAME, 
                                "<![CDATA[" + String.valueOf(current.getName()).replace("]]>", "]]]]><![CDATA[>") + "]]>");

                        writeElementAndValue(
                                bw, 
                                VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION_LAYER_ID, 
                                Integer.toString(current.getOnlineMapLayerId()));

                        writeElementAndValue(
                                bw, 
                                VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION_MIN_ZOOM, 
                                Integer.toString(current.getMinZoom()));

                        writeElementAndValue(
                                bw, 
                                VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION_MAX_ZOOM, 
                                Integer.toString(current.getMaxZoom()));
                        
                        rect.setRect(current.getRegionBounds());
                        writeRectElement(
                                bw, 
                                VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION_REGION_BOUNDS, 
                                Integer.toString(rect.top), 
                                Integer.toString(rect.left), 
                                Integer.toString(rect.bottom), 
                                Integer.toString(rect.right));
                        
                        bw.write("<");
                        bw.write(VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION_RECT_LIST);
                        bw.write(">\n");
                        // A selection must return a non-null vector here. An empty vector writes
                        // an empty rectangle list element.
                        Vector<VRRectangle> regionRects = current.getSelectionGridRectangles();
                        for (int i = 0; i < regionRects.size(); ++i)
                        {
                            rect.setRect(regionRects.elementAt(i));
                            writeRectElement(
                                    bw, 
                                    VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION_RECT, 
                                    Integer.toString(rect.top), 
                                    Integer.toString(rect.left), 
                                    Integer.toString(rect.bottom), 
                                    Integer.toString(rect.right));
                        }
                        bw.write("</");
                        bw.write(VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION_RECT_LIST);
                        bw.write(">\r\n");
                        
                        // The flag is written as the handler's integer constants, not as
                        // true/false text, so reading must compare against the same constants.
                        writeElementAndValue(
                                bw,
                                VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION_DOWNLOADED_FLAG,
                                current.isDownloaded() ? Integer.toString(VROnlineMapSelectionHandler.VALUE_TRUE) : Integer.toString(VROnlineMapSelectionHandler.VALUE_FALSE));
                        

                        // Output the end of this selection
                        bw.write("</");
                        bw.write(VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION);
                        bw.write(">\r\n");
                    }
                }
            }

            // Output the end of the file
            bw.write("</");
            bw.write(VROnlineMapSelectionHandler.TAG_ONLINE_MAP_SELECTION_LIST);
            bw.write(">");
        }
        catch (IOException ioe)
        {
            VRDebug.logWarning(4, "Save of online map selections failed: " + ioe.toString());
            result = false;
        }
        finally
        {
            // Close the buffered writer if it is open
            if (null != bw)
            {
                // The writer is always closed, on both success and failure, so the caller must not
                // reuse it after this call.
                try
                {
                    bw.close();
                }
                catch (IOException ioe)
                {
                    VRDebug.logWarning(4, "Closing online map selection file failed: " + ioe.toString());
                }
            }
        }

        return result;
    }

    /**
     * Helper function that outputs the value of a single element (tag), value and end tag. For example:
     * <top>58.898</top>
     * 
     * @param bw
     *            The BufferedWriter to write the element to
     * @param elementName
     *            The name of the element (tag)
     * @param value
     *            The value to assign to the element
     * @throws IOException
     *            If writing fails
     */
    private static void writeElementAndValue(BufferedWriter bw, String elementName, String value) throws IOException
    {
        // The value is written verbatim with no escaping; callers pass either numbers or
        // CDATA-wrapped text. For example, ("a", "5") writes <a>5</a> followed by CR LF.
        bw.write("<");
        bw.write(elementName);
        bw.write(">");
        bw.write(value);
        bw.write("</");
        bw.write(elementName);
        bw.write(">\r\n");
    }

    /**
     * Writes one self-closing element with the attributes in the order top, left, bottom, right,
     * each value written verbatim in double quotes.
     */
    private static void writeRectElement(BufferedWriter bw, String elementName, String top, String left, String bottom, String right) throws IOException
    {
        bw.write("<");
        bw.write(elementName);
        bw.write(" ");
        bw.write(VROnlineMapSelectionHandler.ATT_TOP);
        bw.write("=\"");
        bw.write(top);
        bw.write("\" ");
        bw.write(VROnlineMapSelectionHandler.ATT_LEFT);
        bw.write("=\"");
        bw.write(left);
        bw.write("\" ");
        bw.write(VROnlineMapSelectionHandler.ATT_BOTTOM);
        bw.write("=\"");
        bw.write(bottom);
        bw.write("\" ");
        bw.write(VROnlineMapSelectionHandler.ATT_RIGHT);
        bw.write("=\"");
        bw.write(right);
        bw.write("\" />\r\n");
    }
}

/*
 * Parses a small angle-bracket markup in description text into a list of VRTagField entries, then
 * renders that list as HTML or picks out image entries. addTagField walks the text and appends
 * fields to a caller-supplied Vector. It uses findTag to locate the next start tag and findEndTag
 * to locate its closing tag, and recurses into each tag body. buildDisplayDocument renders the
 * fields as paragraphs, rewrites each img src through findAndReplaceImages, and collapses break
 * runs with reduceNewLines. The Observable methods parse the same way and emit image fields;
 * getHeaderImage also loads bitmaps to find the first image that is large enough.
 */
package com.normetia.viewranger.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.URLUtil;

import androidx.core.util.Pair;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Holds only static methods, and every method works on its arguments and locals alone, so calls
 * share no state.
 */
public class WeirdMLUtils {
    /**
     * Flags 3 include bit 2, so markup in desc is parsed into fields rather than kept as one plain
     * field; a null desc appends nothing at all.
     */
    private static void appendHTMLForVRDescription(String desc, StringBuilder builder) {
        if (desc != null) {
            Vector<VRTagField> tagFields = new Vector<>();
            addTagField(desc, 3, tagFields);
            appendHTMLForTagFieldList(tagFields, builder);
        }
    }

    /**
     * Writes one outer paragraph and one piece of HTML per field, in vector order. It returns the
     * whole builder content, including anything appended before this call. A null list returns
     * null and appends nothing.
     */
    private static String appendHTMLForTagFieldList(Vector<VRTagField> tags, StringBuilder builder) {
        if (tags == null) {
            return null;
        }
        builder.append("<p>");
        int iCount = 0;
        while (true) {
            // Reset for every field; in the location branch it is reused to record that a
            // coordinate failed to parse.
            boolean mightBeICon = true;
            if (iCount >= tags.size()) {
                break;
            }
            VRTagField tagf = tags.elementAt(iCount);
            if (tagf.lineFeedBefore()) {
                builder.append("<p>");
            }
            if (tagf.isImage()) {
                String name = tagf.getText();
                // A name that VRIcons knows neither by id nor by file is treated as a picture
                // rather than an inline icon, so it gets the centred block style below.
                if (VRIcons.getIconIdForName(name) < 0 && VRIcons.getIconFileForName(name) == null) {
                    mightBeICon = false;
                }
                builder.append("<img vspace='1' onload='resizeImage(this)' src=\"");
                // The link wins over the text when present; the value is trimmed because
                // findAndReplaceImages later reads it up to the closing quote.
                builder.append((tagf.getLink() == null ? tagf.getText() : tagf.getLink()).trim());
                builder.append("\"");
                if (!mightBeICon) {
                    builder.append(" style='display:block; margin-left:auto; margin-right:auto'");
                }
                builder.append("/>");
            } else if (tagf.isRuler()) {
                builder.append("<hr>");
            } else if (tagf.isAnchor()) {
                // anchors produce no output
            } else {
                // A link, location or sound field whose link is null skips this branch and is
                // rendered as formatted plain text below.
                if ((tagf.isLink() || tagf.isLocation() || tagf.isSound()) && tagf.getLink() != null) {
                    if (tagf.isLink()) {
                        builder.append("<a href=\"" + tagf.getLink() + "\">" + tagf.getText() + "</a>");
                    } else if (tagf.isLocation()) {
                        // The link must hold two whitespace-separated tokens; the first is read as
                        // latitude or easting, the second as longitude or northing.
                        StringTokenizer tok = new StringTokenizer(tagf.getLink());
                        try {
                            String strE = tok.nextToken();
                            String strN = tok.nextToken();
                            // Two tokens that both contain a dot are decimal degrees. For example
                            // "51.5 -0.12" parses to lat 51.5 and long -0.12, which is in range,
                            // so it is converted to easting and northing and both pairs go into
                            // the URL.
                            if (strE.contains(".") && strN.contains(".")) {
                                double dLat = 999.0d;
                                double dLong = 999.0d;
                                try {
                                    dLat = Double.parseDouble(strE);
                                    dLong = Double.parseDouble(strN);
                                } catch (NumberFormatException e) {
                                    mightBeICon = false;
                                }
                                // If either parse fails, the failed value stays at 999, which is
                                // out of range. Values outside the open ranges are truncated and
                                // sent as easting and northing directly, so "95.0 10.0" gives
                                // easting=95&northing=10.
                                if (!mightBeICon || dLong <= -180.0d || dLong >= 180.0d || dLat <= -90.0d || dLat >= 90.0d) {
                                    builder.append("<a href=\"loc://map?easting=" + ((int) dLat) + "&northing=" + ((int) dLong) + "\">" + tagf.getText() + "</a>");
                                } else {
                                    VRDoublePoint pt = VRUnits.convertLatLongToEN(dLat, dLong);
                                    builder.append("<a href=\"loc://map?easting=" + ((int) pt.x) + "&northing=" + ((int) pt.y) + "&latitude=" + dLat + "&longitude=" + dLong + "\">" + tagf.getText() + "</a>");
                                }
                            } else {
                                // Tokens without a dot must both be whole numbers; a token such as
                                // "12a" throws NumberFormatException, which is caught below.
                                builder.append("<a href=\"loc://map?easting=" + Integer.parseInt(strE) + "&northing=" + Integer.parseInt(strN) + "\">" + tagf.getText() + "</a>");
                            }
                        } catch (NoSuchElementException e) {
                            builder.append(tagf.getText());
                        } catch (NumberFormatException e) {
                            builder.append(tagf.getText());
                        }
                    } else if (tagf.isSound()) {
                        builder.append("<a href=\"" + tagf.getLink() + "\">" + tagf.getText() + "</a>");
                    }
                } else {
                    // The open and close helpers test the same flag bits, so a field gets a
                    // closing tag for each group it opened.
                    beginHTMLFormatting(tagf, builder);
                    builder.append(processFieldTextForHTML(tagf.getText()));
                    endHTMLFormatting(tagf, builder);
                }
            }
            // Closes the current paragraph and opens a new one, so the final "</p>" after the loop
            // still has an opening tag to pair with.
            if (tagf.lineFeedAfter()) {
                builder.append("</p><p>");
            }
            iCount++;
        }
        builder.append("</p>");
        return builder.toString();
    }

    /**
     * Only newline characters change; every other character, including angle brackets, is copied
     * as is.
     */
    private static String processFieldTextForHTML(String text) {
        return text.replace("\n", "<br />");
    }

    /**
     * Opens tags in a fixed order: bold, italic, big, the three heading levels, then one FONT tag
     * per colour bit. The bit values match the ids findTag assigns, so "<b>" in the source sets 16
     * here.
     */
    private static void beginHTMLFormatting(VRTagField tagf, StringBuilder builder) {
        if (tagf.needsTextFormat()) {
            int iFormat = tagf.getFormatFlags();
            if ((iFormat & 16) != 0) {
                builder.append("<b>");
            }
            if ((iFormat & 32) != 0) {
                builder.append("<I>");
            }
            if ((iFormat & 64) != 0) {
                builder.append("<BIG>");
            }
            if ((16777216 & iFormat) != 0) {
                builder.append("<H1>");
            }
            if ((33554432 & iFormat) != 0) {
                builder.append("<H2>");
            }
            if ((67108864 & iFormat) != 0) {
                builder.append("<H3>");
            }
            if ((iFormat & 256) != 0) {
                builder.append("<FONT COLOR=\"red\">");
            }
            if ((iFormat & 512) != 0) {
                builder.append("<FONT COLOR=\"green\">");
            }
            if ((iFormat & 1024) != 0) {
                builder.append("<FONT COLOR=\"blue\">");
            }
            if ((iFormat & 2048) != 0) {
                builder.append("<FONT COLOR=\"yellow\">");
            }
        }
    }

    /**
     * Tests the same bits in the same order as beginHTMLFormatting, and writes one "</FONT>" when
     * any colour bit is set.
     */
    private static void endHTMLFormatting(VRTagField tagf, StringBuilder builder) {
        if (tagf.needsTextFormat()) {
            int iFormat = tagf.getFormatFlags();
            if ((iFormat & 16) != 0) {
                builder.append("</b>");
            }
            if ((iFormat & 32) != 0) {
                builder.append("</I>");
            }
            if ((iFormat & 64) != 0) {
                builder.append("</BIG>");
            }
            if ((16777216 & iFormat) != 0) {
                builder.append("</H1>");
            }
            if ((33554432 & iFormat) != 0) {
                builder.append("</H2>");
            }
            if ((67108864 & iFormat) != 0) {
                builder.append("</H3>");
            }
            if ((iFormat & 256) != 0 || (iFormat & 512) != 0 || (iFormat & 1024) != 0 || (iFormat & 2048) != 0) {
                builder.append("</FONT>");
            }
        }
    }

    /**
     * Returns {start index, tag id, tag length, repeat count}. For link, location and sound
     * tags the last slot holds the offset of the link target inside the tag instead.
     */
    private static int[] findTag(String origstr, int idx) {
        // Scans forward from idx to the first '<' that starts a recognised tag, and the loop stops
        // as soon as startInd is set. When nothing matches, the result is {-1, 0, 0, 1}.
        int startInd = -1;
        int tagId = 0;
        int tagLen = 0;
        int numRepeatTimes = 1;
        for (; startInd < 0 && idx < origstr.length(); idx++) {
            if (origstr.charAt(idx) == '<') {
                // Each length check guards the charAt reads after it; two-character tags such as
                // "<b>" need idx+2 to be inside the string.
                if (idx + 2 < origstr.length()) {
                    if (origstr.charAt(idx + 1) == 'b' && origstr.charAt(idx + 2) == '>') {
                        startInd = idx;
                        tagId = 16;
                        tagLen = 3;
                    } else if (origstr.charAt(idx + 1) == 'i' && origstr.charAt(idx + 2) == '>') {
                        startInd = idx;
                        tagId = 32;
                        tagLen = 3;
                    }
                }
                // Four-character tags are tried only if no three-character tag matched at this
                // '<'.
                if (startInd < 0 && idx + 3 < origstr.length()) {
                    if (origstr.charAt(idx + 1) == 'b' && origstr.charAt(idx + 2) == 'r' && origstr.charAt(idx + 3) == '>') {
                        startInd = idx;
                        tagId = 4;
                        tagLen = 4;
                    } else if (origstr.charAt(idx + 1) == 'i' && origstr.charAt(idx + 2) == 'm') {
                        if (origstr.charAt(idx + 3) == '>') {
                            startInd = idx;
                            tagId = 4096;
                            tagLen = 4;
                        } else if (origstr.charAt(idx + 3) == ' ') {
                            // image options and an optional repeat count up to the closing '>'
                            int pos = idx + 4;
                            // The letters m, s, t, x and z each OR one bit into imFlags. Digits
                            // only mark where the repeat count begins, and any other character is
                            // ignored.
                            boolean isEndofIm = false;
                            int digitStart = -1;
                            int imFlags = 0;
                            for (; pos < origstr.length(); pos++) {
                                char ch = origstr.charAt(pos);
                                if (ch == '>') {
                                    isEndofIm = true;
                                    break;
                                }
                                switch (ch) {
                                    case 'm':
                                        imFlags |= 65536;
                                        break;
                                    case 's':
                                        imFlags |= 131072;
                                        break;
                                    case 't':
                                        imFlags |= 262144;
                                        break;
                                    case 'x':
                                        imFlags |= 524288;
                                        break;
                                    case 'z':
                                        imFlags |= 32768;
                                        break;
                                    case '0':
                                    case '1':
                                    case '2':
                                    case '3':
                                    case '4':
                                    case '5':
                                    case '6':
                                    case '7':
                                    case '8':
                                    case '9':
                                        // Only the first digit position is kept, and the count
                                        // runs from there to the '>'. So "<im 3>" gives 3, while
                                        // "<im 2m>" yields "2m", fails to parse, and falls back to
                                        // 1.
                                        if (digitStart < 0) {
                                            digitStart = pos;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            int repeatTimes = 1;
                            if (isEndofIm && digitStart >= 0 && pos > digitStart) {
                                String tStr = origstr.substring(digitStart, pos);
                                try {
                                    repeatTimes = Integer.parseInt(tStr);
                                } catch (NumberFormatException e) {
                                    repeatTimes = 1;
                                }
                            }
                            // With no closing '>', "<im " is not taken as a tag and the scan moves
                            // on to the next '<'.
                            if (isEndofIm) {
                                startInd = idx;
                                tagId = imFlags | 4096;
                                // For "<im m2>" at idx 0, the '>' is at pos 6, so tagLen is 7,
                                // tagId is 4096|65536 and the repeat count is 2.
                                tagLen = pos - idx + 1;
                                numRepeatTimes = repeatTimes;
                            }
                        }
                    } else if (origstr.charAt(idx + 1) == 'a' && origstr.charAt(idx + 2) == 'n' && origstr.charAt(idx + 3) == '>') {
                        startInd = idx;
                        tagId = 2097152;
                        tagLen = 4;
                    } else if (origstr.charAt(idx + 1) == 'i' && origstr.charAt(idx + 2) == 't' && origstr.charAt(idx + 3) == '>') {
                        startInd = idx;
                        tagId = 32;
                        tagLen = 4;
                    } else if (origstr.charAt(idx + 1) == 'b' && origstr.charAt(idx + 2) == 'g' && origstr.charAt(idx + 3) == '>') {
                        startInd = idx;
                        tagId = 64;
                        tagLen = 4;
                    } else if (origstr.charAt(idx + 1) == 'b' && origstr.charAt(idx + 2) == 'u' && origstr.charAt(idx + 3) == '>') {
                        startInd = idx;
                        tagId = 1024;
                        tagLen = 4;
                    } else if (origstr.charAt(idx + 1) == 'r' && origstr.charAt(idx + 2) == 'd' && origstr.charAt(idx + 3) == '>') {
                        startInd = idx;
                        tagId = 256;
                        tagLen = 4;
                    } else if (origstr.charAt(idx + 1) == 'y' && origstr.charAt(idx + 2) == 'l' && origstr.charAt(idx + 3) == '>') {
                        startInd = idx;
                        tagId = 2048;
                        tagLen = 4;
                    } else if (origstr.charAt(idx + 1) == 'g' && origstr.charAt(idx + 2) == 'r' && origstr.charAt(idx + 3) == '>') {
                        startInd = idx;
                        tagId = 512;
                        tagLen = 4;
                    } else if (origstr.charAt(idx + 1) == 'h') {
                        if (origstr.charAt(idx + 2) == '1') {
                            tagId = 16777216;
                            startInd = idx;
                            tagLen = 4;
                        }
                        if (origstr.charAt(idx + 2) == '2') {
                            tagId = 33554432;
                            startInd = idx;
                            tagLen = 4;
                        }
                        if (origstr.charAt(idx + 2) == '3') {
                            startInd = idx;
                            tagId = 67108864;
                            tagLen = 4;
                        }
                    } else if (origstr.charAt(idx + 1) == 'p' && origstr.charAt(idx + 2) == 't' && origstr.charAt(idx + 3) == '>') {
                        startInd = idx;
                        tagId = 268435456;
                        tagLen = 4;
                    }
                }
                if (startInd < 0 && idx + 7 < origstr.length() && origstr.charAt(idx + 1) == 'a' && origstr.charAt(idx + 2) == 'l' && origstr.charAt(idx + 3) == 'a' && origstr.charAt(idx + 4) == 'r' && origstr.charAt(idx + 5) == 'm' && origstr.charAt(idx + 6) == '>') {
                    // The alarm tag's id is Integer.MIN_VALUE, which findEndTag maps to
                    // "</alarm>".
                    tagId = Integer.MIN_VALUE;
                    startInd = idx;
                    tagLen = 7;
                }
                // For "<link target>", strStNdx records the offset of the first non-space
                // character after "<link ", and it is returned in the last slot. For example
                // "<link abc>" gives offset 6 and tagLen 10; "<link >" leaves the offset at 0.
                if (startInd < 0 && idx + 6 < origstr.length() && origstr.charAt(idx + 1) == 'l' && origstr.charAt(idx + 2) == 'i' && origstr.charAt(idx + 3) == 'n' && origstr.charAt(idx + 4) == 'k' && origstr.charAt(idx + 5) == ' ') {
                    int strStNdx = 0;
                    for (int j = 6; idx + j < origstr.length() && startInd < 0; j++) {
                        if (origstr.charAt(idx + j) == '>') {
                            startInd = idx;
                            numRepeatTimes = strStNdx;
                            tagLen = j + 1;
                            tagId = 4194304;
                        } else if (strStNdx == 0 && origstr.charAt(idx + j) != ' ') {
                            strStNdx = j;
                        }
                    }
                }
                // Same scheme as the link tag, with the target starting at offset 5 after "<loc ".
                if (startInd < 0 && idx + 5 < origstr.length() && origstr.charAt(idx + 1) == 'l' && origstr.charAt(idx + 2) == 'o' && origstr.charAt(idx + 3) == 'c' && origstr.charAt(idx + 4) == ' ') {
                    int strStNdx = 0;
                    for (int j = 5; idx + j < origstr.length() && startInd < 0; j++) {
                        if (origstr.charAt(idx + j) == '>') {
                            startInd = idx;
                            tagLen = j + 1;
                            tagId = 8388608;
                            numRepeatTimes = strStNdx;
                        } else if (strStNdx == 0 && origstr.charAt(idx + j) != ' ') {
                            strStNdx = j;
                        }
                    }
                }
                // Same scheme again, with the target starting at offset 7 after "<sound ".
                if (startInd < 0 && idx + 7 < origstr.length() && origstr.charAt(idx + 1) == 's' && origstr.charAt(idx + 2) == 'o' && origstr.charAt(idx + 3) == 'u' && origstr.charAt(idx + 4) == 'n' && origstr.charAt(idx + 5) == 'd' && origstr.charAt(idx + 6) == ' ') {
                    int strStNdx = 0;
                    for (int j = 7; idx + j < origstr.length() && startInd < 0; j++) {
                        if (origstr.charAt(idx + j) == '>') {
                            tagId = 536870912;
                            tagLen = j + 1;
                            numRepeatTimes = strStNdx;
                            startInd = idx;
                        } else if (strStNdx == 0 && origstr.charAt(idx + j) != ' ') {
                            strStNdx = j;
                        }
                    }
                }
            }
        }
        return new int[]{startInd, tagId, tagLen, numRepeatTimes};
    }

    /**
     * Maps a tag id to its closing string and searches for it from position id. Image ids,
     * including those with option bits from findTag, fall to "</im>". It returns {absolute end
     * index, end tag length}, or {-1, 0} when the end tag is absent or id is at or past the end.
     */
    private static int[] findEndTag(String origstr, int id, int tag) {
        String endTag = "</im>";
        switch (tag) {
            case Integer.MIN_VALUE:
                endTag = "</alarm>";
                break;
            case 4:
                endTag = "</br>";
                break;
            case 16:
                endTag = "</b>";
                break;
            case 32:
                endTag = "</it>";
                break;
            case 64:
                endTag = "</bg>";
                break;
            case 256:
                endTag = "</rd>";
                break;
            case 512:
                endTag = "</gr>";
                break;
            case 1024:
                endTag = "</bu>";
                break;
            case 2048:
                endTag = "</yl>";
                break;
            case 4096:
                break;
            case 2097152:
                endTag = "</an>";
                break;
            case 4194304:
                endTag = "</link>";
                break;
            case 8388608:
                endTag = "</loc>";
                break;
            case 16777216:
                endTag = "</h1>";
                break;
            case 33554432:
                endTag = "</h2>";
                break;
            case 67108864:
                endTag = "</h3>";
                break;
            case 268435456:
                endTag = "</pt>";
                break;
            case 536870912:
                endTag = "</sound>";
                break;
            default:
                if ((tag & 4096) != 0) {
                    break;
                }
                endTag = null;
                break;
        }
        // an unknown tag has no end tag and fails here
        endTag.length();
        // Position and length stay -1 and 0 unless the end tag is found, which tells addTagField
        // the tag is unclosed.
        int endind = -1;
        int endTagLength = 0;
        if (id < origstr.length()) {
            String tStr = origstr.substring(id, origstr.length());
            endind = tStr.indexOf(endTag);
            // Italic accepts either "</it>" or "</i>", whichever comes first. So "<i>a</it>" and
            // "<it>a</i>" both close.
            if (tag == 32) {
                int subind = tStr.indexOf("</i>");
                if (subind >= 0 && (endind < 0 || subind < endind)) {
                    endind = subind;
                    endTag = "</i>";
                }
            }
            if (endind >= 0) {
                endTagLength = endTag.length();
                // The search ran on a substring starting at id, so adding id turns the index back
                // into a position in origstr.
                endind += id;
            }
        }
        return new int[]{endind, endTagLength};
    }

    /**
     * Without bit 2 in flags, the whole text becomes one field. With it, the loop repeatedly finds
     * the next tag, emits any text before it, handles the tag body, and continues on what follows.
     * A null or empty text adds nothing.
     */
    public static void addTagField(String text, int flags, Vector<VRTagField> tag_vec) {
        if (text == null || text.length() == 0) {
            return;
        }
        // With a null tag_vec, fields go into a new local vector that is not returned.
        Vector<VRTagField> tagVec = tag_vec == null ? new Vector<>() : tag_vec;
        if ((flags & 2) == 0) {
            tagVec.add(new VRTagField(text, flags));
            return;
        }
        String origstr = text;
        while (origstr.length() != 0) {
            // findTag always starts at 0 because origstr is cut down to the unread remainder at
            // the end of each pass.
            int[] rOut = findTag(origstr, 0);
            int startId = rOut[0];
            int tag_id = rOut[1];
            int tag_str_len = rOut[2];
            int numRepeatTimes = rOut[3];
            // Once no tags remain, the rest is added as one field carrying the current flags,
            // which still include bit 2 and any bits carried over from unclosed tags.
            if (startId == -1) {
                tagVec.add(new VRTagField(origstr, flags));
                return;
            }
            if (startId > 0) {
                String bodystr = origstr.substring(0, startId);
                // Text before a tag loses bit 2 so it is not parsed again. Bit 4 is set on it only
                // when the tag just found is a break, and cleared otherwise.
                int leadFlags = flags & ~2;
                leadFlags = tag_id == 4 ? leadFlags | 4 : leadFlags & ~4;
                tagVec.add(new VRTagField(bodystr, leadFlags));
            }
            int bodyst = startId + tag_str_len;
            int remaining_len = origstr.length() - bodyst;
            // A break (id 4) has no body or end tag; the else branch below adds a line feed to the
            // last field.
            if (tag_id != 4) {
                int[] rOut2 = findEndTag(origstr, bodyst, tag_id);
                int end_tag_string_len = rOut2[1];
                int endId = rOut2[0];
                if (endId >= 0) {
                    int afterEnd = endId + end_tag_string_len;
                    remaining_len = origstr.length() - afterEnd;
                    String bodystr = origstr.substring(bodyst, endId);
                    // Anchor, link, location and sound bodies become one field each, without being
                    // parsed further.
                    if (tag_id == 2097152 || tag_id == 4194304 || tag_id == 8388608 || tag_id == 536870912) {
                        int subflags = 2097152;
                        // An anchor keeps only its own bit and drops the caller's flags. Link,
                        // location and sound keep the caller's flags plus their own bit, and have
                        // bit 1 cleared.
                        if (tag_id != 2097152) {
                            if (tag_id == 8388608) {
                                subflags = flags | 8388608;
                            } else if (tag_id == 536870912) {
                                subflags = flags | 536870912;
                            } else {
                                subflags = flags | 4194304;
                            }
                            subflags &= ~1;
                        }
                        if (remaining_len > 0) {
                            subflags &= ~4;
                        }
                        VRTagField tf = new VRTagField(bodystr, subflags);
                        // The link target is taken from the stored offset up to the character
                        // before '>'. For "<link abc>text</link>", startId 0 and offset 6 with
                        // bodyst 10 give "abc". An offset of 0 means no target, and no link is
                        // set.
                        if ((tag_id == 4194304 || tag_id == 8388608 || tag_id == 536870912) && numRepeatTimes > 1 && numRepeatTimes < tag_str_len - 1) {
                            tf.setLink(origstr.substring(startId + numRepeatTimes, bodyst - 1));
                        }
                        tagVec.add(tf);
                    } else if (tag_id == 268435456) {
                        // A pt body is inserted at index 0, ahead of every field added so far.
                        tagVec.add(0, new VRTagField(bodystr, 268435456));
                    } else {
                        // Other tag bodies are parsed again numRepeatTimes times, with the tag's
                        // bits under the mask merged into flags. So "<im 3>x</im>" adds three
                        // image fields. An empty body adds nothing. Bit 4 survives only on the
                        // last repeat, and only when nothing follows the end tag.
                        for (int repeatTimes = 0; repeatTimes < numRepeatTimes; repeatTimes++) {
                            if (bodystr.length() != 0) {
                                int subflags = (0x71f9f70 & tag_id) | flags;
                                if (remaining_len > 0 || repeatTimes < numRepeatTimes - 1) {
                                    subflags &= ~4;
                                }
                                addTagField(bodystr, subflags, tagVec);
                            }
                        }
                    }
                    bodyst = afterEnd;
                } else {
                    // When the end tag is missing, the tag's masked bits are ORed into flags and
                    // apply to all later text. For example, an unclosed "<b>" bolds the rest, and
                    // the tag text itself is skipped.
                    flags |= 0x7000f70 & tag_id;
                }
            } else if (!tagVec.isEmpty() && tagVec.lastElement() != null) {
                tagVec.lastElement().addLineFeed();
                // One newline character straight after a break is skipped, so it does not add a
                // second line feed.
                if (remaining_len > 0 && VRTagField.isCharNewline(origstr.charAt(bodyst))) {
                    bodyst++;
                    remaining_len--;
                }
            }
            // Zero or negative remaining length means the tag or its end tag reached the end of
            // the text.
            if (remaining_len <= 0) {
                return;
            }
            origstr = origstr.substring(bodyst, bodyst + remaining_len);
        }
    }

    /**
     * Parses info the same way as the display path and emits each image field in order on the
     * computation scheduler. If parsing yields no fields, as with null or empty info, it emits a
     * single null instead.
     */
    public static Observable<VRTagField> getAllImageTags(String info) {
        ScreenUtils.getSmallestSize();
        Vector<VRTagField> tagFields = new Vector<>();
        addTagField(info, 3, tagFields);
        if (tagFields.size() > 0) {
            return Observable.from(tagFields).observeOn(Schedulers.computation()).filter(new Func1<VRTagField, Boolean>() {
                public Boolean call(VRTagField tag) {
                    return Boolean.valueOf(tag != null && tag.isImage());
                }
            });
        }
        return Observable.just(null);
    }

    /**
     * Emits the first image field whose bitmap passes the size rules, or null. scaledWidth, the
     * smallest screen side, is both the width requested in the image URL and a size threshold in
     * the filter.
     */
    public static Observable<VRTagField> getHeaderImage(String info, final int minWidth, final int minHeight) {
        final int scaledWidth = ScreenUtils.getSmallestSize();
        Vector<VRTagField> tagFields = new Vector<>();
        addTagField(info, 3, tagFields);
        if (tagFields.size() <= 0) {
            return Observable.just(null);
        }
        return Observable.from(tagFields).observeOn(Schedulers.computation()).flatMap(new Func1<VRTagField, Observable<Pair<VRTagField, Bitmap>>>() {
            public Observable<Pair<VRTagField, Bitmap>> call(final VRTagField tag) {
                // Non-image fields, and images without a URL, emit a single null, which the filter
                // below drops.
                if (!tag.isImage()) {
                    return Observable.just(null);
                }
                String url = tag.getImageUrl(scaledWidth, 0);
                if (url == null) {
                    return Observable.just(null);
                }
                // Each load error is turned into a null pair, so one failed image does not end the
                // search through the remaining fields.
                return ImageService.getService().loadBitmap(url).map(new Func1<Bitmap, Pair<VRTagField, Bitmap>>() {
                    public Pair<VRTagField, Bitmap> call(Bitmap bitmap) {
                        return new Pair<>(tag, bitmap);
                    }
                }).onErrorReturn(new Func1<Throwable, Pair<VRTagField, Bitmap>>() {
                    public Pair<VRTagField, Bitmap> call(Throwable throwable) {
                        return null;
                    }
                });
            }
        }).onErrorReturn(new Func1<Throwable, Pair<VRTagField, Bitmap>>() {
            public Pair<VRTagField, Bitmap> call(Throwable throwable) {
                return null;
            }
        }).filter(new Func1<Pair<VRTagField, Bitmap>, Boolean>() {
            public Boolean call(Pair<VRTagField, Bitmap> pair) {
                if (pair == null || pair.second == null) {
                    return Boolean.FALSE;
                }
                // An image is rejected on width only if it is narrower than both minWidth and
                // scaledWidth. With minWidth 300 and scaledWidth 720, a width of 250 is rejected
                // and a width of 500 passes.
                if (pair.second.getWidth() < minWidth && pair.second.getWidth() < scaledWidth) {
                    return Boolean.FALSE;
                }
                // Height passes if it reaches minHeight or 0.6 of scaledWidth. With scaledWidth
                // 720, a height of 450 passes against the 432 limit even when minHeight is 500.
                if (pair.second.getHeight() >= minHeight || ((double) pair.second.getHeight()) >= ((double) scaledWidth) * 0.6) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        }).firstOrDefault(null).map(new Func1<Pair<VRTagField, Bitmap>, VRTagField>() {
            public VRTagField call(Pair<VRTagField, Bitmap> pair) {
                return pair == null ? null : pair.first;
            }
        });
    }

    public static Observable<VRTagField> getFirstImage(VRBaseObject object, int minWidth, int minHeight) {
        // The object must be non-null, since its description is read here.
        return getHeaderImage(object.getDescription(), minWidth, minHeight);
    }

    /**
     * Renders, then rewrites image sources, then collapses breaks, in that order. A null
     * description returns null. A description that renders to nothing but an empty paragraph, such
     * as "", returns an empty string.
     */
    public static String buildDisplayDocument(String description, int screen_width, Context context, CancelIndicator cancelIndicator) {
        if (description == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        appendHTMLForVRDescription(description, out);
        String textForHTML = reduceNewLines(findAndReplaceImages(context, out.toString(), screen_width));
        if (textForHTML.equals("<p></p>")) {
            return "";
        }
        return textForHTML;
    }

    private static String reduceNewLines(String text) {
        // The space removal after a break runs once, so only one space following each break is
        // dropped.
        String replaced = text.replace("<br>", "<br />").replace("<br /> ", "<br />");
        boolean doAgain = true;
        // Loops until neither replacement changes anything; each replacement shortens the text, so
        // a length change shows a match. Five breaks in a row go to 4, then 3, then 2 over three
        // passes, because replace works on non-overlapping triples.
        while (doAgain) {
            doAgain = false;
            String temp = replaced.replace("<br /><br /><br />", "<br /><br />");
            if (temp.length() != replaced.length()) {
                replaced = temp;
                doAgain = true;
            }
            // A break directly before a paragraph start is dropped, since the paragraph already
            // starts a new line.
            String temp2 = replaced.replace("<br /><p>", "<p>");
            if (temp2.length() != replaced.length()) {
                replaced = temp2;
                doAgain = true;
            }
        }
        return replaced;
    }

    /**
     * For each case-insensitive "<img", finds the next "src=" from that point and takes its value.
     * A quoted value runs to the next quote; an unquoted one runs to the earliest space, "/>" or
     * ">". The value is then swapped for an icon reference or normalised.
     */
    public static String findAndReplaceImages(Context context, String html, int screen_width) {
        String html2 = html;
        for (int ind = 0; ind < html2.length() - 4; ind++) {
            if (html2.substring(ind, ind + 4).equalsIgnoreCase("<img")) {
                String replacement = null;
                int srcInd = ind;
                int imgInd;
                int endInd;
                while (true) {
                    // When no "src=" follows, imgInd equals endInd and the tag is left unchanged.
                    if (srcInd >= html2.length()) {
                        endInd = ind;
                        imgInd = endInd;
                        break;
                    }
                    imgInd = srcInd + 4;
                    if (html2.length() <= imgInd || !html2.substring(srcInd, imgInd).equalsIgnoreCase("src=")) {
                        srcInd++;
                        continue;
                    }
                    if (html2.charAt(imgInd) == '\"') {
                        imgInd++;
                        endInd = html2.indexOf('\"', imgInd);
                    } else {
                        endInd = html2.indexOf(' ', imgInd);
                        int endtagind = html2.indexOf("/>", imgInd);
                        if (endtagind > -1 && (endInd < 0 || endtagind < endInd)) {
                            endInd = endtagind;
                        }
                        int endtagind2 = html2.indexOf(">", imgInd);
                        if (endtagind2 > -1 && (endInd < 0 || endtagind2 < endInd)) {
                            endInd = endtagind2;
                        }
                    }
                    break;
                }
                if (imgInd != endInd) {
                    String imgStr = html2.substring(imgInd, endInd);
                    if (imgStr.length() > 0) {
                        // A non-null reference from VRIcons replaces the source value; otherwise
                        // the value is adjusted below.
                        replacement = VRIcons.getIconReference(context, imgStr, screen_width);
                    }
                    if (replacement == null) {
                        if (!URLUtil.isHttpUrl(imgStr) && !URLUtil.isHttpsUrl(imgStr)) {
                            if (!imgStr.toLowerCase().startsWith("www") && !imgStr.toLowerCase().startsWith("wap")) {
                                URLUtil.isFileUrl(imgStr);
                            } else {
                                imgStr = "http://" + imgStr;
                            }
                        }
                    } else {
                        imgStr = replacement;
                    }
                    if (imgStr != null) {
                        // An unquoted source gets quotes added, so a replacement that contains
                        // spaces stays one attribute value.
                        if (html2.charAt(imgInd - 1) != '\"') {
                            imgStr = "\"" + imgStr + "\"";
                        }
                        String leadStr = html2.substring(0, imgInd);
                        html2 = leadStr + imgStr + html2.substring(endInd);
                        // Moves ind to the last character of the inserted value, so the loop's
                        // increment resumes after it and the new text is not scanned for "<img".
                        ind = (imgInd + imgStr.length()) - 1;
                    }
                }
            }
        }
        return html2;
    }
}

/*
 * Callback interface through which a sub-parser reports that it has finished or sets the result as
 * an error.
 */
package com.normetia.viewranger.net;

import com.normetia.viewranger.net.subparser.VRWebServiceSubParser;

public interface VRWebServiceSubParserListener
{
    public void subParserFinished(VRWebServiceSubParser sub_parser);
    public void setResultAsError();
}

/*
 * Callbacks through which a sub-parser reports completion and errors to its owner.
 */
package com.normetia.viewranger.network.compatibility.subparser;

public interface VRWebServiceSubParserListener {
    public void subParserFinished(VRWebServiceSubParser subParser);

    public void setResultAsError();
}

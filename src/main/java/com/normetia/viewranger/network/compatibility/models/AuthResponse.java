/*
 * Turns an AUTH XML reply from the legacy API into an AuthResponse, using the custom Simple XML
 * converter named in @Convert. The converter reads one of two shapes. An ERROR element stores its
 * text and an optional ERRCODE through the inherited error setters. Otherwise the child elements
 * with known names fill the auth key, extended token, auth id and the two 0/1 flags.
 */
package com.normetia.viewranger.network.compatibility.models;

import com.normetia.viewranger.network.compatibility.LegacyAPIResponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

@Root(name = "AUTH")
@Convert(AuthResponse.AuthConverter.class)
public class AuthResponse extends LegacyAPIResponse {

    @Element(name = "EXTENDED_TOKEN", required = false)
    private String extendedToken;
    @Element(name = "AUKEY", required = false)
    private String authKey;
    @Element(name = "HANDSET_ACTIVE", required = false)
    private int handsetActive;
    @Element(name = "AUTH_ID", required = false)
    private long authId;
    @Element(name = "NEW_USER", required = false)
    private int newUser;

    public String getAuthKey() {
        return authKey;
    }

    public long getAuthId() {
        return authId;
    }

    public String getExtendedToken() {
        return extendedToken;
    }

    public void setNewUser(int isNew) {
        newUser = isNew;
    }

    /**
     * Only the value 1 counts as a new user. The default of 0, used when NEW_USER never arrives,
     * or any other number gives false.
     */
    public boolean isNewUser() {
        return newUser == 1;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public void setAuthId(long authId) {
        this.authId = authId;
    }

    public void setExtendedToken(String extendedToken) {
        this.extendedToken = extendedToken;
    }

    /**
     * Follows the same rule as isNewUser: only 1 means active.
     */
    public boolean getHandsetActive() {
        return handsetActive == 1 ? true : false;
    }

    public void setHandsetActive(int handsetActive) {
        this.handsetActive = handsetActive;
    }

    static class AuthConverter implements Converter<AuthResponse> {

        @Override
        public AuthResponse read(InputNode node) throws Exception {

            AuthResponse authResponse = new AuthResponse();

            if (node.getName().equals("ERROR")) {
                authResponse.setErrorText(node.getValue());

                // ERRCODE is optional. When present its text must parse as a long, or parseLong
                // throws NumberFormatException and the read fails.
                InputNode errorNode = node.getNext("ERRCODE");

                if (errorNode != null) {
                    authResponse.setErrorCode(Long.parseLong(errorNode.getValue()));
                }
            } else {
                // Walks the children in order with getNext() and skips unknown names. If a name
                // appears twice, the later value wins.
                InputNode n = node.getNext();
                while (n != null) {
                    String nodeName = n.getName();

                    if (nodeName.equals("AUKEY")) {
                        authResponse.setAuthKey(n.getValue());
                    }

                    if (nodeName.equals("HANDSET_ACTIVE")) {
                        // The numeric children are parsed directly, so a non-numeric value throws
                        // and aborts the whole read.
                        authResponse.setHandsetActive(Integer.parseInt(n.getValue()));
                    }

                    if (nodeName.equals("AUTH_ID")) {
                        authResponse.setAuthId(Long.parseLong(n.getValue()));
                    }

                    if (nodeName.equals("NEW_USER")) {
                        authResponse.setNewUser(Integer.parseInt(n.getValue()));
                    }

                    if (nodeName.equals("EXTENDED_TOKEN")) {
                        authResponse.setExtendedToken(n.getValue());
                    }

                    n = node.getNext();
                }
            }

            return authResponse;
        }

        @Override
        public void write(OutputNode node, AuthResponse value) throws Exception {

        }
    }

}

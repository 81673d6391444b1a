/*
 * Asks for an action on an untether session, sending a session id and an integer action code. It
 * uses its own path rather than the untether data prefix, and is parameterised with
 * UntetherPayload.
 */
package com.normetia.viewranger.wearcommunication.requests.untether;

import com.normetia.viewranger.wearcommunication.WearRequest;
import com.normetia.viewranger.wearcommunication.payloads.UntetherPayload;

import java.io.Serializable;

public class UntetherSessionRequest extends WearRequest<UntetherSessionRequest.RequestPayload, UntetherPayload>{

    public static String UNTETHER_SESSION = "/untether_request";

    public UntetherSessionRequest(int sessionId, int action) {
        super(UNTETHER_SESSION, new RequestPayload(sessionId, action));
    }

    public static class RequestPayload implements Serializable {
        private static final long serialVersionUID = -523762642788327508L;
        public int action;
        public int sessionId;

        /**
         * The arguments come in the order sessionId, action, the same order as the outer
         * constructor, which passes them straight through.
         */
        public RequestPayload(int sessionId, int action) {
            this.action = action;
            this.sessionId = sessionId;
        }
    }
}

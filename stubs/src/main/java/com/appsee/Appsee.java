// Stand-in for Appsee (com.appsee, not served): the session-recording service is not here, so
// starting it does nothing.
package com.appsee;

public final class Appsee {

    private Appsee() {
    }

    public static void start() {
    }
}

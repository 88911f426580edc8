// Stand-in for Corona's CoronaEnvironment.
package com.ansca.corona;

public class CoronaEnvironment {
    static CoronaActivity activity;

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }
}

// Stand-in for Corona's CoronaEnvironment (com.ansca.corona): gives plugins the running CoronaActivity.
package com.ansca.corona;

public class CoronaEnvironment {
    static CoronaActivity activity;

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }
}

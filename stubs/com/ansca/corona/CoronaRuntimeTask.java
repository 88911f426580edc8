// Stand-in for Corona's CoronaRuntimeTask.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}

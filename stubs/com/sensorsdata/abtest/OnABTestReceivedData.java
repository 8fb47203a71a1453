// Stand-in for the Sensors A/B testing SDK (com.sensorsdata.abtest), which no public registry serves:
// the callback that gets an experiment value.
package com.sensorsdata.abtest;

public interface OnABTestReceivedData<T> {
    void onResult(T result);
}

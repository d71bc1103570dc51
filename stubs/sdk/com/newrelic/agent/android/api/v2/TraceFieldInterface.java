// Stand-in for New Relic instrumentation: the marker interface its build plugin adds.
package com.newrelic.agent.android.api.v2;

public interface TraceFieldInterface {
}

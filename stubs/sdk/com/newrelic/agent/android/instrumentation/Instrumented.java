// Stand-in for New Relic instrumentation: the marker annotation its build plugin adds.
package com.newrelic.agent.android.instrumentation;

public @interface Instrumented {
}

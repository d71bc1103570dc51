// Stand-in for Google Play services: the status a finished call reports.
package com.google.android.gms.common.api;

public final class Status {
}

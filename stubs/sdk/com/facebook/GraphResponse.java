// Stand-in for the Facebook SDK: the reply of a Graph request, whose data reaches the callback as JSON.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}

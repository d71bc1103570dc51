// Stand-in for the app's backend servers: the analytics upload (addbatch), keeping every record it accepts.
package replacement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * POST /api/analytics/addbatch (AnalyticsRequests): the form field {@code content} holds one record per line
 * (CRLF), each {@code event:<name>:eventid:<id>[:key:value...]}. A batch with no content or with a record of
 * another form is refused (400) and nothing of it is kept; otherwise every record is kept, in order, duplicates
 * too (a download's states share one event id), and the reply counts them.
 */
public final class AnalyticsArea {
    private static final Pattern RECORD = Pattern.compile("event:[^:]+:eventid:[^:]+(:.*)?");

    private final List<String> records = new ArrayList<>();

    static void register(ReplacementServer server) {
        AnalyticsArea a = server.keep(new AnalyticsArea());
        server.route("POST", "/api/analytics/addbatch", a::addBatch);
    }

    /** The analytics area of a running server (for tests). */
    public static AnalyticsArea of(ReplacementServer server) {
        return server.area(AnalyticsArea.class);
    }

    /** Every record accepted so far, in the order received. */
    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    private Reply addBatch(Request r) {
        String content = r.param("content");
        if (content == null || content.isEmpty()) {
            return Reply.status(400, "no content");
        }
        String[] batch = content.split("\r\n");
        for (String record : batch) {
            if (!RECORD.matcher(record).matches()) {
                return Reply.status(400, "malformed record: " + record);
            }
        }
        synchronized (this) {
            Collections.addAll(records, batch);
        }
        return Reply.text("ok " + batch.length);
    }
}

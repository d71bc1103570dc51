/*
 * Groups reset and flush calls by range, file or name; every method body is empty and returns
 * immediately.
 */
package unnamed;

import java.io.File;

public class PlaceholderStore {

    public void reset() {
    }

    public void flushRange(long rangeStart, long rangeEnd) {
    }

    public void flushFile(File file) {
    }

    public void flushNamed(String name) {
    }

    public void flush() {
    }
}

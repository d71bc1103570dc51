// Stand-in for the NexPlayer video engine: reads the URL it is given over HTTP as a player would (playlist, key, media) and reports position, end and errors to its listener.
package com.nexstreaming.nexplayerengine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Nothing is decoded or rendered here: media is only fetched, and encrypted segments are only
 * test-decrypted, while the real engine plays picture and sound.
 */
public class NexPlayer {

    /** Called on the main thread. */
    public interface Listener {
        void onPosition(NexPlayer player, int positionMs);

        void onCompletion(NexPlayer player);

        void onError(NexPlayer player, String error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Listener listener;
    private volatile Thread reader;
    private volatile boolean paused;
    private volatile int positionMs;
    private volatile int startAtMs;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts playing the URL (an HLS playlist or a media file) from the beginning. */
    public synchronized int open(final String url) {
        return open(url, 0);
    }

    /** Starts playing from startMs: the playlist's segments that end before it are skipped. */
    public synchronized int open(final String url, final int startMs) {
        stop();
        positionMs = 0;
        startAtMs = startMs;
        paused = false;
        reader = new Thread("NexPlayer") {
            @Override
            public void run() {
                play(url, this);
            }
        };
        reader.start();
        return 0;
    }

    public synchronized int pause() {
        paused = true;
        return 0;
    }

    public synchronized int resume() {
        paused = false;
        notifyAll();
        return 0;
    }

    public synchronized int stop() {
        Thread playing = reader;
        reader = null;
        paused = false;
        notifyAll();
        if (playing != null) {
            playing.interrupt();
        }
        return 0;
    }

    private void play(String address, Thread self) {
        try {
            URL url = new URL(address);
            if (!address.contains(".m3u8")) {
                read(url, null, self, false, 0);
            } else {
                String playlist = new String(read(url, null, self, true, 0), "UTF-8");
                if (!playlist.startsWith("#EXTM3U")) {
                    throw new IOException("not a playlist: " + address);
                }
                // The playlist is read once, so a live playlist without #EXT-X-ENDLIST completes
                // at its last segment; an HLS player would reload it instead.
                playSegments(url, playlist.split("\r?\n"), self);
            }
            if (reader == self) {
                post(self, null);
            }
        } catch (Exception e) {
            if (reader == self) {
                post(self, e.toString());
            }
        }
    }

    private void playSegments(URL playlistUrl, String[] lines, Thread self) throws IOException, InterruptedException {
        Map<String, byte[]> keysRead = new HashMap<String, byte[]>();
        byte[] key = null;
        long sequence = 0;
        float segmentSeconds = 0;
        String byteRange = null;
        long nextOffset = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                sequence = Long.parseLong(line.substring(22).trim());
            } else if (line.startsWith("#EXT-X-KEY:")) {
                // Only the URI is taken from the key line. METHOD and any IV attribute are
                // ignored, so the IV is always the sequence number, whereas HLS uses an explicit
                // IV when one is given.
                int uriAt = line.indexOf("URI=\"");
                key = null;
                if (uriAt >= 0) {
                    String keyUri = line.substring(uriAt + 5, line.indexOf('"', uriAt + 5));
                    if (!keysRead.containsKey(keyUri)) {
                        keysRead.put(keyUri, read(new URL(playlistUrl, keyUri), null, self, true, 0));
                    }
                    key = keysRead.get(keyUri);
                    if (key.length != 16) {
                        throw new IOException("bad key (" + key.length + " bytes): " + keyUri);
                    }
                }
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                segmentSeconds = Float.parseFloat(line.substring(8, comma < 0 ? line.length() : comma).trim());
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] lengthAndOffset = line.substring(17).split("@");
                long length = Long.parseLong(lengthAndOffset[0].trim());
                long offset = lengthAndOffset.length > 1 ? Long.parseLong(lengthAndOffset[1].trim()) : nextOffset;
                byteRange = "bytes=" + offset + "-" + (offset + length - 1);
                nextOffset = offset + length;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // Every URI line is fetched as a media segment, and that includes the variant
                // playlists of a master playlist, where an HLS player would pick one variant and
                // play its segments.
                int endMs = positionMs + (int) (segmentSeconds * 1000);
                if (endMs > startAtMs || segmentSeconds == 0) {
                    byte[] media = read(new URL(playlistUrl, line), byteRange, self, key != null, endMs - positionMs);
                    if (key != null) {
                        checkDecodes(media, key, sequence);
                    }
                }
                sequence++;
                byteRange = null;
                positionMs = endMs;
                segmentSeconds = 0;
                final int position = positionMs;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Listener l = listener;
                        if (l != null) {
                            l.onPosition(NexPlayer.this, position);
                        }
                    }
                });
            }
        }
    }

    /** AES-128 media (the IV is the segment's sequence number) must decrypt to MPEG-TS packets. */
    private static void checkDecodes(byte[] media, byte[] key, long sequence) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, sequence).array()));
            byte[] clear = cipher.doFinal(media);
            if (clear.length == 0 || clear[0] != 0x47) {
                throw new IOException("media is not MPEG-TS after decryption");
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("media does not decrypt with its key: " + e);
        }
    }

    /**
     * Fetches the URL (HTTP, or a local file), waiting while paused; keeps the body only when asked. A segment (of
     * segmentMs) plays as it is read: its position past startMs, in proportion to the bytes read.
     */
    private byte[] read(URL url, String byteRange, Thread self, boolean keep, int segmentMs) throws IOException, InterruptedException {
        URLConnection connection = url.openConnection();
        try {
            if (byteRange != null) {
                connection.setRequestProperty("Range", byteRange);
            }
            int status = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 200;
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[16384];
            long length = connection.getContentLengthLong(), done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                synchronized (this) {
                    while (paused && reader == self) {
                        wait();
                    }
                }
                if (reader != self) {
                    throw new InterruptedException("stopped");
                }
                if (keep) {
                    body.write(buffer, 0, n);
                }
                done += n;
                int at = positionMs + (int) (segmentMs * done / length);
                if (done < length && at > startAtMs) {
                    played(self, at);
                }
            }
            in.close();
            return body.toByteArray();
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** Hands the position to the listener on the main thread; waits until it is shown and the clock has moved on. */
    private synchronized void played(final Thread self, final int at) throws InterruptedException {
        final long[] shownAt = new long[1];
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null && reader == self) {
                    l.onPosition(NexPlayer.this, at);
                }
                synchronized (NexPlayer.this) {
                    shownAt[0] = SystemClock.uptimeMillis();
                }
            }
        });
        while ((shownAt[0] == 0 || SystemClock.uptimeMillis() <= shownAt[0]) && reader == self) {
            wait(1);
        }
    }

    private void post(final Thread self, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l == null || reader != self) {
                    return;
                }
                if (error == null) {
                    l.onCompletion(NexPlayer.this);
                } else {
                    l.onError(NexPlayer.this, error);
                }
            }
        });
    }
}

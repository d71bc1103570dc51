/*
 * Runs a Runnable after a fixed 16 ms delay by wrapping it in a message for one shared static
 * handler, which unwraps the message and runs the Runnable.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

public class FrameRunner {
    static class RunnableHandler extends Handler {
        public static final int POST_NEXT_FRAME_RUNNABLE = 1000;

        private RunnableHandler() {}

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case POST_NEXT_FRAME_RUNNABLE:
                    // A null runnable is still sent as a message, but it is skipped here.
                    if (msg.obj != null) {
                        ((Runnable) msg.obj).run();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * first loads this class; every runnable runs on that thread.
     */
    private static final Handler handler = new RunnableHandler();

    public static void postNextFrame(Runnable runnable) {
        Message msg = new Message();
        msg.what = RunnableHandler.POST_NEXT_FRAME_RUNNABLE;
        msg.obj = runnable;
        handler.sendMessageDelayed(msg, 16);
    }
}

/*
 * Background worker that runs one page action at a time for a PageCanvas: loading or unloading a
 * page, switching background music, or opening a video screen. The constructor starts the thread,
 * request() posts an action code and a path and wakes it, and shutdown() ends the loop. The whole
 * loop runs inside the object's monitor, which wait() releases. A request made while an action
 * runs therefore blocks until that action finishes, and a request posted before the thread waits
 * is not lost.
 */
package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

public class LoaderThread extends Thread
{
    private int action = 0;
    private String argument;
    /**
     * True from request() until the posted action has run; it is public, so other code can read
     * it.
     */
    public boolean pending = false;
    private boolean running = true;
    /**
     * True only while the thread sits in wait(), so notify() is sent only when the thread is
     * waiting.
     */
    private boolean waiting = false;
    private PageCanvas document = null;

    LoaderThread(PageCanvas doc) {
        document = doc;
        running = true;
        pending = false;
        start();
    }

    public synchronized void request(int action, String path) {
        this.action = action;
        argument = path;
        pending = true;
        if(waiting) notify();
    }

    public synchronized void shutdown() {
        running = false;
        if(waiting) notify();
    }

    public void run() {
        synchronized(this) {
            while(running) {
                if (pending == false)  {
                    try {
                        waiting = true;
                        wait();
                        waiting = false;
                    }
                    catch (InterruptedException _ex) { }
                }
                // Shutdown wakes the loop, drops any pending work and lets the while condition end
                // the thread.
                if(!running) {
                    pending=false;
                    continue;
                }
                if(action == 1)
                {
                    Log.log("Thread-load() - start");
                    document.activatePage(true);
                    document.startPageMusic();
                    pending = false;
                    // After a page load, input is marked inactive; the unload branch marks it
                    // active again.
                    document.inputActive = false;
                    Log.log("Thread-load() - done");
                }
                else if(action == 2)
                {
                    Log.log("Thread-unload() - start");
                    document.deactivatePage();
                    pending = false;
                    document.keyHandled = false;
                    document.inputActive = true;
                    Log.log("Thread-unload() - done");
                }
                else if(action == 3)
                {
                    document.musicLoops = 0;
                    document.stopMusic();
                    // Action 3 stops the current music, then plays the path as background music
                    // and keeps the result in videoPlaying.
                    document.videoPlaying = document.playBackgroundMusic(argument);
                    pending = false;
                }
                else if(action == 4)
                {
                    document.musicLoops = 0;
                    document.stopMusic();
                    document.videoPlaying = true;
                    // Action 4 stops the music and passes the path to a new VideoScreen, with an
                    // empty string as the last argument.
                    document.videoPlayer = new VideoScreen(MainMidlet.instance, document, argument, "");

                    pending = false;
                }
            }

        }
    }
}

/*
 * Stand-in for JSR-135 VideoControl, which MicroEmulator 2.0.4 lacks. Only the members the
 * project calls; the stand-in video player implements it and draws nothing.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	int getDisplayWidth();

	int getDisplayHeight();

	void setDisplayLocation(int x, int y);

	void setVisible(boolean visible);
}

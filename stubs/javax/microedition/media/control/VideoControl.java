/*
 * Camera stand-in: the JSR-135 VideoControl, which no served MicroEmulator jar holds. Only the
 * members PhotoUploader calls; the camera itself is CameraPlayer beside Manager.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Extends Control directly, where JSR-135's VideoControl extends GUIControl.
 */
public interface VideoControl extends Control {

   /** initDisplayMode returns an Item to append to a Form (GUIControl's constant in JSR-135). */
   int USE_GUI_PRIMITIVE = 0;

   Object initDisplayMode(int mode, Object arg);

   void setVisible(boolean visible);

   /** A picture of what the viewfinder shows now, e.g. "encoding=png&width=160&height=120". */
   byte[] getSnapshot(String imageType) throws MediaException;
}

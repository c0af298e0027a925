/*
 * Stand-in for the calrarel host layer's key interface: the host delivered keys to a canvas
 * through these public methods (misc.SafeKeyPresser calls them).
 */
package calrarel.misc;

public interface PublicKeys {

   void ___keyPressed(int keyCode);

   void ___keyReleased(int keyCode);

   void ___keyRepeated(int keyCode);
}

/*
 * Acts as a virtual joystick for the lower-left screen area. update reads Game's pointer fields,
 * anchors the pad where a touch begins, keeps the knob within 28 pixels of the anchor, and turns
 * the drag angle into one of five flags in Game.directions. paint draws the anchor and knob images
 * at their current points. Releasing or leaving the area clears the flags, and releasing also
 * returns the pad to its rest spot 50 pixels from the left and bottom edges.
 */
package app.ui;

public class TouchPad {
    
    private int anchorX;   
    private int anchorY;   
    private int padX;      
    private int padY;      
    private int lastX;     
    private int lastY;     
    private boolean active;
    
    public TouchPad()
    {
        resetPosition();
    }
    
    private void resetPosition()
    {
        anchorX = 50;
        padX = 50;
        anchorY = (Game.screenHeight - 50);
        padY = anchorY;
        lastX = padX;
        lastY = padY;
    }
    
    public final void update() {
        if (!Game.pointerHeld) {
            resetPosition();
            active = false;
            clearDirections();
            return;
        }
        
        int px = Game.pointerX;
        int py = Game.pointerY;
        
        // The active area lies left of half the width minus 100 and in the lower half; on a 480 by
        // 320 screen that is x up to 140 and y from 160.
        if (px <= (Game.screenWidth >> 1) - 100 && py >= Game.screenHeight >> 1) {
            
            if (!active) {
                
                padX = anchorX = px;
                padY = anchorY = py;
                lastX = padX;
                lastY = padY;
                active = true;
            }
            
            int dx = px - anchorX;
            int dy = py - anchorY;
            int dist = Trig.distance(px, py, anchorX, anchorY);
            
            // Within 4 pixels on both axes, the earlier flags and knob position are kept
            // unchanged.
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
                return;
            }
            
            int angle = Trig.atan2Deg(dx, dy);
            
            // Inside the 56-pixel square around the anchor the knob follows the finger. Farther
            // out it is projected onto the 28-pixel circle, so a drag of 60, 80 at distance 100
            // puts it at the anchor plus 16, 22 after integer division.
            if (Game.hitTest(anchorX - 28, anchorY - 28, 56, 56)) {
                padX = px;
                padY = py;
            } else if (dist != 0) {
                padX = anchorX + dx * 28 / dist;
                padY = anchorY + dy * 28 / dist;
                lastX = padX;
                lastY = padY;
            } else {
                // A zero distance falls back to the last projected knob position.
                padX = lastX;
                padY = lastY;
            }
            
            clearDirections();
            
            // Angles above 340 or up to 90 set flag 6, 291 to 340 set flag 3, 251 to 290 set flag
            // 2, 201 to 250 set flag 1, and 91 to 200 set flag 4. Exactly one flag is set per
            // update that gets this far.
            if (angle > 340 || angle <= 90) {
                Game.directions[6] = true;
                return;
            }
            
            if (angle > 290) {
                Game.directions[3] = true;
            } else if (angle > 250) {
                Game.directions[2] = true;
            } else if (angle > 200) {
                Game.directions[1] = true;
            } else {
                Game.directions[4] = true;
            }
            
        } else {
            active = false;
            clearDirections();
        }
    }
    
    public static boolean isDirectionPressed() {
        return (Game.directions[1] || Game.directions[2] || 
                Game.directions[3] || Game.directions[4] || Game.directions[6]);
    }
    
    private static void clearDirections() {
        Game.directions[1] = false;
        Game.directions[2] = false;
        Game.directions[3] = false;
        Game.directions[4] = false;
        Game.directions[6] = false;
    }
    
    public final void paint(Graphics g) {
        if (GameState.anchorImage != null) {
            g.drawImage(GameState.anchorImage, anchorX, anchorY, 3);
        }
        if (GameState.padImage != null) {
            g.drawImage(GameState.padImage, padX, padY, 3);
        }
    }
}

/*
 * Drives an on-screen stick from pointer input in the lower-left area. update anchors the base
 * where a drag starts, keeps the knob within 28 px of it, and sets one of five GameState.swipeDirs
 * flags from the drag angle, clearing all five when the pointer lifts or leaves the area.
 * isSwiping reads those flags, and paint draws the base and knob images.
 */
package game.core;

public class TouchController {
	private int startX;
	private int startY;
	private int currentX;
	private int currentY;
	private int targetX;
	private int targetY;
	private boolean dragging;

	public TouchController() {
		reset();
	}

	/**
	 * Parks the base and knob at (50, screenHeight-50).
	 */
	private void reset() {
		startX = 50;
		currentY = startY = GameState.screenHeight - 50;
		targetX = currentX = startX;
		targetY = currentY;
	}

	public final void update() {
		if (!GameState.pointerDown) {
			reset();
			dragging = false;
			clearDirections();
		} else {
			int pointerX = GameState.pointerX;
			int pointerY = GameState.pointerY;

			// the virtual stick only reacts in the lower left part of the screen
			if (pointerX > (GameState.screenWidth >> 1) - 100
					|| pointerY < GameState.screenHeight >> 1) {
				dragging = false;
				clearDirections();
			} else {
				// A new drag anchors the base where the finger first lands.
				if (!dragging) {
					currentX = pointerX;
					startX = pointerX;
					currentY = pointerY;
					startY = pointerY;
					targetX = currentX;
					targetY = currentY;
				}

				dragging = true;
				int dx = pointerX - startX;
				int dy = pointerY - startY;
				int dist = DistanceCalculator.distance(pointerX, pointerY,
						startX, startY);
				// A move of 4 px or less on both axes changes nothing, so the previous direction
				// flag stays set.
				if (Math.abs(dx) > 4 || Math.abs(dy) > 4) {
					int angle = DistanceCalculator.angle(dx, dy);
					// Outside the 56x56 box the knob is held 28 px from the base along the drag;
					// e.g. dx 60, dy 80 and dist 100 put it 16, 22 from the base.
					if (!GameState.hitTest(startX - 28, startY - 28, 56, 56)) {
						if (dist != 0) {
							currentX = dx * 28 / dist + startX;
							currentY = dy * 28 / dist + startY;
							targetX = currentX;
							targetY = currentY;
						} else {
							currentX = targetX;
							currentY = targetY;
						}
					} else {
						currentX = pointerX;
						currentY = pointerY;
					}

					clearDirections();
					// map the drag angle to one direction key
					if (angle <= 340 && angle > 90) {
						// Angles in (290,340] set flag 3, (250,290] flag 2, (200,250] flag 1 and
						// (90,200] flag 4; any other angle sets flag 6.
						if (angle > 290) {
							GameState.swipeDirs[3] = true;
						} else if (angle > 250) {
							GameState.swipeDirs[2] = true;
						} else if (angle > 200) {
							GameState.swipeDirs[1] = true;
						} else {
							GameState.swipeDirs[4] = true;
						}
					} else {
						GameState.swipeDirs[6] = true;
					}
				}
			}
		}
	}

	/**
	 * True while any of the five direction flags is set.
	 */
	public static boolean isSwiping() {
		return GameState.swipeDirs[1] || GameState.swipeDirs[2]
				|| GameState.swipeDirs[3] || GameState.swipeDirs[4]
				|| GameState.swipeDirs[6];
	}

	private static void clearDirections() {
		GameState.swipeDirs[1] = false;
		GameState.swipeDirs[2] = false;
		GameState.swipeDirs[3] = false;
		GameState.swipeDirs[4] = false;
		GameState.swipeDirs[6] = false;
	}

	public final void paint(Graphics g) {
		if (GameState2.touchImage != null) {
			g.drawImage(GameState2.touchImage, startX, startY, 3);
		}

		if (GameState2.pointerImage != null) {
			g.drawImage(GameState2.pointerImage, currentX, currentY, 3);
		}
	}
}

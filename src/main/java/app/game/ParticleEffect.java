/*
 * Runs a full-screen particle effect of type 1 or 3, whose images load once per class. Each type's
 * sprite sheet is cut on first use. Particle positions are world coordinates times 10. update
 * moves each particle every tick and respawns or wraps the ones that leave view. draw subtracts
 * the camera to get screen positions.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class ParticleEffect extends EffectBase {
	private static TiledImage snowSprites;
	private static TiledImage cobaySprites;
	private static Image snowImage;
	private static Image cobayImage;
	private byte type;
	private int count;
	private SyncVector particles;

	static {
		new MenuScroller();
		ParticleEffect.snowImage = GameCanvas.loadImage("/u/tuyet.png");
		ParticleEffect.cobayImage = GameCanvas.loadImage("/u/cobay.png");
	}

	public ParticleEffect(byte eff, boolean big, int total) {
		this.type = 0;
		this.count = 0;
		this.particles = new SyncVector();
		this.type = eff;
		this.count = total;
		switch (eff) {
		case 1:
			// Type 1 always builds 10 particles, and count becomes 10 too, so draw and update
			// loop over exactly those.
			total = this.count = 10;
			if (ParticleEffect.cobaySprites == null) {
				ParticleEffect.cobaySprites = new TiledImage(
						ParticleEffect.cobayImage, 16, 10);
				break;
			}
			break;
		case 3:
			if (ParticleEffect.snowSprites == null) {
				ParticleEffect.snowSprites = new TiledImage(
						ParticleEffect.snowImage, 5, 5);
			}
			break;
		}
		for (int i = 0; i < total; ++i) {
			// x starts 20 pixels left of the camera plus a random multiple of 5, and y from the
			// camera top. Both are scaled by 10.
			Particle p = new Particle(
					(ActorList.cameraX - 20 + TrigMath
							.randomInt(((GameCanvas.screenWidth + 40) / 5)) * 5) * 10,
					(ActorList.cameraY - 20 + TrigMath
							.randomInt(((GameCanvas.screenHeight / 5))) * 5) * 10);
			if (eff == 3) {
				p.type = TrigMath.randomInt(3);
			} else {
				p.type = TrigMath.randomInt(4);
			}
			// period is 16 plus a multiple of 4, so it splits into four equal steps for the row
			// index in draw.
			p.period = 16 + (TrigMath.randomInt(3) << 2);
			p.dx = TrigMath.randomRange(-1, 1);
			// A random start frame keeps particles from animating in step.
			p.frame = TrigMath.randomInt(p.period);
			this.particles.addElement(p);
		}
	}

	public final void draw(GraphicsCanvas g) {
		// Removes any translation so screen positions are plain camera-relative values.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.clipRect(0, -200, GameCanvas.screenWidth, 200 + GameCanvas.screenHeight);
		switch (this.type) {
		case 1: {
			for (int i = 0; i < this.count; i++) {
				Particle p = (Particle) this.particles.elementAt(i);
				// The row is frame / (period / 4). With period 20 and frame 13 this gives 13 / 5 =
				// 2.
				ParticleEffect.cobaySprites.drawRow(p.frame
						/ (p.period / 4), p.x / 10 - ActorList.cameraX,
						p.y / 10 - ActorList.cameraY, 0, 3, g);
			}
			break;
		}
		case 3: {
			for (int i = 0; i < this.count; i++) {
				Particle p = (Particle) this.particles.elementAt(i);
				// Type 0 particles in effect 3 still move in update but are never drawn.
				if (p.type > 0) {
					ActorList.getInstance();
					if (MenuScroller.sharedInstance == null) {
						MenuScroller.sharedInstance = new MenuScroller();
					}
					// Parallax offset: type 1 shifts by horizontalPos * 20 / 120 and type 2 not at
					// all. With horizontalPos 60, type 1 gets 10 pixels.
					int dx = MenuScroller.sharedInstance.horizontalPos
							* (2 - p.type) * 20 / 120 - ActorList.cameraX;
					ParticleEffect.snowSprites.drawRow(p.type, dx
							+ p.x / 10, p.y / 10 - ActorList.cameraY, 2, 0, g);
				}
			}
			break;
		}
		}
	}

	public final void update() {
		switch (this.type) {
		case 1: {
			for (int i = 0; i < this.count; i++) {
				Particle p = (Particle) this.particles.elementAt(i);
				// Adding 10 moves the particle down 1 pixel per tick.
				p.y += 10;
				p.x += p.dx * 10;
				p.frame++;
				if (p.frame >= p.period) {
					p.frame = 0;
				}
				// The respawn line rises 40 pixels for each step below type 3. With cameraY 0 and
				// screenHeight 208, type 1 respawns once y passes 128.
				if (p.y / 10 > ActorList.cameraY + GameCanvas.screenHeight
						- (3 - p.type) * 40
						|| p.x / 10 < ActorList.cameraX - GameCanvas.horizontalMargin
						|| p.x / 10 > ActorList.cameraX + GameCanvas.screenWidth
								+ GameCanvas.horizontalMargin) {
					if (p.y / 10 > 24) {
						TrigMath.randomInt(4);
					}
					this.respawn(p);
				}
			}
			break;
		}
		case 3: {
			for (int i = 0; i < this.count; i++) {
				Particle p = (Particle) this.particles.elementAt(i);
				// Fall speed is (type + 1) * 5 units, so type 2 falls 1.5 pixels per tick.
				p.y += (p.type + 1) * 5;
				p.x += (p.type + 1 << 1);
				if (p.y / 10 > ActorList.cameraY + GameCanvas.screenHeight
						- (3 - p.type) * 30) {
					this.respawn(p);
				}
				// parallax offset: nearer layers move faster with the camera
				int dx = ActorList.cameraX * (2 - p.type)
						* 20 / 120;
				final int screenX = p.x / 10 + dx;
				// Off-screen particles wrap by screenWidth + 20 pixels, keeping the count fixed
				// without a respawn.
				if (screenX < ActorList.cameraX - 10) {
					p.x += (GameCanvas.screenWidth + 20) * 10;
				}
				if (p.x / 10 + dx > ActorList.cameraX
						+ GameCanvas.screenWidth + 10) {
					p.x -= (GameCanvas.screenWidth + 20) * 10;
				}
			}
			break;
		}
		}
	}

	/**
	 * Gives a new position and type but keeps frame and period. y starts verticalOffset above the
	 * camera top.
	 */
	private void respawn(Particle p) {
		p.x = (ActorList.cameraX - 20 + TrigMath
				.randomInt(((GameCanvas.screenWidth + 40) / 5)) * 5) * 10;
		p.y = (ActorList.cameraY - GameCanvas.verticalOffset + TrigMath
				.randomInt((GameCanvas.screenHeight / 5)) * 5) * 10;
		if (this.type == 3) {
			p.type = TrigMath.randomInt(3);
		} else {
			p.type = TrigMath.randomInt(4);
		}
	}
}

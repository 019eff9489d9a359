/*
 * Plays one clip that is created and advanced ahead in loadFrames, then restarts it whenever a
 * random countdown runs out: 1000 to 3999 time units at first, then 3000 to 5999.
 */
package unnamed;

public class SpawnTimer extends DirectionalSprite {
	public int respawnTimer;

	public SpawnTimer() {
		super(0);
	}

	public void loadFrames() {
		currentFrame = GameCanvas3.dataState.addSpriteById(3076, 3073, 0);

		GameCanvas3.dataState.getSpriteSlot(currentFrame).step(66666);
		respawnTimer = Math.abs(GameView.nextRandom()) % 3000 + 1000;
	}

	public void updateFacing() {
	}

	/**
	 * The clip advances before the countdown is checked, so a restart takes effect on the next
	 * tick.
	 */
	public void onTick(int t, int f) {
		advanceAnimation(t);
		respawnTimer -= t;

		if (respawnTimer <= 0)
			respawn();
	}

	private void respawn() {
		GameCanvas3.dataState.getSpriteSlot(currentFrame).refresh();
		respawnTimer = Math.abs(GameView.nextRandom()) % 3000 + 3000;
	}
}

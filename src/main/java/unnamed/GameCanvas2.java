/*
 * Turns polled key state into per-frame pressed, held and released bit masks, passes lifecycle
 * events to the shared root state, and hands each frame's update and drawing to
 * GameCanvas3.instance. The constructor stores itself in the static instance and registers with
 * ScreenUtil and Animation. The masks stay valid until the next update call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas2 extends GameView {

	/**
	 * Assigned in the constructor; GameLevel.loadAnims reaches the canvas through it.
	 */
	public static GameCanvas2 instance;
	public int pressedKeys;
	public int heldKeys;
	public int releasedKeys;

	public GameCanvas2(MIDlet midlet) {
		super(midlet);

		pressedKeys = 0;
		heldKeys = 0;
		releasedKeys = 0;

		instance = this;
		ScreenUtil.updateScreenSize(instance);
		Animation.setEngine(instance);
	}

	/**
	 * Id 1 clears the music flag, opens the dialog and pauses. Id 5 sets the flag but resumes only
	 * while no dialog is open. The base handler runs afterwards for every id.
	 */
	public void handleEvent(int id) {
		if (id == 0) {
			GameCanvas3.rootState.initSoundPlayer();
		} else if (id == 1) {
			GameCanvas3.rootState.musicEnabled = false;
			GameCanvas3.instance.showDialog();
			GameCanvas3.rootState.pauseOrStop();
		} else if (id == 5) {
			GameCanvas3.rootState.musicEnabled = true;

			if (!GameCanvas3.instance.isDialogOpen())
				GameCanvas3.rootState.resumeMusic();
		} else if (id == 3) {
			GameCanvas3.instance.saveIfTimerDone();
		}

		super.handleEvent(id);
	}

	/**
	 * A key seen in any of the 20 polls counts for the whole frame. updateScreen runs last so game
	 * logic reads this frame's masks.
	 */
	public void update() {
		pressedKeys = 0;
		heldKeys = 0;
		releasedKeys = 0;

		// poll the keys several times and collect every bit seen
		for (int i = 0; i < 20; i++) {
			updateKeyState();
			pressedKeys |= getPressedKeys();
			heldKeys |= getKeyState();
			releasedKeys |= getReleasedKeys();
		}

		GameCanvas3.instance.updateScreen();
	}

	/**
	 * Codes outside the switch map to 0, so wasKeyPressed and isKeyDown return false for them.
	 */
	private int keyToBit(byte keyCode) {
		int bit = 0;

		switch (keyCode) {
		case 1:
			bit = 2;
			break;

		case 27:
			bit = 134217728;
			break;

		case 6:
			bit = 64;
			break;

		case 10:
			bit = 1024;
			break;

		case 19:
			bit = 524288;
			break;

		case 21:
			bit = 2097152;
			break;

		case 2:
			bit = 4;
			break;

		case 17:
			bit = 131072;
			break;

		case 20:
			bit = 1048576;
			break;

		case 22:
			bit = 4194304;
			break;

		case 29:
			bit = 536870912;
			break;

		case 5:
			bit = 32;
			break;

		case 15:
			bit = 32768;
			break;

		case 23:
			bit = 8388608;
			break;

		case 16:
			bit = 65536;
			break;

		case 24:
			bit = 16777216;
			break;

		case 18:
			bit = 262144;
			break;

		case 25:
			bit = 33554432;
			break;

		case 8:
			bit = 256;
			break;

		case 3:
			bit = 8;
			break;

		case 4:
			bit = 16;
			break;
		}
		return bit;
	}

	public boolean wasKeyPressed(byte keyCode) {
		int bit = keyToBit(keyCode);
		return (pressedKeys & bit) != 0;
	}

	/**
	 * True for any pressed bit, including bits that no code in keyToBit maps to.
	 */
	public boolean hasKeyPressed() {
		return pressedKeys != 0;
	}

	public boolean isKeyDown(byte keyCode) {
		int bit = keyToBit(keyCode);
		return (heldKeys & bit) != 0;
	}

	public void render(Graphics g) {
		// The clip is reset to the full screen first, so clipping left by earlier drawing cannot
		// hide parts of the new frame.
		g.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
		GameCanvas3.instance.drawState(g);
	}
}

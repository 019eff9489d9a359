package unnamed;

import java.util.Vector;

public class Junction {

	public static int stepLong = FixedMath.intToFixed(20);
	public static int stepShort = FixedMath.intToFixed(12);
	public int radius;
	public int baseX;
	public int distance;
	public int offsetX;
	public int offsetY;
	public int occupied = 0;
	public Steerer[] slots = new Steerer[3];
	public Vector waiting = new Vector(2);
	public Junction next;
	public Junction prev;

	/**
	 * The angle puts sectors every 60 degrees, starting at 30, so a value of 0 to 5 gives 30, 90,
	 * up to 330; it is wrapped to 0 to 359 for table lookup.
	 */
	public Junction(int radiusAngle, int dist) {

		radius = radiusAngle;

		int angle = (60 * radiusAngle + 30) % 360;
		baseX = FixedMath.intToFixed(angle);

		distance = dist;

		// The cosine is negated, so the X offset is mirrored relative to the Y offset.
		offsetX = FixedMath.fixedMultiply(distance, -FixedMath.cosTable[angle]);
		offsetY = FixedMath.fixedMultiply(distance, FixedMath.sinTable[angle]);
	}

	private void evictWalker(Steerer walker) {
		// Eviction happens only for the pending walker with an active timer; it takes the head
		// slot, the other slots are cleared and the queue is emptied.
		if (walker == ShopScreen.player) {
			if (ShopScreen.pushIn) {
				if (ShopScreen.powerTimer > 0) {
					if (slots[0] != null) {
						slots[0].setToggled(walker.toggled);
					}

					for (int i = 1; i < 3; i++) {
						if (slots[i] != null) {
							slots[i].toggleAndApply(walker.toggled);
							slots[i] = null;
						}
					}

					waiting.removeAllElements();

					slots[0] = walker;
					walker.setMode(1);

					ShopScreen.pushIn = false;
					// The timer is set to a negative value so the timer check above fails until it
					// is set again.
					ShopScreen.powerTimer = -666;
				}
			}
		}
	}

	public void enqueue(Steerer walker, boolean head, boolean keyHeld) {
		// The pending walker arriving with keyHeld skips the queue and goes straight to its target.
		if (walker != ShopScreen.player || !keyHeld) {
			int i;

			// occupied is recounted from the slots each time rather than trusted, since release
			// and eviction change it.
			occupied = 0;
			for (i = 0; i < slots.length; i++) {
				if (slots[i] != null)
					occupied++;
			}

			if (occupied == 0) {
				slots[0] = walker;
				occupied++;

				walker.setMode(1);
			} else {
				if (occupied < 3) {
					evictWalker(walker);
					// A walker that evicted the head slot's occupant has its place already.
					if (slots[0] == walker) {
						return;
					}

					int newSlot;
					// A head walker prefers slot 1 and a tail walker slot 2, each falling back to
					// the other; computeX uses the same choice to find the position.
					if (head) {
						if (slots[1] == null) {
							newSlot = 1;
						} else {
							newSlot = 2;
						}
					} else {
						if (slots[2] == null) {
							newSlot = 2;
						} else {
							newSlot = 1;
						}
					}

					slots[newSlot] = walker;
					occupied++;
					waiting.addElement(walker);

					walker.setMode(3);
				} else {
					evictWalker(walker);
					// With all three slots full the walker is not queued and goes on to its
					// target, unless it has evicted the head slot's occupant.
					if (slots[0] != walker) {
						walker.applyTarget();
					}
				}
			}
		} else {
			walker.applyTarget();
			return;
		}
	}

	public void release(Steerer walker) {
		int i = indexOf(walker);
		// indexOf returns 0 for a walker not present; an evicted walker no longer holds a slot, so
		// the walker that took its place stays.
		if (slots[i] == walker) {
			slots[i] = null;
			occupied--;
		}

		waiting.removeElement(walker);

		// promote the first waiting walker to the head slot
		if (slots[0] == null && waiting.size() > 0) {
			Steerer first = (Steerer) waiting.elementAt(0);
			waiting.removeElementAt(0);

			int j = indexOf(first);
			slots[j] = null;
			slots[0] = first;
			first.setMode(1);
		}
	}

	public int computeX(boolean head) {
		occupied = 0;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				occupied++;
			}
		}

		int xPos;
		if (occupied == 0) {
			xPos = baseX;
		} else {
			if (head) {
				if (slots[1] == null) {
					xPos = baseX - stepShort;
				} else {
					xPos = baseX + stepShort;
				}
			} else {
				if (slots[2] == null) {
					xPos = baseX + stepShort;
				} else {
					xPos = baseX - stepShort;
				}
			}
		}

		return xPos;
	}

	private int indexOf(Steerer walker) {
		int index = 0;

		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == walker) {
				index = i;
				break;
			}
		}

		return index;
	}
}

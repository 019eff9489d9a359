/*
 * An int-keyed table of SpriteFrame arrays, held as two parallel arrays with room for ten entries
 * and searched in order. Removing an entry moves the last entry into the freed slot, so entries do
 * not keep their insertion order.
 */
package unnamed;

public class SparseTable {
    public final int capacity = 10;
    public int[] keys;
    public SpriteFrame[][] values;
    public int size = 0;

    public SparseTable() {
        keys = new int[capacity];
        values = new SpriteFrame[capacity][];
    }

    public void put(int key, SpriteFrame[] value) {
        // Writes at index size with no duplicate check, so size must stay below capacity.
        keys[size] = key;
        values[size] = value;
        size++;
    }

    public SpriteFrame[] get(int key) {
        for (int i = 0; i < size; i++) {
            if (keys[i] == key) {
                return values[i];
            }
        }
        // A key that is not found returns null.
        return null;
    }

    public void remove(int key) {
        for (int i = 0; i < size; i++) {
            if (keys[i] == key) {
                values[i] = null;
                // replace by last element
                size--;
                // The freed slot is filled by the last entry, which keeps entries 0 to size-1
                // packed together.
                if (i != size) {
                    values[i] = values[size];
                    values[size] = null;
                    keys[i] = keys[size];
                }
            }
        }
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        size = 0;
    }
}

/*
 * Holds a group id and an ordered list of int-type/object pairs in two parallel vectors; add
 * appends to both together, so index i of getKey and getValue names the same pair.
 */
package unnamed;

import java.util.Vector;

public class Hitbox {
    private int groupId;

    private Vector keys;

    private Vector values;

    public Hitbox(int groupId) {
        this.groupId = groupId;

        keys = new Vector();
        values = new Vector();
    }

    public int getGroupId() {
        return groupId;
    }

    public void add(int type, Object key) {
        keys.addElement(new Integer(type));
        values.addElement(key);
    }

    public int size() {
        return keys.size();
    }

    public int getKey(int i) {
        return ((Integer) keys.elementAt(i)).intValue();
    }

    public Object getValue(int i) {
        return values.elementAt(i);
    }
}

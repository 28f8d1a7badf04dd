/**
 * A growable list of objects: the actors an attack has struck, the bosses of a map, the lines of
 * a dialog.
 */
public final class EffectList {
    public int count;

    private Object[] elements = new Object[8];

    /**
     * Doubles the array when it is full. Since it starts at 8 it is never empty, so doubling
     * always grows it.
     */
    public final void add(Object element) {
        if (this.count == this.elements.length) {
            Object[] grown = new Object[this.count * 2];
            System.arraycopy(this.elements, 0, grown, 0, this.count);
            this.elements = grown;
        }
        this.elements[this.count++] = element;
    }

    /**
     * Nulls the used slots so the objects can be collected; the capacity is kept.
     */
    public final void clear() {
        for (int i = 0; i < this.count; ++i) {
            this.elements[i] = null;
        }
        this.count = 0;
    }

    public final int indexOf(Object element) {
        for (int i = 0; i < this.count; ++i) {
            // Compares by identity, not equals.
            if (this.elements[i] == element) {
                return i;
            }
        }
        return -1;
    }

    public final Object get(int index) {
        return this.elements[index];
    }

    /**
     * target must have room for at least count elements.
     */
    public final void copyInto(Object[] target) {
        System.arraycopy(this.elements, 0, target, 0, this.count);
    }
}

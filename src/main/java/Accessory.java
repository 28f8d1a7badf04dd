/**
 * An item that is worn: a weapon, armour or accessory (kinds 3-5, equipment slots 0-2). stats are
 * max HP bonus, max MP bonus, the weapon's damage range (2 and 3), critical and dodge chance per
 * mille.
 */
public final class Accessory extends DropEntry {
    public int[] stats = new int[6];

    /**
     * A random damage roll from stats[2] to stats[3], both ends included; it gives stats[2] when
     * stats[3] is not above it.
     */
    public final int getDamageBonus() {
        return GameManager.random(this.stats[2], this.stats[3]);
    }
}

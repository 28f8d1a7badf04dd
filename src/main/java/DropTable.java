/**
 * The drop table of one actor type: three (item, weight in percent) pairs and a (min, max) gold
 * range.
 */
public final class DropTable {
    public int actorType;
    /**
     * Read from game.dat as a list of shorts after a signed byte length.
     */
    public short[] drops;
}

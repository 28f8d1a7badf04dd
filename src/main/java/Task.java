/**
 * A task of game.dat, given and paid by the scripts.
 */
public final class Task {
    public int id;
    public String name;
    public String text;
    public int gold;
    public int exp;
    /**
     * The four flags are independent fields; this class imposes no order on them.
     */
    public boolean accepted;
    public boolean completed;
    public boolean rewarded;
    public boolean tracked;
}

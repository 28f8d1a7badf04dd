/**
 * One item of GameManager.items, read from game.dat; its id is its index. count is how many the
 * bag holds and stored how many lie in the storage.
 */
public class DropEntry {
    public int id;
    public String name;
    /**
     * The kinds handled in code are 0 HP potion, 1 MP potion, 2 power buff, 3-5 equipment and 7
     * gold.
     */
    public int kind;
    public int spriteType;
    public int price;
    public int value;
    public int count;
    public int stored;
}

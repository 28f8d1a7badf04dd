/*
 * Runs an in-game menu whose page field also serves as the open flag, with -1 meaning closed. open
 * records the page and an actor, tick is called each frame to read keys and move the selection,
 * switch pages or act on the chosen row, and paint draws the same rows. Both work from entries,
 * which filters GameManager tables into a list of indices, so selected indexes that list rather
 * than an item id. close sets page back to -1 and, if the recorded actor's script is waiting,
 * advances it by one step.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The menu and its pages: items (use and equip), skills (spend skill points), tasks, shop,
 * storage and save. UP/DOWN choose, FIRE acts, LEFT/RIGHT turn the first three pages (and choose
 * putting in or taking out in the storage); the back key closes it and the waiting script goes on.
 */
public final class Menu {
    public static final int PAGE_ITEMS = 0;
    public static final int PAGE_SKILLS = 1;
    public static final int PAGE_TASKS = 2;
    public static final int PAGE_SHOP = 3;
    public static final int PAGE_STORAGE = 4;
    public static final int PAGE_SAVE = 5;

    private static final String[] TITLES = {"物品", "技能", "任务", "商店", "仓库", "保存"};

    /**
     * Negative means closed: isOpen and close both test for a value below zero.
     */
    public int page = -1;
    public int selected;
    public boolean takingOut;
    private Actor listener;

    public final void open(int page, Actor listener) {
        this.page = page;
        this.listener = listener;
        this.selected = 0;
        this.takingOut = false;
        // Keys are cleared on opening and closing, so a press recorded before the switch is not
        // read by the menu's first tick.
        GameManager.clearKeys();
    }

    public final boolean isOpen() {
        return this.page >= 0;
    }

    public final void close() {
        if (this.page < 0) {
            return;
        }
        this.page = -1;
        // The listener is taken and cleared before the script advances, so a script step that
        // reopens the menu keeps its new listener.
        Actor waiting = this.listener;
        this.listener = null;
        GameManager.clearKeys();
        if (waiting != null && waiting.scriptWaiting) {
            waiting.nextScriptStep();
        }
    }

    /**
     * The entries of the page: item ids, skill slots, task ids or save slots.
     */
    public final int[] entries() {
        // The items, shop and storage pages all walk the whole items table; the other pages walk
        // their own tables.
        int count = this.page == PAGE_SKILLS ? GameManager.skills.length
                : this.page == PAGE_TASKS ? GameManager.tasks.length
                : this.page == PAGE_SAVE ? GameManager.SAVE_SLOTS : GameManager.items.length;
        int[] found = new int[count];
        int n = 0;
        for (int i = 0; i < count; ++i) {
            // Indices past the items table give null, but the pages that use item walk exactly
            // items.length rows, so for them item is never null.
            DropEntry item = i < GameManager.items.length ? GameManager.items[i] : null;
            boolean shown;
            switch (this.page) {
                case PAGE_ITEMS:
                    shown = item.count > 0;
                    break;
                case PAGE_TASKS:
                    shown = GameManager.tasks[i].accepted;
                    break;
                case PAGE_SHOP:
                    shown = item.price > 0 && item.kind != 7;
                    break;
                case PAGE_STORAGE:
                    // Taking out lists items with stored copies; putting in lists items the player
                    // carries. Kind 7 is left out here and in the shop.
                    shown = item.kind != 7 && (this.takingOut ? item.stored > 0 : item.count > 0);
                    break;
                default:
                    shown = true;
                    break;
            }
            if (shown) {
                found[n++] = i;
            }
        }
        // found is sized for every row, then trimmed to the n rows that passed the filter.
        int[] result = new int[n];
        System.arraycopy(found, 0, result, 0, n);
        return result;
    }

    public final void tick() {
        int[] entries = this.entries();
        if (GameManager.isKeyPressed(GameManager.KEY_BACK)) {
            this.close();
            return;
        }
        if (GameManager.isKeyPressed(GameManager.KEY_UP) && entries.length > 0) {
            // Adding the length before subtracting keeps the result non-negative: with 4 rows, UP
            // from 0 gives (0 + 4 - 1) % 4 = 3.
            this.selected = (this.selected + entries.length - 1) % entries.length;
        } else if (GameManager.isKeyPressed(GameManager.KEY_DOWN) && entries.length > 0) {
            this.selected = (this.selected + 1) % entries.length;
        } else if (GameManager.isKeyPressed(GameManager.KEY_LEFT | GameManager.KEY_RIGHT)) {
            if (this.page == PAGE_STORAGE) {
                this.takingOut = !this.takingOut;
            } else if (this.page <= PAGE_TASKS) {
                // Adding 2 modulo 3 steps back one page: LEFT from items (0) gives 2 (tasks), and
                // RIGHT from tasks gives 0. The shop, storage and save pages do not change page
                // here, and every page still resets selected.
                this.page = (this.page + (GameManager.isKeyPressed(GameManager.KEY_LEFT) ? 2 : 1)) % 3;
            }
            this.selected = 0;
        } else if (GameManager.isKeyPressed(GameManager.KEY_FIRE) && this.selected < entries.length) {
            this.act(entries[this.selected]);
        }
        // entries is rebuilt because acting can remove the chosen row. For example, with 3 rows,
        // selected 2 and that row gone, only 2 rows remain, so selected resets to 0.
        if (this.selected >= this.entries().length) {
            this.selected = 0;
        }
    }

    private void act(int entry) {
        GameManager game = GameManager.getInstance();
        DropEntry item = entry < GameManager.items.length ? GameManager.items[entry] : null;
        switch (this.page) {
            case PAGE_ITEMS:
                GameManager.useItem(item);
                break;
            case PAGE_SKILLS: {
                // A skill rises only if a point is left, its level is below 6 and the sum of all
                // skill levels is still below skillSlots.
                if (GameManager.skillPoints > 0 && GameManager.skills[entry] < 6
                        && GameManager.sum(GameManager.skills) < GameManager.skillSlots) {
                    --GameManager.skillPoints;
                    ++GameManager.skills[entry];
                } else {
                    game.showMessage("无法提升", false, true);
                }
                break;
            }
            case PAGE_SHOP:
                if (GameManager.gold < item.price) {
                    game.showMessage("金钱不足", false, true);
                } else if (GameManager.addItem(entry, 1, false)) {
                    GameManager.gold -= item.price;
                    game.showMessage("得到" + item.name, false, true);
                } else {
                    game.showMessage(item.name + "过多", false, true);
                }
                break;
            case PAGE_STORAGE:
                // One copy moves per press, and only if the receiving side is below
                // MAX_ITEM_COUNT. The row filter means the giving side has at least one copy.
                if (this.takingOut && item.count < GameManager.MAX_ITEM_COUNT) {
                    --item.stored;
                    ++item.count;
                } else if (!this.takingOut && item.stored < GameManager.MAX_ITEM_COUNT) {
                    --item.count;
                    ++item.stored;
                }
                break;
            case PAGE_SAVE:
                // entry is the slot index from 0 to SAVE_SLOTS - 1; paint shows it as entry + 1.
                GameManager.saveGame(entry);
                game.showMessage("保存成功", false, true);
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0x102030);
        g.fillRect(10, 10, 300, 220);
        g.setColor(0xffff80);
        // The title comes from TITLES by page index. The storage, skills and shop pages replace it
        // with the mode, skill points or gold.
        String heading = TITLES[this.page];
        if (this.page == PAGE_STORAGE) {
            heading = this.takingOut ? "仓库 - 取出" : "仓库 - 存入";
        } else if (this.page == PAGE_SKILLS) {
            heading = "技能  点数" + GameManager.skillPoints;
        } else if (this.page == PAGE_SHOP) {
            heading = "商店  金" + GameManager.gold;
        }
        g.drawString(heading, 20, 16, Graphics.TOP | Graphics.LEFT);
        int[] entries = this.entries();
        // Eleven rows fit; the list scrolls so that the chosen row stays in them.
        int first = this.selected > 10 ? this.selected - 10 : 0;
        // With selected 14, first is 4, so rows 4 to 14 are drawn and the chosen row sits last.
        for (int i = first; i < entries.length && i < first + 11; ++i) {
            int entry = entries[i];
            String text;
            DropEntry item = entry < GameManager.items.length ? GameManager.items[entry] : null;
            switch (this.page) {
                case PAGE_SKILLS:
                    text = GameManager.skillName(entry) + "  " + GameManager.skills[entry] + "级  耗魔" + GameManager.skillCost(entry);
                    break;
                case PAGE_TASKS: {
                    Task task = GameManager.tasks[entry];
                    text = (task.tracked ? "* " : "  ") + task.name + (task.completed ? "  完成" : "  未完成");
                    break;
                }
                case PAGE_SHOP:
                    text = item.name + "  " + item.price + "金";
                    break;
                case PAGE_STORAGE:
                    text = item.name + "  " + item.count + " / " + item.stored;
                    break;
                case PAGE_SAVE:
                    text = "存档" + (entry + 1);
                    break;
                default:
                    text = item.name + " x" + item.count;
                    break;
            }
            g.setColor(i == this.selected ? 0xffff00 : 0xffffff);
            // Rows are 17 pixels apart from y 36, counted from first; the chosen row is yellow and
            // marked with "> ".
            g.drawString((i == this.selected ? "> " : "  ") + text, 20, 36 + (i - first) * 17, Graphics.TOP | Graphics.LEFT);
        }
    }
}

import java.util.Vector;

public class InventoryMenu extends Unit {
    protected byte[][] slots = new byte[4][14];
    /**
     * Holds the byte[14] slot arrays that useItem creates for item kinds, and useItem's negative
     * count removes one of them by index.
     */
    protected Vector items = new Vector();
    protected byte cursor = 0;
    protected byte lastKey = -1;

    /**
     * Indexed directly by id, so ids must be below 60. Each row holds the id, the skillData column
     * 1 value, and the stacked count, which useItem caps at maxCount.
     */
    protected byte[][] skillLevels = new byte[60][3];

    protected boolean dirty;
    protected int minDistance = 9999;
    protected byte maxCount = 99;
    protected byte maxLevel = 99;

    protected int timer2 = 0;
    protected Vector queue = new Vector();

    /**
     * The canvas from world, cached at construction; useItem and onTick read tables and input
     * state through it.
     */
    private GameCanvas engine;

    public InventoryMenu(GameContext world) {
        super(world);
        engine = world.canvas;
        allocate(true);
    }

    /**
     * Adds gain to the experience of each active, living party member whose level attrs[5] is
     * below world.inventory's maxLevel. Members at the cap gain nothing. useItem kind 8 passes
     * count*10, so count 5 gives 50.
     */
    void tickTimers(int gain) {
        for (int i2 = 0; i2 < world.party.length; i2++) {
            if (world.party[i2].active && !world.party[i2].isDead() && world.party[i2].attrs[5] < world.inventory.maxLevel) {
                world.party[i2].exp[0] +=  gain;
                boolean levelled=false;
                // Strict comparison: experience equal to the threshold exp[1] does not level. The
                // loop ends only once initOrLevelUp raises exp[1] past exp[0], so one large gain
                // can give several levels.
                while (world.party[i2].exp[0] > world.party[i2].exp[1]) {
                    world.party[i2].initOrLevelUp(0, 0, 0, true);
                    levelled=true;
                }
                // Shows one dialog per member however many levels were gained, and it includes the
                // level reached after the loop.
                if (levelled) {
                    DialogMenu.getInstance(world).show(world.unitNumber + "" + 1 + world.texts[112 + world.party[i2].attrs[20]] + world.separator + world.texts[117] + world.party[i2].attrs[5] + world.texts[118], null, 2);
                }
            }
        }
    }

    /**
     * Two shapes come from initTable. Layout 1 has 20 rows of [id, value, extra], and sortEntries
     * reads them by group range. sortEntries also reads world.inventory's table as rows chosen by
     * attrs[20]-1, with one column per group 0 to 7, where 2 marks a group to include.
     */
    protected byte[][] skillTable;

    protected byte savedValue = 0;//store attrs[60] in skill fast forward mode

    /**
     * attrs[13] is stored before initOrLevelUp because computeStats, run at its end, uses
     * attrs[13] as the statData row. Reversing the order would compute stats from the previous
     * state.
     */
    void setState(int state) {
        attrs[13] = (byte) state;
        initOrLevelUp(1, state, 0, false);
        lastAction = (byte) state;
        timer2 = 0;
    }

    boolean useItem(int id, int kind, int count) {
        String[] s1 = {""};
        // Kinds 4 to 7 stack into skillLevels, capped by maxCount. Kind 8 grants experience as
        // count*10. Kind 9 adds id to points with no cost check. Every other kind creates item slots.
        if (kind == 4 || kind == 5 || kind == 6 || kind == 7) {
            // Example: a stack of 96 with count 5 gives 101, which is above 99, so the call
            // returns false and nothing changes.
            if (skillLevels[id][2] + count > maxCount)
                return false;
            else {
                if (world.renderer.checkCapacity(id, kind, count, true)) {
                    // The id and its skillData column 1 value are rewritten on each grant; only
                    // the count accumulates.
                    int j1 = world.canvas.accessTextSlot(world.canvas.skillData, id, 1, 0, null, false);
                    skillLevels[id][0] = (byte) id;
                    skillLevels[id][1] = (byte) j1;
                    skillLevels[id][2] += count;
                } else {
                    return false;
                }
            }
        } else if (kind == 8) {
            tickTimers(count * 10);
        } else if (kind == 9) {
            points += id;
        } else {
            // Capacity is checked for one item even when count adds several copies, and also when
            // count is negative.
            if (world.renderer.checkCapacity(id, kind, 1, true)) {
                int j1 = world.canvas.accessTextSlot(world.canvas.itemData, id, 1, 0, null, false);
                // A negative count removes the item at index -count-1 (-1 removes index 0) and adds
                // nothing.
                if (count < 0) {
                    items.removeElementAt(-count - 1);
                } else {
                    // Slot layout: [0] id, [1] itemData column 1, [2] set to 1, [3] itemData
                    // column 2. Then each of the first k1 odd positions from 5 is set to 1.
                    byte[] slot = new byte[14];
                    slot[0] = (byte) id;
                    slot[1] = (byte) j1;
                    slot[2] = 1;
                    slot[3] = (byte) engine.accessTextSlot(engine.itemData, id, 2, 0, null, false);
                    int k1 = engine.accessTextSlot(engine.itemData, id, 10, 0, null, false);
                    // k1 comes from itemData column 10. Positions 5, 7, ..., 13 fit in 14 bytes,
                    // so k1 above 5 indexes past the array.
                    if (k1 > 0) {
                        for (int i4 = 0; i4 < k1; i4++) {
                            slot[5 + i4 * 2] = 1;
                        }
                    }
                    // The same array object is added count times, so the copies share state. A
                    // count of 0 adds nothing but still returns true.
                    for (int i4 = 0; i4 < count; i4++)
                        items.addElement(slot);
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the player holds enough of something. Type 1 counts id through
     * world.countOf with both flags true. Types 2 and above, and negative types, count with both
     * flags false.
     */
    boolean checkRequirement(int type, int id, int count) {
        if (type == 0) {
            // Type 0 compares against points in hundreds: count = 3 requires 300.
            if (world.inventory.points >= count * 100) {
                return true;
            }
        } else if (type == 1) {
            if (world.countOf(id, true, true) >= count) {
                return true;
            }
        } else if (type == 2) {
            if (world.countOf(id, false, false) >= count) {
                return true;
            }
        } else {
            if (world.countOf(id, false, false) >= count) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read by checkRequirement type 0 through world.inventory, and raised by useItem kind 9.
     */
    protected int points = 0;
    protected byte prevState = -1;

    /**
     * The guards are tried in order and the first match ends the tick. During a transition, world
     * state 2, a pause or a flash, nothing happens. While a dialog is open, only the redraw bit 1
     * of dirtyFlags is set.
     */
    void onTick(int key, boolean stopWhenIdle) {
        if (engine.transition >= 0) {
        } else if (world.state == 2) {
        } else if (world.paused) {
        } else if (engine.flashTimer > 0) {
        } else if (DialogMenu.textLines != null) {//show dialog
            world.dirtyFlags |= 1;
        } else if (key == 0) {
            world.dirtyFlags |= 1;
            // When idle, the unit drops to mode 0 only if the caller asks for it, its mode
            // attrs[10] is not already 0, and no waypoints are queued.
            if (stopWhenIdle && attrs[10] != 0 && waypoints.size() == 0) {
                setAnimation(attrs[9], attrs[11], 0);
            }
        } else {//user triggered tick event
            // Stays -1 when no move is accepted, for example on a non-movement key or when
            // selectTarget rejects the current mode.
            int direction = -1;
            switch (key) {
                // Each direction accepts two key codes, a number key and a negative code. The
                // resulting direction values are 0 to 3.
                case GameCanvas.KEY_NUM2:
                case -1: {
                    if (selectTarget(attrs[10])) {
                        direction = 2;
                    }
                    break;
                }
                case GameCanvas.KEY_NUM4:
                case -3: {
                    if (selectTarget(attrs[10])) {
                        direction = 3;
                    }
                    break;
                }
                case GameCanvas.KEY_NUM8:
                case -2: {
                    if (selectTarget(attrs[10])) {
                        direction = 0;
                    }
                    break;
                }
                case GameCanvas.KEY_NUM6:
                case -4: {
                    if (selectTarget(attrs[10])) {
                        direction = 1;
                    }
                    break;
                }
                case GameCanvas.KEY_NUM5:
                case -5: {
                    // Runs the command set at currentIndex only while the panel is shown. Input is
                    // reset either way, so the key does not repeat on the next tick.
                    if (world.showPanel) {
                        world.renderer.executeCommands(world.commandSets[world.currentIndex], 5, world.lookupValue(world.cursorIndex, world.currentIndex, 0, false),
                                world.lookupValue(world.cursorIndex, world.currentIndex, 0, false), world.commandStrings[world.currentIndex], world.frontUnit);
                    }
                    engine.resetInput();
                    break;
                }
                case 35: {
                    // On the first use, with flagTable[2] still 0 and cheat mode on, the fast mode
                    // is entered only if tryUnlock(9) succeeds. This path does not store
                    // savedValue, so a later toggle back restores whatever savedValue already
                    // holds, 0 at first.
                    if (engine.flagTable[2] == 0 && GameContext.cheatMode) {
                        if (world.tryUnlock(9)) {
                            GameContext.gameSpeed = 1;
                            engine.popupTimer = 30;
                            world.inventory.attrs[60] = 1;
                            world.inventory.attrs[22] = 12;
                        }
                    } else {
                        // Without cheat mode, key 35 only clears input and leaves the speed and
                        // the inventory animation unchanged.
                        if (!GameContext.cheatMode) {
                            engine.resetInput();
                            break;
                        }
                        GameContext.gameSpeed = (byte) (GameContext.gameSpeed == 1 ? 0 : 1);
                        engine.popupTimer = 30;
                        // Entering speed 1 saves the inventory's attrs[60] and forces attrs[60] to
                        // 1 and attrs[22] to 12. Leaving it restores attrs[60] and sets attrs[22]
                        // to 6.
                        if (GameContext.gameSpeed == 1) {
                            savedValue = world.inventory.attrs[60];
                            world.inventory.attrs[60] = 1;
                            world.inventory.attrs[22] = 12;
                        } else {
                            world.inventory.attrs[60] = savedValue;
                            world.inventory.attrs[22] = 6;
                        }
                    }
                    // Reapplies the inventory's current animation so that the changed attrs[22]
                    // and attrs[60] take effect. It runs on every branch that did not break early.
                    world.inventory.setAnimation(world.inventory.attrs[9], world.inventory.attrs[11], world.inventory.attrs[10]);
                    engine.resetInput();
                    break;
                }
                // Last case, so there is no break. Unlike the other keys it does not reset input.
                case GameCanvas.KEY_NUM1: {
                    if (!engine.statusMessage.equals("")) {
                        DialogMenu.getInstance(world).title=world.texts[103];
                        DialogMenu.getInstance(world).show(engine.statusMessage, null, 2);
                    }
                }
            }
            // The first press in a new direction only turns the unit and keeps its mode. A second
            // press in the same direction switches the mode to 1. Once already in mode 1, a press
            // changes nothing. hasNext is cleared whenever a direction is accepted.
            if (direction >= 0) {
                hasNext = false;
                if (attrs[9] != direction) {
                    setAnimation(direction, direction, attrs[10]);
                } else if (attrs[10] != 1) {
                    setAnimation(direction, direction, 1);
                    world.dirtyFlags |= 1;
                } else {
                }
            }
        }
    }

    /**
     * Movement keys are accepted only in modes 0 and 1; any other attrs[10] value blocks them.
     */
    boolean selectTarget(byte mode) {
        if (mode == 0 || mode == 1) {
            return true;
        }
        return false;
    }

    /**
     * Levelling also recomputes the stats, with the multipliers of the current group attrs[60].
     */
    void initOrLevelUp(int level, int id, int n, boolean up) {
        super.initOrLevelUp(level, id, n, up);
        // Runs after the superclass call so that the stats reflect the level and state it has just
        // set.
        computeStats(attrs[60]);
    }

    /**
     * For each of the four stats, the base comes from statData row attrs[13], columns 5 to 8, into
     * stats[7..10]. It gains 2 per level above 1 and is then scaled by multData[group] columns 1
     * to 4, divided by 10 with truncation. Example: base 10 at level 4 gives 16, and a multiplier
     * of 15 gives 16*15/10 = 24.
     */
    void computeStats(byte group) {
        for (int i1 = 0; i1 < 4; i1++) {
            stats[7 + i1] = (short) world.canvas.accessTextSlot(world.canvas.statData, attrs[13], 5 + i1, 0, null, false);
            stats[18 + i1] = stats[7 + i1];
        }
        // At level 1 or below the loop does not run, so the scaled stat starts from the bare base.
        for (int i1 = 0; i1 < attrs[5] - 1; i1++) {
            for (int i2 = 0; i2 < 4; i2++) {
                stats[18 + i2] += 2;
            }
        }
        for (int i1 = 0; i1 < 4; i1++) {
            stats[18 + i1] = (short) (stats[18 + i1] * world.canvas.accessTextSlot(world.canvas.multData, group, i1 + 1, 0, null, false) / 10);
        }
    }

    /**
     * Fills columns 3 to 8 of each skills row from entryData columns 3, 4, 1, 2, 5 and 7, keyed by
     * the row's id in [0]. It stops at the first row whose [1] is 0, so rows after a gap are not
     * loaded.
     */
    void loadEntries() {
        for (int i1 = 0; i1 < skills.length; i1++) {
            if (skills[i1][1] == 0) {
                break;
            } else {
                skills[i1][3] = (byte) world.canvas.accessTextSlot(world.canvas.entryData, skills[i1][0], 3, 0, null, false);
                skills[i1][4] = (byte) world.canvas.accessTextSlot(world.canvas.entryData, skills[i1][0], 4, 0, null, false);
                skills[i1][5] = (byte) world.canvas.accessTextSlot(world.canvas.entryData, skills[i1][0], 1, 0, null, false);
                skills[i1][6] = (byte) world.canvas.accessTextSlot(world.canvas.entryData, skills[i1][0], 2, 0, null, false);
                skills[i1][7] = (byte) world.canvas.accessTextSlot(world.canvas.entryData, skills[i1][0], 5, 0, null, false);
                skills[i1][8] = (byte) world.canvas.accessTextSlot(world.canvas.entryData, skills[i1][0], 7, 0, null, false);
                if (skills[i1][8] >= 90) {
                    world.needsRefresh = true;
                }
                String[] s = {""};
                world.canvas.accessTextSlot(world.canvas.entryData, skills[i1][0], 6, 0, s, false);
                // Example: "2/1%3%5/4%6%8" sets [9]=2, [10..12]=1,3,5 and [13..15]=4,6,8. A
                // non-numeric part throws NumberFormatException, and a segment with fewer than
                // three parts throws ArrayIndexOutOfBoundsException.
                if (!s[0].equals("")) {
                    //format: first/a%b%c/a%b%c...
                    String[] s2 = GameCanvas.splitString(s[0], '/');
                    skills[i1][9] = (byte) Integer.parseInt(s2[0]);
                    for (int i2 = 1, j1 = 0; i2 < s2.length; i2++, j1++) {
                        String[] s3 = GameCanvas.splitString(s2[i2], '%');
                        skills[i1][10 + j1 * 3] = (byte) Integer.parseInt(s3[0]);
                        skills[i1][10 + j1 * 3 + 1] = (byte) Integer.parseInt(s3[1]);
                        skills[i1][10 + j1 * 3 + 2] = (byte) Integer.parseInt(s3[2]);
                    }
                }
            }
        }
    }

    /**
     * With merge set, copies [1] and [2] of each skills row whose [1] is nonzero back into the
     * first skillTable row with the same id. Without merge, rebuilds skills: first the new group's
     * entries, then entries carried over from the current group attrs[60], then entries of groups
     * marked 2 in the row attrs[20]-1, and finally a fixed entry.
     */
    void sortEntries(boolean merge, byte group) {
        if (merge) {
            for (int i1 = 0; i1 < skills.length; i1++) {
                for (int i2 = 0; i2 < skillTable.length; i2++) {
                    if (skills[i1][0] == skillTable[i2][0]) {
                        if (skills[i1][1] != 0) {
                            skillTable[i2][1] = skills[i1][1];
                            skillTable[i2][2] = skills[i1][2];
                            break;
                        }
                    }
                }
            }

        } else {
            // b3 is the next free skills row, and every appended entry including the last fixed
            // one must fit in skills.length.
            int i1 = 0, j1 = 0;
            byte b3 = 0;
            for (int i2 = 0; i2 < skills.length; i2++) {
                for (int j2 = 0; j2 < skills[i2].length; j2++) {
                    skills[i2][j2] = 0;
                }
            }
            //map group index to its range of entry ids
            switch (group) {
                case 0:
                    i1 = 2;
                    j1 = 3;
                    break;
                case 1:
                    i1 = 20;
                    j1 = 21;
                    break;
                case 2:
                    i1 = 7;
                    j1 = 9;
                    break;
                case 3:
                    i1 = 4;
                    j1 = 6;
                    break;
                case 4:
                    i1 = 10;
                    j1 = 12;
                    break;
                case 5:
                    i1 = 13;
                    j1 = 15;
                    break;
                case 6:
                    i1 = 16;
                    j1 = 18;
                    break;
                case 7:
                    i1 = 19;
                    j1 = 19;
                    break;
            }
            // Each group case must leave i1 <= j1. A group outside 0..7 leaves both at 0, so the
            // range becomes -2..-2 and indexing skillTable throws.
            i1 -= 2;
            j1 -= 2;
            for (int i2 = i1; i2 <= j1; i2++) {
                if (skillTable[i2][1] > 0) {
                    skills[b3][0] = skillTable[i2][0];
                    skills[b3][1] = skillTable[i2][1];
                    skills[b3][2] = skillTable[i2][2];
                    b3++;
                }
            }
            int k1 = 8;
            int[] ai = new int[k1];
            for (int i2 = 0; i2 < ai.length; i2++) {
                ai[i2] = 0;
            }
            // Excludes the current and new groups, which are handled separately, so that no range
            // is added twice.
            for (int i2 = 0; i2 < ai.length; i2++) {//inspect each group once
                if (world.inventory.skillTable[attrs[20] - 1][i2] == 2 && i2 != attrs[60] && i2 != group) {
                    ai[i2] = 3;
                }
            }
            // When leaving a group that is not marked 2, only its entries whose value is 5 are
            // kept. When the group is unchanged, nothing extra is added here.
            if (group != attrs[60]) {
                if (world.inventory.skillTable[attrs[20] - 1][attrs[60]] == 2) {
                    ai[attrs[60]] = 3;
                } else {
                    switch (attrs[60]) {
                        case 0:
                            i1 = 2;
                            j1 = 3;
                            break;
                        case 1:
                            i1 = 20;
                            j1 = 21;
                            break;
                        case 2:
                            i1 = 7;
                            j1 = 9;
                            break;
                        case 3:
                            i1 = 4;
                            j1 = 6;
                            break;
                        case 4:
                            i1 = 10;
                            j1 = 12;
                            break;
                        case 5:
                            i1 = 13;
                            j1 = 15;
                            break;
                        case 6:
                            i1 = 16;
                            j1 = 18;
                            break;
                        case 7:
                            i1 = 19;
                            j1 = 19;
                            break;
                    }
                    i1 -= 2;
                    j1 -= 2;
                    for (int i2 = i1; i2 <= j1; i2++) {
                        if (skillTable[i2][1] == 5) {
                            skills[b3][0] = skillTable[i2][0];
                            skills[b3][1] = skillTable[i2][1];
                            skills[b3][2] = skillTable[i2][2];
                            b3++;
                        }
                    }
                }
            }
            // Must come after the block above, which still needs the old group in attrs[60].
            attrs[60] = group;//attrs[60] changes to group
            for (int i2 = 0; i2 < ai.length; i2++) {
                if (ai[i2] == 3) {
                    switch (i2) {
                        case 0:
                            i1 = 2;
                            j1 = 3;
                            break;
                        case 1:
                            i1 = 20;
                            j1 = 21;
                            break;
                        case 2:
                            i1 = 7;
                            j1 = 9;
                            break;
                        case 3:
                            i1 = 4;
                            j1 = 6;
                            break;
                        case 4:
                            i1 = 10;
                            j1 = 12;
                            break;
                        case 5:
                            i1 = 13;
                            j1 = 15;
                            break;
                        case 6:
                            i1 = 16;
                            j1 = 18;
                            break;
                        case 7:
                            i1 = 19;
                            j1 = 19;
                            break;
                    }
                    i1 -= 2;
                    j1 -= 2;
                    for (int i3 = i1; i3 <= j1; i3++) {
                        if (skillTable[i3][1] > 0) {
                            skills[b3][0] = skillTable[i3][0];
                            skills[b3][1] = skillTable[i3][1];
                            skills[b3][2] = skillTable[i3][2];
                            b3++;
                        }
                    }
                }
            }
            // Always appended last: id 1 with values 5 and 5.
            skills[b3][0] = 1;
            skills[b3][1] = 5;
            skills[b3][2] = 5;
            b3++;
        }
    }

    /**
     * Layout 0 builds an all-zero 3x8 table. Layout 1 builds 20 rows with ids 2 to 21, enables id
     * 3 with value 5, and enables the first id of every group except group 1 with value 1. Any
     * other layout leaves skillTable unchanged.
     */
    void initTable(byte layout) {
        switch (layout) {
            case 0:
                skillTable = new byte[3][8];
                for (int i1 = 0; i1 < skillTable.length; i1++) {
                    for (int i2 = 0; i2 < skillTable[i1].length; i2++) {
                        skillTable[i1][i2] = 0;
                    }
                }
                break;
            case 1:
                skillTable = new byte[20][3];
                for (int i1 = 0; i1 < skillTable.length; i1++) {
                    skillTable[i1][0] = (byte) (i1 + 2);
                    skillTable[i1][1] = 0;
                    skillTable[i1][2] = 0;
                }
                skillTable[1][1] = 5;
                skillTable[0][1] = 1;

                skillTable[2][1] = 1;
                skillTable[5][1] = 1;
                skillTable[8][1] = 1;
                skillTable[11][1] = 1;
                skillTable[14][1] = 1;
                skillTable[17][1] = 1;
                break;
        }
    }
}

/**
 * Interprets packed integer script commands that move the hero and units, show dialog, change
 * maps, edit inventory and scene state, and run purchases. executeCommands decodes each command's
 * trigger, slot filter and opcode and passes it to helpers such as runTextCommand,
 * runSpecialCommand, runObjectCommand, executeSubCommand, applyDataOp and runAction; yes/no
 * branches run through recursive executeCommands calls with triggers 9 and 10 on the same array.
 * Blocking steps set state.inCommand, and sometimes state.blocked, then loop advanceTurn until a
 * condition on shared state changes. Each advanceTurn shifts units, refreshes, repaints and sleeps
 * 70 ms. enterMap and redraw tie map loading to the map's own command set, while updateActor,
 * checkStuck, stepActor and queueActorMove drive per-unit wandering and waypoint steps.
 */
public class Renderer {
    /**
     * Read once from gameContext.engine in the constructor. It supplies input reset, repainting,
     * sleeping and the animation, flag and string tables used throughout.
     */
    protected GameCanvas engine;
    protected GameContext state;
    /**
     * Written by opcode 3 together with curMapSlot, and only when the command's map field is above
     * zero, so a zero map keeps the previous pair.
     */
    int curMapId = 0;
    int curMapSlot = 0;
    /**
     * Result of the last opcode 6 capacity check. The shop loop in executeSubCommand kind 5 reads
     * it after each recursive branch run and stops buying once it is false.
     */
    boolean stepOk = false;
    /**
     * Shop cursor for executeSubCommand kind 5. Values 2 to 6 run branch 9 of the current array
     * with the cursor as both slots. From 7 upward, the next menu command set runs with cursor
     * minus 5.
     */
    int cursorSlot = 0;
    int counter = 0;
    /**
     * Holds the hero's attrs[60] while handleStateCommand mode 2 has choiceState at 1, so the
     * value can be put back when the choice ends.
     */
    private byte savedFlag = 0;

    /**
     * The engine reference is copied here once, so a later change to gameContext.engine is not
     * seen by this renderer.
     */
    public Renderer(GameContext gameContext) {
        this.state = gameContext;
        this.engine = gameContext.engine;
    }

    // Each command packs its trigger (bits 28-31), a slot filter (bits 24-26) and an opcode (bits 20-23).
    boolean executeCommands(int[] commands, int trigger, int primarySlot, int secondarySlot, String[] texts, Unit actionActor) {
        // Commands are matched against trigger in array order and every match runs. Triggers 9 and
        // 10 are run by recursive calls as the yes/no branches of prompts and checks in the same
        // array. Example: 0x42114A1D is trigger 4, slot filter 2 on the primary slot, opcode 1,
        // map 5, tile (10,7), direction 1.
        if (commands == null) {
            return false;
        }
        // A primary slot of 7 and a blocked context both end the call with false before any
        // command is looked at. Because runAction and moveToTarget set blocked while they loop
        // turns, script commands are refused during those waits.
        if (primarySlot == 7) {
            return false;
        }
        if (this.state.blocked) {
            return false;
        }
        // Only the trigger 4 stop-the-hero path below sets this to true. Every other match leaves
        // it false unless an opcode returns early with its own result.
        boolean handled = false;
        for (int index = 0; index < commands.length; index++) {
            // The shift by 28 keeps the sign bit, but the mask to 15 removes it, so commands with
            // bit 31 set still give triggers 8 to 15.
            if (((commands[index] >> 28) & 15) == trigger) {
                int slotFilter = (commands[index] >> 24) & 7;
                // Bit 27 chooses which slot the three-bit filter is tested against: 0 uses
                // primarySlot, 1 uses secondarySlot, and a filter of 0 matches any slot. Example:
                // 0x5A300000 is trigger 5, bits 24-27 are 0xA, so bit 27 is 1 and filter 2 must
                // equal secondarySlot; its opcode is 3.
                if (slotFilter == 0 || (((commands[index] >> 27) & 1) == 0 ? slotFilter == primarySlot : slotFilter == secondarySlot)) {
                    // Each matching command clears the engine's pending action code and menu state
                    // before it runs.
                    this.engine.actionCode = 0;
                    this.engine.menuState = 0;
                    // Outside a blocking command, every matched command drops the hero's waypoint
                    // queue and clears hasQueued. Inside one, queued moves are kept so runAction
                    // can play them out.
                    if (this.state != null && this.state.inventory != null && !this.state.inCommand) {
                        this.state.inventory.waypoints.removeAllElements();
                        this.state.hasQueued = false;
                    }
                    int opcode = (commands[index] >> 20) & 15;
                    int subOp = 0;
                    // Only opcode 10 reads bits 16-19 as a sub-kind. It is decoded here so the
                    // trigger 4 test can single out sub-kind 1.
                    if (opcode == 10) {
                        subOp = (commands[index] >> 16) & 15;
                    }
                    // For trigger 4, opcodes 0, 1, 4, 5, 11, 12, 13 and 15, plus opcode 10 with
                    // sub-kind 1, stop the hero. If it has no waypoints, its animation is reset
                    // from attrs[9] and attrs[11] with frame 0. Input is then reset and the call
                    // reports handled.
                    if (trigger == 4 && opcode != 14 && opcode != 3 && opcode != 8 && opcode != 2 && opcode != 7 && opcode != 6 && opcode != 9 && opcode != 10 || trigger == 4 && opcode == 10 && subOp == 1) {
                        if (this.state.inventory.waypoints.size() == 0) {
                            this.state.inventory.setAnimation(this.state.inventory.attrs[9], this.state.inventory.attrs[11], 0);
                        }
                        this.engine.resetInput();
                        handled = true;
                    }
                    switch (opcode) {
                        case 0:
                            runTextCommand(actionActor, commands[index], texts);
                            break;
                        case 1: {
                            // Opcode 1 layout: map in bits 14-19, tile x in bits 8-13, tile y in
                            // bits 2-7, direction in bits 0-1.
                            int targetMap = (commands[index] >> 14) & 63;
                            int targetX = (commands[index] >> 8) & 63;
                            int targetY = (commands[index] >> 2) & 63;
                            int targetDir = commands[index] & 3;
                            // When leaving any map other than 0, the (map, slot) pairs queued by
                            // handleStateCommand mode 0 are replayed through spawnUnit with count
                            // 1. The queue is then emptied so it is not replayed again.
                            if (this.state.mapId != 0) {
                                for (int move = 0; move < this.engine.pendingMoves.size(); move++) {
                                    this.state.spawnUnit(((byte[]) this.engine.pendingMoves.elementAt(move))[0], ((byte[]) this.engine.pendingMoves.elementAt(move))[1], 1, true);
                                }
                                this.engine.pendingMoves.removeAllElements();
                            }
                            enterMap(targetMap, targetX, targetY, targetDir);
                            // A map change ends the whole call at once, so later commands in this
                            // array do not run on the new map.
                            return true;
                        }
                        case 2:
                            moveToTarget(opcode, commands[index]);
                            break;
                        case 3: {
                            // Opcode 3 layout: map in bits 12-19, slot in bits 4-11, count in bits
                            // 0-3. The unit is spawned even when the map field is 0.
                            int unitMap = (commands[index] >> 12) & 255;
                            int unitSlot = (commands[index] >> 4) & 255;
                            int unitCount = commands[index] & 15;
                            if (unitMap > 0) {
                                this.curMapId = unitMap;
                                this.curMapSlot = unitSlot;
                            }
                            this.state.spawnUnit(unitMap, unitSlot, unitCount, true);
                            break;
                        }
                        case 4:
                            runSpecialCommand(commands[index], actionActor, texts);
                            break;
                        case 5:
                            runObjectCommand(trigger, commands[index], actionActor);
                            break;
                        case 6: {
                            int itemId = (commands[index] >> 12) & 255;
                            // The amount field carries a bias of 100. Field 100 means 0, 101 means
                            // +1 and 99 means -1, giving a range of -100 to 155.
                            int amount = ((commands[index] >> 4) & 255) - 100;
                            int itemType = commands[index] & 15;
                            // Item types 8 and 9 replace the id with a value built from the
                            // amount. Type 8 always uses amount*10. Type 9 keeps plus or minus 1
                            // as the id and multiplies any other amount by 10. Example: field 103
                            // with type 9 gives amount 3 and id 30, while field 99 gives id -1.
                            if (itemType == 8 || itemType == 9) {
                                if (itemType == 9) {
                                    if (amount != 1 && amount != -1) {
                                        itemId = amount * 10;
                                    } else {
                                        itemId = amount;
                                    }
                                } else {
                                    itemId = amount * 10;
                                }
                            }
                            // checkCapacity with apply true updates the slot counter before
                            // useItem runs. When it refuses, stepOk is cleared and the whole call
                            // returns false, so the commands after this one are skipped.
                            if (checkCapacity(itemId, itemType, amount, true)) {
                                this.stepOk = true;
                                this.state.inventory.useItem(itemId, itemType, amount);
                                break;
                            }
                            this.stepOk = false;
                            return false;
                        }
                        case 7: {
                            // Opcode 7 layout: kind in bits 14-15, unit in bits 9-13, param in
                            // bits 7-8, value in bits 0-6. Kinds 2 and 3 share setDirection, which
                            // receives the kind to tell them apart.
                            int kind = (commands[index] >> 14) & 3;
                            int unitId = (commands[index] >> 9) & 31;
                            int param = (commands[index] >> 7) & 3;
                            int value = commands[index] & 127;
                            switch (kind) {
                                case 0:
                                    this.state.setFrame(unitId, param, value);
                                    break;
                                case 1:
                                    this.state.setLayer(unitId, value);
                                    break;
                                case 2:
                                case 3:
                                    this.state.setDirection(kind, unitId, param, value);
                                    break;
                            }
                            break;
                        }
                        case 8: {
                            // The row returned by changeState(2, 0, false) is the current one.
                            // Only that row makes unit states reset below.
                            int currentSlot = this.state.changeState(2, 0, false);
                            // Opcode 8 layout: row in bits 14-19, value in bits 9-13, column in
                            // bits 0-8, so the column can reach 511.
                            int row = (commands[index] >> 14) & 63;
                            int value = (commands[index] >> 9) & 31;
                            int column = commands[index] & 511;
                            // Value 8 writes no cell. The row field is reused as an index into
                            // texts for the status message.
                            if (value == 8) {
                                this.engine.statusMessage = texts[row];
                                break;
                            }
                            if (this.state.cellData[row] != null) {
                                // A value of 0 leaves the cell as it is, but units on the column
                                // are still reset below.
                                if (value > 0) {
                                    this.state.cellData[row][column] = (byte) value;
                                }
                                // On the current row, every unit whose attrs[8] equals the column
                                // gets attrs[7] = -1. updateActor returns early for any unit with
                                // attrs[7] below zero.
                                if (row == currentSlot) {
                                    for (int unitIndex = 0; unitIndex < this.state.units.size(); unitIndex++) {
                                        Unit unit = (Unit) this.state.units.elementAt(unitIndex);
                                        if (unit.attrs[8] == column) {
                                            unit.attrs[7] = -1;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 9: {
                            int action = (commands[index] >> 17) & 7;
                            // Opcode 9 layout: action in bits 17-19, unit id in bits 12-16, first
                            // argument in bits 6-11, second in bits 0-5.
                            runAction((commands[index] >> 12) & 31, action, (byte) ((commands[index] >> 6) & 63), (byte) (commands[index] & 63));
                            break;
                        }
                        case 10:
                            // A false result from executeSubCommand ends this call with false, and
                            // the remaining commands are skipped.
                            if (!executeSubCommand(commands[index], commands, primarySlot, secondarySlot, texts, actionActor, trigger)) {
                                return false;
                            }
                            break;
                        case 11: {
                            // Opcode 11 layout: text in bits 15-19, requirement type in bits
                            // 12-14, id in bits 5-11, count in bits 0-4. A count of 0 skips the
                            // requirement. The prompt is shown only when the requirement holds. A
                            // failed requirement or a declined prompt runs the trigger 10 commands
                            // instead of trigger 9.
                            int textIndex = (commands[index] >> 15) & 31;
                            int reqType = (commands[index] >> 12) & 7;
                            int reqId = (commands[index] >> 5) & 127;
                            int reqCount = commands[index] & 31;
                            if ((reqCount <= 0 || this.state.inventory.checkRequirement(reqType, reqId, reqCount)) && DialogMenu.getInstance(this.state).prompt(texts[textIndex], 0)) {
                                executeCommands(commands, 9, primarySlot, secondarySlot, texts, actionActor);
                                break;
                            } else {
                                executeCommands(commands, 10, primarySlot, secondarySlot, texts, actionActor);
                                break;
                            }
                        }
                        case 12: {
                            // Opcode 12 layout: action in bits 16-19, unit id in bits 10-15, argA
                            // in bits 5-9, argB in bits 0-4.
                            int action = (commands[index] >> 16) & 15;
                            int unitId = (commands[index] >> 10) & 63;
                            int argA = (commands[index] >> 5) & 31;
                            int argB = commands[index] & 31;
                            switch (action) {
                                case 0: {
                                    // Action 0 takes the first unit with frames whose attrs[13]
                                    // equals the id and sets its stats[2] to argA*17. Example:
                                    // argA 15 gives 255 and argA 31 gives 527.
                                    Unit target = null;
                                    for (int unitIndex = 0; unitIndex < this.state.units.size(); unitIndex++) {
                                        if (((Unit) this.state.units.elementAt(unitIndex)).frames != null && ((Unit) this.state.units.elementAt(unitIndex)).attrs[13] == unitId) {
                                            target = (Unit) this.state.units.elementAt(unitIndex);
                                            break;
                                        }
                                    }
                                    target.stats[2] = (short) (argA * 17);
                                    break;
                                }
                                // Actions 2 and 4 are passed to runAction. Any other action value
                                // does nothing.
                                case 2:
                                case 4:
                                    runAction(unitId, action, (byte) argA, (byte) argB);
                                    break;
                            }
                            break;
                        }
                        case 13: {
                            // Opcode 13 layout: operation in bits 18-19, unit id in bits 12-17,
                            // first in bits 6-11, second in bits 0-5.
                            int operation = (commands[index] >> 18) & 3;
                            applyDataOp((commands[index] >> 12) & 63, operation, (byte) ((commands[index] >> 6) & 63), (byte) (commands[index] & 63));
                            break;
                        }
                        case 14:
                            // handleStateCommand returns true only after it has called enterMap.
                            // The call then ends so no further command runs against the new map.
                            if (handleStateCommand(commands[index])) {
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Layout: kind in bits 16-19, target in bits 11-15, value in bits 3-10, mode in bits 0-2.
     * Conditional kinds run this same array again, using trigger 9 when the test passes and
     * trigger 10 when it fails. Every path through this method returns true.
     */
    private boolean executeSubCommand(int command, int[] commands, int primarySlot, int secondarySlot, String[] texts, Unit actor, int trigger) {
        int kind = (command >> 16) & 15;
        int target = (command >> 11) & 31;
        int value = (command >> 3) & 255;
        int mode = command & 7;
        switch (kind) {
            case 0: {
                // Target 0 or 1 selects the hero (state.inventory). A higher target selects the
                // first unit with frames whose attrs[13] equals it. The effect timer is set to the
                // length of animation frame 'value' for the item in the current colour slot.
                Unit unit = null;
                if (target > 1) {
                    for (int unitIndex = 0; unitIndex < this.state.units.size(); unitIndex++) {
                        if (((Unit) this.state.units.elementAt(unitIndex)).frames != null && ((Unit) this.state.units.elementAt(unitIndex)).attrs[13] == target) {
                            unit = (Unit) this.state.units.elementAt(unitIndex);
                            break;
                        }
                    }
                } else {
                    unit = this.state.inventory;
                }
                unit.effectIdx = (byte) value;
                unit.effectTimer = (byte) this.engine.animations[this.state.itemSlots[1][this.engine.colorIndex]][value].length;
                break;
            }
            case 1:
            case 2: {
                // Kinds 1 and 2 share the tests below. The kind matters only for target 0, where
                // it picks item 23 (kind 1) or item 24 (kind 2) to use up by one.
                boolean passed = false;
                switch (target) {
                    case 0:
                        // Target 0 passes when flagTable[6] is positive. The item is used before
                        // the yes branch runs.
                        if (this.engine.flagTable[6] > 0) {
                            passed = true;
                        } else {
                            executeCommands(commands, 10, primarySlot, secondarySlot, texts, actor);
                        }
                        if (passed) {
                            this.state.inventory.useItem(23 + kind - 1, 6, -1);
                            executeCommands(commands, 9, primarySlot, secondarySlot, texts, actor);
                        }
                        break;
                    case 1:
                        // Targets 1, 3 and 4 test the hero's attrs[60]: equal to 3, equal to 5,
                        // and not equal to 1. Each failure runs the no branch.
                        if (this.state.inventory.attrs[60] == 3) {
                            passed = true;
                        } else {
                            executeCommands(commands, 10, primarySlot, secondarySlot, texts, actor);
                        }
                        if (passed) {
                            executeCommands(commands, 9, primarySlot, secondarySlot, texts, actor);
                        }
                        break;
                    case 3:
                        if (this.state.inventory.attrs[60] == 5) {
                            passed = true;
                        } else {
                            executeCommands(commands, 10, primarySlot, secondarySlot, texts, actor);
                        }
                        if (passed) {
                            executeCommands(commands, 9, primarySlot, secondarySlot, texts, actor);
                        }
                        break;
                    case 4:
                        if (this.state.inventory.attrs[60] != 1) {
                            passed = true;
                        } else {
                            executeCommands(commands, 10, primarySlot, secondarySlot, texts, actor);
                        }
                        if (passed) {
                            executeCommands(commands, 9, primarySlot, secondarySlot, texts, actor);
                        }
                        break;
                    case 5:
                        // Target 5 always runs the yes branch. Target 6 only stops the hero and
                        // resets input.
                        executeCommands(commands, 9, primarySlot, secondarySlot, texts, actor);
                        break;
                    case 6:
                        if (this.state.inventory.waypoints.size() == 0) {
                            this.state.inventory.setAnimation(this.state.inventory.attrs[9], this.state.inventory.attrs[11], 0);
                        }
                        this.engine.resetInput();
                        break;
                    case 7:
                        // Target 7 passes when flagTable[12] is nonzero, or when checkFlag(24)
                        // holds. It never runs the no branch, and it resets input either way.
                        if (this.state.engine.flagTable[12] == 0) {
                            if (this.state.checkFlag(24)) {
                                passed = true;
                            }
                        } else {
                            passed = true;
                        }
                        if (passed) {
                            executeCommands(commands, 9, primarySlot, secondarySlot, texts, actor);
                        }
                        this.engine.resetInput();
                        break;
                    case 8:
                        // Targets 8 and 9 set and clear flagTable[13 + value]. Target 8 also sets
                        // flagTable[21]. With an 8-bit value, the index can reach 268.
                        this.state.engine.flagTable[13 + value] = 1;
                        this.state.engine.flagTable[21] = 1;
                        this.engine.resetInput();
                        break;
                    case 9:
                        this.state.engine.flagTable[13 + value] = 0;
                        this.engine.resetInput();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3:
                // Kind 3 holds inCommand while advanceTurn runs. Target 0 turns the scene on from
                // index 0 and loops until sceneIndex reaches half the screen height. Target 1
                // turns it off and loops until sceneIndex is back at 0. Mode 1 then switches the
                // scene off and zeroes the index at once.
                this.engine.popupTimer = 0;
                this.state.inCommand = true;
                if (target == 0) {
                    this.state.scene.sceneActive = true;
                    this.state.scene.sceneIndex = 0;
                    while (this.state.scene.sceneIndex < GameCanvas.screenHeight / 2) {
                        advanceTurn(true);
                    }
                } else if (target == 1) {
                    this.state.scene.sceneActive = false;
                    while (this.state.scene.sceneIndex > 0) {
                        advanceTurn(true);
                    }
                }
                if (mode == 1) {
                    this.state.scene.sceneActive = false;
                    this.state.scene.sceneIndex = 0;
                }
                this.state.inCommand = false;
                break;
            case 4: {
                // Kind 4 shows only the first line of texts[value] as the message, with a delay of
                // 40.
                this.state.messageDelay = 40;
                String[] split = GameCanvas.splitString(texts[value], '\n');
                this.state.messageText = split[0];
                break;
            }
            case 5: {
                // Under trigger 4 the shop cursor restarts at 2, and gold is set to twice
                // rollBonus(1), cut to a byte.
                if (trigger == 4) {
                    this.cursorSlot = 2;
                    this.state.gold = (byte) (this.state.rollBonus(1) * 2);
                }
                // Once slot 9 is bought, texts[130] is shown and nothing else runs.
                if (this.state.purchased[9] == 1) {
                    DialogMenu.getInstance(this.state).show(this.state.texts[130], null, 1);
                    return true;
                }
                // The cursor starts at the first unbought slot plus 2. If no slot is free,
                // firstFree stays 0. Example: purchased {1,1,0,...} gives firstFree 2 and cursor
                // 4.
                int firstFree = 0;
                for (int slot = 0; slot < this.state.purchased.length; slot++) {
                    if (this.state.purchased[slot] == 0) {
                        firstFree = slot;
                        this.cursorSlot = slot + 2;
                        break;
                    }
                }
                // Each pass buys one slot at (slot+1)*10 gold, so slot 2 costs 30. Too little
                // gold, or a slot that is already bought, shows texts[129] and stops.
                for (int slot = firstFree; slot < 10; slot++) {
                    // Cursor values below 7 run branch 9 of this array with the cursor as both
                    // slot numbers. Higher values run branch 9 of the next menu command set with
                    // cursor minus 5, so cursor 7 becomes slot 2 there.
                    if (this.cursorSlot < 7) {
                        if (this.state.gold < (slot + 1) * 10 || this.state.purchased[slot] != 0) {
                            DialogMenu.getInstance(this.state).show(this.state.texts[129], null, 1);
                            return true;
                        }
                        executeCommands(commands, 9, this.cursorSlot, this.cursorSlot, texts, actor);
                        this.cursorSlot++;
                        // stepOk is false when opcode 6 inside the branch refused an item, and the
                        // purchase run ends.
                        if (!this.stepOk) {
                            return true;
                        }
                    } else {
                        if (this.state.gold < (slot + 1) * 10 || this.state.purchased[slot] != 0) {
                            DialogMenu.getInstance(this.state).show(this.state.texts[129], null, 1);
                            return true;
                        }
                        executeCommands(this.state.commandSets[this.state.menuIndex + 1], 9, this.cursorSlot - 5, this.cursorSlot - 5, this.state.commandStrings[this.state.menuIndex + 1], actor);
                        this.cursorSlot++;
                        if (!this.stepOk) {
                            return true;
                        }
                    }
                    // Once the cursor passes 11, texts[130] is shown and the run ends.
                    if (this.cursorSlot > 11) {
                        DialogMenu.getInstance(this.state).show(this.state.texts[130], null, 1);
                        return true;
                    }
                }
                break;
            }
            case 6:
                // Kind 6 marks purchased[value]. The value must index inside the purchased array.
                this.state.purchased[value] = 1;
                break;
            case 9:
                // Kind 9 stores the value as the shared last direction and resets the hero's
                // animation. Kind 15 sets the shared text speed from the target field.
                GameContext.lastDir = (byte) value;
                this.state.inventory.setAnimation(this.state.inventory.attrs[9], this.state.inventory.attrs[11], 0);
                break;
            case 15:
                GameContext.textSpeed = (byte) target;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Layout: slot in bits 14-19, unit slot in bits 9-13, mode in bits 7-8, cost in bits 0-6. Mode
     * 3 falls through and does nothing.
     */
    private boolean handleStateCommand(int command) {
        int slot = (command >> 14) & 63;
        int unitSlot = (command >> 9) & 31;
        int mode = (command >> 7) & 3;
        int cost = command & 127;
        // Mode 1 always switches to screen mode 2, remembering the previous mode. It records slot
        // and cost, clears introShown and enters map 0 at the shared start tile.
        if (mode == 1) {
            this.state.prevScreenMode = this.state.screenMode;
            this.state.screenMode = 2;
            this.state.slotIndex = (byte) slot;
            GameContext.pendingCost = (byte) cost;
            Settings.introShown = false;
            enterMap(0, GameContext.startX, GameContext.startY, 0);
            return true;
        }
        if (mode == 0) {
            // Mode 0 does the same only while choiceState is 0. It first queues (mapId, unitSlot)
            // for opcode 1 to replay later, and spawns that unit with count 2. It does not clear
            // introShown.
            if (GameContext.choiceState == 0) {
                queueInput(this.state.mapId, unitSlot);
                this.state.spawnUnit(this.state.mapId, unitSlot, 2, true);
                this.state.prevScreenMode = this.state.screenMode;
                this.state.screenMode = 2;
                this.state.slotIndex = (byte) slot;
                GameContext.pendingCost = (byte) cost;
                enterMap(0, GameContext.startX, GameContext.startY, 0);
                return true;
            }
        } else if (mode == 2) {
            // Mode 2 stores the slot as choiceState. A value of 1 saves attrs[60] and forces
            // attrs[60]=1 and attrs[22]=12. Any other value restores attrs[60] and sets
            // attrs[22]=6. If the saved value was itself 1, choiceState is forced back to 1.
            GameContext.choiceState = (byte) slot;
            if (GameContext.choiceState == 1) {
                GameContext.hasMapFlag = true;
                this.savedFlag = this.state.inventory.attrs[60];
                this.state.inventory.attrs[60] = 1;
                this.state.inventory.attrs[22] = 12;
            } else if (this.savedFlag == 1) {
                GameContext.choiceState = 1;
            } else {
                this.state.inventory.attrs[60] = this.savedFlag;
                this.state.inventory.attrs[22] = 6;
            }
            // Reapplies the hero's animation from attrs[9], attrs[11] and attrs[10] so the changed
            // attributes take effect.
            this.state.inventory.setAnimation(this.state.inventory.attrs[9], this.state.inventory.attrs[11], this.state.inventory.attrs[10]);
        }
        return false;
    }

    /**
     * Appends a two-byte (map, slot) record to engine.pendingMoves. The slot is cut to a byte.
     * Opcode 1 reads these records back as map and slot for spawnUnit.
     */
    private void queueInput(byte map, int slot) {
        byte[] bArr = new byte[2];
        bArr[0] = map;
        bArr[1] = (byte) slot;
        this.engine.pendingMoves.addElement(bArr);
    }

    private void runTextCommand(Unit unit, int command, String[] texts) {
        // inCommand stays true while the dialog lines run and is cleared at the end.
        this.engine.popupTimer = 0;
        this.state.inCommand = true;
        // Layout: text index in bits 14-19, style in bits 10-13. When the low four bits are zero,
        // the speaking unit is turned to face the hero.
        int textIndex = (command >> 14) & 63;
        int style = (command >> 10) & 15;
        if ((command & 15) == 0 && unit != null && this.state.screenMode != 2) {
            byte facing = this.state.inventory.attrs[9];
            // The opposite direction is facing plus or minus 2. Example: facing 1 gives 3 and
            // facing 3 gives 1. This is skipped in screen mode 2.
            byte opposite = (byte) (facing >= 2 ? facing - 2 : facing + 2);
            unit.setAnimation(opposite, opposite, unit.attrs[10]);
        }
        // Styles 1 and 2 parse prefixes on each line. Style 3 shows plain lines with dialog style
        // 4. Any other style shows nothing but still resets the dialog.
        String[] split = GameCanvas.splitString(texts[textIndex], '\n');
        switch (style) {
            case 1:
            case 2:
                for (int line = 0; line < split.length; line++) {
                    short[] sArr = null;
                    // Prefix order: an optional '@' with a two-digit frame and a two-digit page,
                    // or a bare '^'; then an optional '$' speaker; then an optional "title:" part.
                    // Example: "@0302$5Bob:Hi" gives frame 3, page 2, speaker 5, title "Bob" and
                    // text "Hi".
                    char marker = split[line].charAt(0);
                    if (marker == '@' || marker == '^') {
                        split[line] = split[line].substring(1);
                        if (marker == '@') {
                            int frame = Integer.parseInt(split[line].substring(0, 2));
                            split[line] = split[line].substring(2);
                            int page = Integer.parseInt(split[line].substring(0, 2));
                            split[line] = split[line].substring(2);
                            // Page 0 skips the portrait and leaves alignLeft as it is. Page p
                            // picks the first colour slot whose animIds bits 4-9 equal
                            // itemPages[p-1] and uses its frame animation. Pages 1 and 4 align
                            // left.
                            if (page > 0) {
                                int found = -1;
                                for (int slot = 0; slot < this.state.itemSlots[1].length; slot++) {
                                    short item = this.state.itemSlots[1][slot];
                                    if (((this.engine.animIds[item] >> 4) & 63) == this.state.itemPages[page - 1]) {
                                        found = slot;
                                        break;
                                    }
                                }
                                if (found >= 0) {
                                    sArr = this.engine.animations[this.state.itemSlots[1][found]][frame];
                                }
                                if (page != 1 && page != 4) {
                                    this.engine.alignLeft = false;
                                } else {
                                    this.engine.alignLeft = true;
                                }
                            }
                        }
                        if (split[line].charAt(0) == '$') {
                            split[line] = split[line].substring(1);
                            // Two digits are tried first. If they don't parse, as with "5B", the
                            // catch reads a single digit and strips only one character.
                            String substring = split[line].substring(0, 2);
                            byte speaker;
                            try {
                                speaker = (byte) Integer.parseInt(substring);
                                split[line] = split[line].substring(2);
                            } catch (Exception e) {
                                speaker = (byte) Integer.parseInt(split[line].substring(0, 1));
                                split[line] = split[line].substring(1);
                            }
                            // The view slides in steps of 8 toward the first unit whose attrs[13]
                            // equals a nonzero speaker. Speaker 1 also slides to the hero's own
                            // position.
                            for (int unitIndex = 0; unitIndex < this.state.units.size(); unitIndex++) {
                                Unit unit2 = (Unit) this.state.units.elementAt(unitIndex);
                                if (speaker != 0 && unit2.attrs[13] == speaker) {
                                    slideTowards(this.state.heroX, this.state.heroY, unit2.stats[0], unit2.stats[1], 8);
                                    break;
                                }
                            }
                            if (speaker == 1) {
                                slideTowards(this.state.heroX, this.state.heroY, this.state.inventory.stats[0], this.state.inventory.stats[1], 8);
                            }
                        }
                        // Text before the first colon becomes the dialog title and is removed from
                        // the line.
                        for (int pos = 0; pos < split[line].length(); pos++) {
                            if (split[line].charAt(pos) == ':') {
                                DialogMenu.getInstance(this.state).title = split[line].substring(0, pos);
                                split[line] = split[line].substring(pos + 1);
                                break;
                            }
                        }
                        DialogMenu.getInstance(this.state).show(split[line], sArr, style);
                    }
                }
                break;
            case 3:
                for (int line = 0; line < split.length; line++) {
                    DialogMenu.getInstance(this.state).show(split[line], null, 4);
                }
                break;
            default:
                break;
        }
        // After all lines, the dialog is reset. Outside map 33, dirty bit 0 is set and the screen
        // is repainted at once.
        DialogMenu.getInstance(this.state).reset();
        if (this.state.mapId != 33) {
            this.state.dirtyFlags |= 1;
            this.engine.repaintNow();
        }
        this.state.inCommand = false;
    }

    private void runObjectCommand(int source, int command, Unit unit) {
        // Without a unit, only sources 12 and 4 go on.
        if (unit == null && source != 12 && source != 4) {
            return;
        }
        // Layout: id in bits 14-19, level in bits 8-13, cost in bits 3-7, action in bits 0-2.
        int id = (command >> 14) & 63;
        int level = (command >> 8) & 63;
        int cost = (command >> 3) & 31;
        int action = command & 7;
        // Actions 0 to 3 give the unit a new attrs[13] id and rebuild it at the given level, with
        // the action used as its direction. For units with more than 15 attrs, attrs[30] stores
        // the level, and level 0 also sets attrs[22]=2.
        if (action < 4) {
            unit.attrs[13] = (byte) id;
            unit.initOrLevelUp(level, 0, 0, false);
            if (unit.attrs.length > 15) {
                unit.attrs[30] = (byte) level;
                if (level == 0) {
                    unit.attrs[22] = 2;
                }
            }
            unit.setAnimation(action, action, 0);
        } else if (action == 4) {
            // Action 4 sets the shared text speed. Action 5 ends the turn and clears pending
            // turns.
            GameContext.textSpeed = (byte) id;
        } else if (action == 5) {
            this.state.endTurnFlag = true;
            this.state.pendingTurns = 0;
        } else if (action == 6) {
            // Action 6 spawns (id, level) with count 2 when flagTable[5] covers the cost.
            // Otherwise it opens state 13 and stores cost, id and level as costSlot, costAmount
            // and costTicks.
            if (this.engine.flagTable[5] >= cost) {
                this.state.spawnUnit(id, level, 2, true);
                return;
            }
            this.state.waitMode = 1;
            this.state.engine.menuChoice = 4;
            this.state.changeState(0, 13, true);
            this.state.choiceB = 3;
            this.state.choiceA = 0;
            this.state.costSlot = cost;
            this.state.costAmount = id;
            this.state.costTicks = level;
        } else if (action == 7 && this.state.canSkill) {
            this.state.skillSlot = unit.attrs[20];
            this.state.skillReady = true;
        }
    }

    private void runSpecialCommand(int command, Unit unit, String[] texts) {
        // Layout: kind in bits 17-19, target in bits 12-16, argA in bits 6-11, argB in bits 0-5.
        int kind = (command >> 17) & 7;
        int target = (command >> 12) & 31;
        int argA = (command >> 6) & 63;
        int argB = command & 63;
        switch (kind) {
            case 0: {
                // Kind 0 parses each line of texts[target] as one integer weight, cut to a byte.
                // It sets attrs[29]=1, the marker that resetActor also sets whenever weights
                // exist.
                String[] split = GameCanvas.splitString(texts[target], '\n');
                unit.weights = new byte[split.length];
                for (int weight = 0; weight < unit.weights.length; weight++) {
                    unit.weights[weight] = (byte) Integer.parseInt(split[weight]);
                }
                unit.attrs[29] = 1;
                break;
            }
            case 1:
                this.engine.popupTimer = 0;
                // Kind 1 opens state 11 with argA as the sub-menu for targets below 4, and state 7
                // otherwise. The menu list is emptied and trimmed before menuChoice is set to 4.
                if (target < 4) {
                    this.state.changeState(0, 11, true);
                    this.state.menuKind = (byte) target;
                    this.state.menuSub = (byte) argA;
                } else {
                    this.state.changeState(0, 7, true);
                    this.state.menuKind = (byte) target;
                }
                this.state.menuList.removeAllElements();
                this.state.menuList.trimToSize();
                this.engine.menuChoice = 4;
                break;
            case 2:
                this.state.scene.sceneSpeed = (byte) argA;
                this.state.scene.sceneDelay = (byte) argB;
                break;
            case 5: {
                // Kind 5 slides the view to the layout position of tile (argA, argB), moving
                // 'target' pixels per turn. A target of 0 gives a zero step, so only a repaint
                // happens.
                short[] sArr = new short[2];
                this.state.layoutAt(argA, argB, sArr);
                this.state.inCommand = true;
                slideTowards(this.state.heroX, this.state.heroY, sArr[0], sArr[1], target);
                this.state.inCommand = false;
                break;
            }
            case 6:
                // Target 2 runs 10*argA turns. Example: argA 3 gives 30 turns, at least 2.1 s of
                // 70 ms sleeps.
                if (target == 2) {
                    this.engine.popupTimer = 0;
                    this.state.inCommand = true;
                    for (int step = 0; step < 10 * argA; step++) {
                        advanceTurn(true);
                    }
                    this.state.inCommand = false;
                    break;
                }
                // Target 0 starts the scene wait from count 0. When argA is nonzero, it turns
                // until sceneCount reaches the limit below.
                if (target == 0) {
                    this.engine.popupTimer = 0;
                    this.state.scene.sceneWait = true;
                    this.state.scene.sceneCount = 0;
                    if (argA != 0) {
                        while (true) {
                            short count = this.state.scene.sceneCount;
                            int limit;
                            if (this.state.screenMode < 2) {
                                // The limit is read again on each pass. Example: screen height 320
                                // gives 53 below screen mode 2 and 40 otherwise.
                                limit = GameCanvas.screenHeight / 6;
                            } else {
                                limit = GameCanvas.screenHeight / 8;
                            }
                            if (count >= limit) {
                                break;
                            }
                            advanceTurn(true);
                        }
                    }
                    break;
                }
                if (target == 3) {
                    this.state.scene.setSpeed((byte) argA, (byte) argB);
                    break;
                }
                if (target == 4) {
                    this.state.scene.setMode(argA);
                    break;
                }
                // Target 1 ends the wait. When argA is nonzero, it turns until sceneCount drops to
                // 0.
                if (target == 1) {
                    this.engine.popupTimer = 0;
                    this.state.scene.sceneWait = false;
                    if (argA != 0) {
                        while (this.state.scene.sceneCount > 0) {
                            advanceTurn(true);
                        }
                    }
                }
                break;
            case 7: {
                // Kind 7 asks a yes/no question with engine string (4, 9). A yes calls
                // showConfirm(true).
                DialogMenu dialog = DialogMenu.getInstance(this.state);
                if (dialog.prompt(this.engine.getString(4, 9), 1)) {
                    this.engine.showConfirm(true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs one blocking turn for scripted waits. It moves the hero one step back along x (nudging
     * instead in screen mode 2 and above), shifts all units, refreshes, and steps the walker. It
     * then repositions the view, and below screen mode 2 also ends a turn. It counts the turn in
     * counters[0], repaints and sleeps 70 ms, so every loop in this class spends at least 70 ms
     * per pass.
     */
    void advanceTurn(boolean followHero) {
        if (this.state.screenMode < 2) {
            this.state.inventory.moveBy(-1, 0);
        } else {
            this.state.nudgeHero((byte) -1, 0);
        }
        this.state.shiftUnits(-1, 0);
        this.state.refreshAll();
        if (this.state.walker.active) {
            this.state.walker.act(-1, 0);
            // The walker stops once it is not ready and its frame index attrs[6] is on the last
            // frame of its current animation attrs[7]. moveDelay is then set to 500.
            if (!this.state.walker.ready && this.state.walker.attrs[6] == this.state.walker.frames[this.state.walker.attrs[7]].length - 1) {
                this.state.walker.active = false;
                this.state.moveDelay = 500;
            }
        }
        // A positive pending highlight becomes current and the pending value becomes -1. A value
        // of zero or below is ignored.
        if (this.state.pendingHighlight > 0) {
            this.state.highlight = this.state.pendingHighlight;
            this.state.pendingHighlight = -1;
        }
        // With followHero the view centres on heroX/heroY. Otherwise the scene is applied to the
        // hero, except while inEvent is set.
        if (followHero) {
            this.state.focusOn(this.state.heroX, this.state.heroY, false, false);
        } else if (!this.state.inEvent) {
            this.state.scene.apply(this.state.inventory);
        }
        if (this.state.screenMode < 2) {
            this.state.pendingActions.removeAllElements();
            this.state.followUnit(this.state.inventory);
            this.state.endTurn();
        }
        this.state.counters[0]++;
        this.engine.repaintNow();
        this.engine.sleepMs(70);
    }

    /**
     * Moves the point (heroX, heroY) from the start to the target by 'step' per axis, running one
     * turn per move and clamping the final move. Example: (0,0) to (20,5) with step 8 visits
     * (8,5), (16,5), (20,5) in three turns.
     */
    void slideTowards(short fromX, short fromY, short toX, short toY, int step) {
        int stepX = 0;
        if (Math.abs(toX - fromX) > 0) {
            stepX = (toX - fromX) / Math.abs(toX - fromX) * step;
        }
        int stepY = 0;
        if (Math.abs(toY - fromY) > 0) {
            stepY = (toY - fromY) / Math.abs(toY - fromY) * step;
        }
        int x = fromX;
        int y = fromY;
        boolean movingX = true;
        boolean movingY = true;
        // An axis with a zero step counts as done, so equal coordinates or a step of 0 run no
        // turns.
        while (movingX && stepX != 0 || movingY && stepY != 0) {
            if (Math.abs(x - toX) >= Math.abs(stepX)) {
                x += stepX;
            } else {
                x = toX;
            }
            if (Math.abs(y - toY) >= Math.abs(stepY)) {
                y += stepY;
            } else {
                y = toY;
            }
            if (stepX > 0) {
                if (x >= toX) {
                    x = toX;
                    movingX = false;
                }
            } else if (x <= toX) {
                x = toX;
                movingX = false;
            }
            if (stepY > 0) {
                if (y >= toY) {
                    y = toY;
                    movingY = false;
                }
            } else if (y <= toY) {
                y = toY;
                movingY = false;
            }
            this.state.heroX = (short) x;
            this.state.heroY = (short) y;
            advanceTurn(true);
        }
        this.engine.repaintNow();
    }

    void enterMap(int map, int startX, int startY, int dir) {
        GameContext.pendingTick = 0;
        // In the game state, progress 1 is painted before the load and the help index is looked
        // up.
        if (GameCanvas.gameMode == GameCanvas.STATE_GAME) {
            this.engine.progress = 1;
            this.engine.repaintNow();
            this.engine.helpIndex = this.state.indexOf(55, 72);
        }
        // lastMapId keeps the map being left. For map 0, the focus is the hero's current position,
        // taken before the load.
        this.state.lastMapId = this.state.mapId;
        if (map == 0) {
            this.state.focusX = this.state.inventory.stats[0];
            this.state.focusY = this.state.inventory.stats[1];
        }
        // Trigger 3 of the current command set runs before loadMap is called, and units are
        // shifted by 3.
        redraw(3, true);
        this.state.shiftUnits(3, 0);
        this.state.dirtyMap = true;
        this.state.pendingActions.removeAllElements();
        this.engine.engine.loadMap(map, startX, startY, dir, false);
        if (GameCanvas.gameMode == GameCanvas.STATE_GAME) {
            this.engine.tick = 0;
        }
        short[] sArr = new short[2];
        // The hero's view point is placed at the start tile's layout position. Map 0 ignores the
        // start tile and uses tile (12,12).
        if (this.state.mapId != 0) {
            this.state.layoutAt(startX, startY, sArr);
        } else {
            this.state.layoutAt(12, 12, sArr);
        }
        this.state.heroX = sArr[0];
        this.state.heroY = sArr[1];
        this.state.focusOn(this.state.heroX, this.state.heroY, false, true);
        if (this.state.mapId != 0) {
            this.state.followUnit(this.state.inventory);
        }
        // Sets all seven low dirty bits so every part is redrawn.
        this.state.dirtyFlags = 127;
    }

    /**
     * With useMapCommands, runs map command set 0 using spawnUnit(-1,0,0,false) as the primary
     * slot and the changeState result as the secondary slot. It does nothing when commandSets is
     * null. Otherwise it runs the engine's global intTable with that slot for both.
     */
    public void redraw(int trigger, boolean useMapCommands) {
        int slot = this.state.changeState(1, 0, false);
        if (useMapCommands) {
            if (this.state.commandSets != null) {
                executeCommands(this.state.commandSets[0], trigger, this.state.spawnUnit(-1, 0, 0, false), slot, this.state.commandStrings[0], null);
            }
        } else {
            executeCommands(this.engine.intTable, trigger, slot, slot, this.engine.strings, null);
        }
    }

    private void moveToTarget(int opcode, int command) {
        // Layout: unit id in bits 14-19, mode in bits 12-13, x in bits 6-11, y in bits 0-5. (0,0)
        // means the hero's tile. (63,63) means the tile under the centre of the screen.
        int unitId = (command >> 14) & 63;
        int mode = (command >> 12) & 3;
        int targetX = (command >> 6) & 63;
        int targetY = command & 63;
        if (targetX == 0 && targetY == 0) {
            targetX = this.state.inventory.attrs[0];
            targetY = this.state.inventory.attrs[1];
        } else if (targetX == 63 && targetY == 63) {
            int centerX = GameCanvas.screenWidth / 2 - this.state.viewOffset[6];
            int centerY = GameCanvas.screenHeight / 2 - this.state.viewOffset[7];
            short[] sArr = new short[2];
            this.state.toScreen(centerX, centerY, sArr, true);
            targetX = sArr[0];
            targetY = sArr[1];
        }
        // attrs[7] is set to -1 first. The wait below loops only if moveUnitTo sets it to
        // something else, and ends when it returns to -1.
        this.state.cursorUnit.attrs[7] = -1;
        this.state.moveUnitTo(targetX, targetY, mode, unitId, 80, null);
        // Modes 0 and 1 block with inCommand and blocked set. Modes 2 and 3 return at once and let
        // the move run on later turns.
        if (mode < 2) {
            this.state.inCommand = true;
            this.state.blocked = true;
            while (this.state.cursorUnit.attrs[7] != -1) {
                advanceTurn(true);
            }
            this.state.blocked = false;
            this.state.inCommand = false;
        }
    }

    /**
     * timer2 counts used slots. Types 8 and 9 always pass. Types 4-7 stack on
     * skillLevels[itemId][2]: adding to an existing stack fails past maxCount, with texts[122]
     * shown except in screen mode 2. A new stack takes one slot. Removing from a stack frees a
     * slot only when it drops to 0 or below. Other types take or free one slot per call.
     */
    boolean checkCapacity(int itemId, int itemType, int amount, boolean apply) {
        if (itemType == 8 || itemType == 9) {
            return true;
        }
        int added = 0;
        // Example: apply true, stack 3, maxCount 5, amount 3 gives 6 > 5, so false. Amount 2
        // passes, and timer2 is left unchanged because the stack already exists.
        if (itemType == 4 || itemType == 5 || itemType == 6 || itemType == 7) {
            if (amount > 0) {
                if (this.state.inventory.skillLevels[itemId][2] > 0) {
                    if (this.state.inventory.skillLevels[itemId][2] + amount > this.state.inventory.maxCount) {
                        if (this.state.screenMode == 2) {
                            return false;
                        }
                        DialogMenu.getInstance(this.state).show(this.state.texts[122], null, 2);
                        return false;
                    }
                } else {
                    added = 1;
                    if (apply) {
                        this.state.inventory.timer2++;
                    }
                }
            } else if (amount < 0 && this.state.inventory.skillLevels[itemId][2] + amount <= 0 && apply) {
                this.state.inventory.timer2--;
            }
        } else if (amount > 0) {
            added = 1;
            if (apply) {
                this.state.inventory.timer2++;
            }
        } else if (apply) {
            this.state.inventory.timer2--;
        }
        // With apply true, the result is true except in the full-stack case. With apply false,
        // nothing is counted; the check fails when timer2 plus the new slot exceeds minDistance,
        // and timer2 is clamped to minDistance. Example: timer2 10 and minDistance 10 with a new
        // slot gives 11 > 10, so false.
        if (!apply) {
            if (this.state.inventory.timer2 + added > this.state.inventory.minDistance) {
                this.state.inventory.timer2 = this.state.inventory.minDistance;
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Clears the pause count in attrs[38], the waypoints and the target tile (-1, -1). It restores
     * attrs[39] from attrs[24] and sets attrs[29] to 1 only when weights exist. The animation goes
     * back to direction attrs[9] mod 4, so 6 becomes 2.
     */
    void resetActor(Unit unit) {
        unit.attrs[38] = 0;
        unit.waypoints.removeAllElements();
        unit.attrs[27] = -1;
        unit.attrs[28] = -1;
        unit.attrs[39] = unit.attrs[24];
        unit.attrs[40] = 0;
        if (unit.weights != null) {
            unit.attrs[29] = 1;
        } else {
            unit.attrs[29] = 0;
        }
        unit.setAnimation(unit.attrs[9] % 4, unit.attrs[9] % 4, 0);
    }

    /**
     * Counts consecutive calls in which the tile (attrs[0], attrs[1]) matches the tile stored by
     * the previous call in attrs[34]/[35]. On the tenth such call the actor is reset and the count
     * starts over. Any movement resets the count to 0.
     */
    void checkStuck(Unit unit) {
        if (unit.attrs[34] == unit.attrs[0] && unit.attrs[35] == unit.attrs[1]) {
            unit.attrs[33] = (byte) (unit.attrs[33] + 1);
        } else {
            unit.attrs[33] = 0;
        }
        if (unit.attrs[33] >= 10) {
            resetActor(unit);
            unit.attrs[40] = 0;
            unit.attrs[33] = 0;
        }
        unit.attrs[34] = unit.attrs[0];
        unit.attrs[35] = unit.attrs[1];
    }

    /**
     * Units with attrs[23] equal to 4 never step. Otherwise the unit faces the tile's layout
     * position through computeDirection. attrs[7] becomes bArr[4]+4, so a value of 2 gives 6.
     */
    void stepActor(Unit unit, byte tileX, byte tileY) {
        if (unit.attrs[23] == 4) {
            return;
        }
        byte[] bArr = new byte[5];
        short[] sArr = new short[2];
        this.state.layoutAt(tileX, tileY, sArr);
        unit.computeDirection(bArr, sArr[0], sArr[1]);
        unit.setAnimation(bArr[0], bArr[4], 1);
        unit.attrs[7] = (byte) (bArr[4] + 4);
    }

    /**
     * Marks the unit and the context as having queued moves. Because the new tile has just been
     * added, the queue is never empty here, so the unit always steps toward the head of the queue.
     * That head is the new tile only if the queue was empty before.
     */
    void queueActorMove(Unit unit, byte tileX, byte tileY) {
        this.state.hasQueued = true;
        unit.flagged = true;
        byte[] bArr = new byte[2];
        bArr[0] = tileX;
        bArr[1] = tileY;
        unit.waypoints.addElement(bArr);
        if (unit.waypoints.size() != 0) {
            stepActor(unit, ((byte[]) unit.waypoints.firstElement())[0], ((byte[]) unit.waypoints.firstElement())[1]);
            return;
        }
        unit.setAnimation(unit.attrs[9], unit.attrs[9], 0);
    }

    /**
     * Units without frames, states 50 and 51, and attrs[7] below zero are skipped. State 0 only
     * resets the animation. During a blocking command, only flag bit 0 has an effect: it clears
     * the target and waypoints.
     */
    public void updateActor(Unit unit, int tick, int flags, int state) {
        if (unit.frames == null || state == 50 || unit.attrs[7] < 0 || state == 51) {
            return;
        }
        byte[] bArr = new byte[5];
        switch (state) {
            case 0:
                unit.setAnimation(unit.attrs[9], unit.attrs[11], 0);
                return;
            default:
                if (this.state.inCommand) {
                    if ((flags & 1) != 0) {
                        unit.attrs[27] = -1;
                        unit.attrs[28] = -1;
                        unit.waypoints.removeAllElements();
                        unit.setAnimation(unit.attrs[9], unit.attrs[11], 0);
                    }
                    return;
                }
                int eventRange = 50;
                // attrs[38] is a pause count that drops by one per call. A rollRandom(10) result
                // of 6 or more resets the animation. Otherwise, when attrs[20] is at least 50,
                // handleActorEvent is called with (50, 0).
                if (unit.attrs[38] > 0) {
                    unit.attrs[38]--;
                    if (this.state.rollRandom(10) >= 6) {
                        unit.setAnimation(unit.attrs[9], unit.attrs[9], 0);
                    } else if (eventRange < unit.attrs[20] + 1) {
                        handleActorEvent(unit, eventRange, 0);
                    }
                    return;
                }
                // While attrs[4] is at least 1, or attrs[30] is nonzero, no new target is picked;
                // this method does not lower attrs[4]. Flag bits 0-1 clear the target and roll
                // attrs[4] again as rollRandom(60)+40.
                if (unit.attrs[4] >= 1 || unit.attrs[30] != 0) {
                    if ((flags & 3) != 0) {
                        unit.attrs[27] = -1;
                        unit.attrs[28] = -1;
                        unit.attrs[4] = (byte) (this.state.rollRandom(60) + 40);
                        unit.setAnimation(unit.attrs[9], unit.attrs[9], 0);
                    }
                    return;
                }
                int wander = 2;
                // The new target is rollRandom(4) plus the home tile (attrs[2], attrs[3]) minus 2.
                // Example: home x 10 with a roll of 3 gives 11.
                unit.attrs[27] = (byte) (this.state.rollRandom(wander * 2) + unit.attrs[2] - wander);
                unit.attrs[28] = (byte) (this.state.rollRandom(wander * 2) + unit.attrs[3] - wander);
                // The target must lie inside the grid, leaving out the last column and row.
                // Outside it, the cooldown is re-rolled and the animation reset.
                if (unit.attrs[27] >= 0 && unit.attrs[27] < this.state.mapGrid[0].length - 1 && unit.attrs[28] >= 0 && unit.attrs[28] < this.state.mapGrid.length - 1) {
                    unit.attrs[4] = (byte) (this.state.rollRandom(60) + 40);
                    handleActorEvent(unit, unit.attrs[27], unit.attrs[28]);
                    return;
                }
                unit.attrs[4] = (byte) (this.state.rollRandom(60) + 40);
                unit.setAnimation(unit.attrs[9], unit.attrs[9], 0);
                return;
        }
    }

    void handleActorEvent(Unit unit, int tileX, int tileY) {
        byte[] bArr = new byte[5];
        if (unit.attrs[23] == 4) {
            return;
        }
    }

    void applyDataOp(int unitId, int operation, byte first, byte second) {
        Unit unit = null;
        // Unit id 1 means the hero. An id above 1 means the first unit with frames whose attrs[13]
        // matches. Id 0 finds no unit.
        if (unitId > 1) {
            for (int unitIndex = 0; unitIndex < this.state.units.size(); unitIndex++) {
                if (((Unit) this.state.units.elementAt(unitIndex)).frames != null && ((Unit) this.state.units.elementAt(unitIndex)).attrs[13] == unitId) {
                    unit = (Unit) this.state.units.elementAt(unitIndex);
                    break;
                }
            }
        } else if (unitId == 1) {
            unit = this.state.inventory;
        }
        switch (operation) {
            case 0:
                // Operation 0 on the hero sets its tile and its layout position. On units with
                // more than 15 attrs, attrs[30] takes the first value, and a second value of 0
                // sets attrs[22]=2. On smaller units, attrs[22] takes the second value.
                if (unitId == 1) {
                    this.state.inventory.attrs[0] = first;
                    this.state.inventory.attrs[1] = second;
                    this.state.layoutAt(first, second, this.state.inventory.stats);
                    return;
                } else if (unit.attrs.length > 15) {
                    unit.attrs[30] = first;
                    if (second == 0) {
                        unit.attrs[22] = 2;
                    }
                    return;
                } else {
                    unit.attrs[22] = second;
                    return;
                }
            case 1: {
                // Operation 1 builds a new unit from colour slot 'unitId', calling allocate(true)
                // only when animations exist and animIds bits 4-9 are neither 50 nor 51. attrs[8]
                // and attrs[13] are set to the first value, so later commands find it by that id.
                Unit created = new Unit(this.state);
                short s = this.state.itemSlots[1][unitId];
                int data = this.engine.animIds[s];
                short[][] sArr2 = this.engine.animations[s];
                if (sArr2 != null && ((data >> 4) & 63) != 50 && ((data >> 4) & 63) != 51) {
                    created.allocate(true);
                } else {
                    created.allocate(false);
                }
                created.initUnit(0, 0, sArr2, data, 0, s);
                this.state.units.addElement(created);
                created.attrs[8] = first;
                created.attrs[13] = first;
                return;
            }
            case 2:
                // Operation 2 with (0,0) puts the unit at the centre of the screen and derives its
                // home and current tile from there. Any other pair sets both tiles and the layout
                // position directly.
                if (first == 0 && second == 0) {
                    unit.stats[0] = (short) (GameCanvas.screenWidth / 2 - this.state.viewOffset[6]);
                    unit.stats[1] = (short) (GameCanvas.screenHeight / 2 - this.state.viewOffset[7]);
                    short[] sArr3 = new short[2];
                    this.state.toScreen(unit.stats[0], unit.stats[1], sArr3, true);
                    unit.attrs[0] = unit.attrs[2] = (byte) sArr3[0];
                    unit.attrs[1] = unit.attrs[3] = (byte) sArr3[1];
                    return;
                }
                unit.attrs[2] = first;
                unit.attrs[0] = first;
                unit.attrs[3] = second;
                unit.attrs[1] = second;
                this.state.layoutAt(first, second, unit.stats);
                return;
            case 3:
                // Operation 3 rebuilds the unit at level 0, then clears pending actions, follows
                // the hero, ends the turn and forces a full redraw.
                unit.initOrLevelUp(0, 0, 0, false);
                unit.setAnimation(0, 0, 0);
                this.state.pendingActions.removeAllElements();
                this.state.followUnit(this.state.inventory);
                this.state.endTurn();
                this.state.dirtyFlags = 127;
                this.engine.repaintNow();
                return;
            default:
                return;
        }
    }

    void runAction(int unitId, int action, byte first, byte second) {
        Unit unit = null;
        // Same lookup as applyDataOp: id 1 is the hero, a higher id is the first unit with frames
        // whose attrs[13] matches, and 0 finds none.
        if (unitId > 1) {
            for (int unitIndex = 0; unitIndex < this.state.units.size(); unitIndex++) {
                if (((Unit) this.state.units.elementAt(unitIndex)).frames != null && ((Unit) this.state.units.elementAt(unitIndex)).attrs[13] == unitId) {
                    unit = (Unit) this.state.units.elementAt(unitIndex);
                    break;
                }
            }
        } else if (unitId == 1) {
            unit = this.state.inventory;
        }
        switch (action) {
            case 0:
                // Action 0 queues a waypoint and leaves inCommand set. In this class, action 1's
                // exit is what clears it again.
                this.state.inCommand = true;
                this.engine.resetInput();
                this.state.renderer.queueActorMove(unit, first, second);
                return;
            case 1:
                this.state.inCommand = true;
                this.engine.resetInput();
                this.state.blocked = true;
                // For ids above 1, inEvent is set, so the advanceTurn(false) calls below skip
                // applying the scene to the hero.
                if (unitId > 1) {
                    this.state.inEvent = true;
                    if (unit != null) {
                        unit.reachedTarget = true;
                    }
                }
                // Run turns until no unit has queued waypoints left.
                while (true) {
                    // counters[0] rises here on every pass, on top of the rise inside advanceTurn.
                    this.state.counters[0]++;
                    boolean busy = false;
                    for (int unitIndex = 0; unitIndex < this.state.units.size(); unitIndex++) {
                        Unit unit4 = (Unit) this.state.units.elementAt(unitIndex);
                        if (unit4.frames != null && unit4.waypoints.size() != 0) {
                            busy = true;
                            break;
                        }
                    }
                    if (this.state.inventory.waypoints.size() != 0) {
                        busy = true;
                    }
                    if (!busy) {
                        // On exit, every framed unit and the hero clear reachedTarget. Dirty bit 1
                        // is set, the thread sleeps 50 ms and repaints, and all three blocking
                        // flags are cleared.
                        for (int unitIndex = 0; unitIndex < this.state.units.size(); unitIndex++) {
                            Unit unit5 = (Unit) this.state.units.elementAt(unitIndex);
                            if (unit5.frames != null) {
                                unit5.reachedTarget = false;
                            }
                        }
                        this.state.inventory.reachedTarget = false;
                        this.state.dirtyFlags |= 2;
                        this.engine.sleepMs(50);
                        this.engine.repaintNow();
                        this.state.inEvent = false;
                        this.state.blocked = false;
                        this.state.inCommand = false;
                        return;
                    }
                    this.state.renderer.advanceTurn(false);
                }
            case 2:
                if (unit == null) {
                    return;
                }
                // Action 2 plays direction 'first' at frame 'second' and turns while wasBlocked
                // stays set; action 4 is the path in this class that clears it. The old direction
                // and frame are then restored.
                byte oldDir = unit.attrs[9];
                byte oldFrame = unit.attrs[10];
                this.state.inCommand = true;
                unit.wasBlocked = true;
                unit.setAnimation(first, first, second);
                if (this.state.inventory.waypoints.size() == 0) {
                    this.state.inventory.setAnimation(this.state.inventory.attrs[9], this.state.inventory.attrs[11], 0);
                }
                while (unit.wasBlocked) {
                    this.state.renderer.advanceTurn(true);
                }
                this.state.inCommand = false;
                unit.wasBlocked = false;
                unit.setAnimation(oldDir, oldDir, oldFrame);
                return;
            case 4:
                if (unit != null) {
                    unit.setAnimation(first, first, second);
                    unit.wasBlocked = false;
                    return;
                }
                return;
            case 5:
                if (this.state.inventory.waypoints.size() == 0) {
                    this.state.inventory.setAnimation(this.state.inventory.attrs[9], this.state.inventory.attrs[11], 0);
                }
                this.engine.resetInput();
                // Action 5 stops the hero and sets the scene speed and delay. Action 6 sets the
                // scene wait only when the second value is 1.
                this.state.scene.sceneSpeed = first;
                this.state.scene.sceneDelay = second;
                return;
            case 6:
                if (second == 1) {
                    this.state.scene.sceneWait = true;
                    return;
                } else {
                    this.state.scene.sceneWait = false;
                    return;
                }
            case 7:
                // Both arguments are 1-based, so first 1 and second 1 play track 0 with option 0.
                this.engine.playMidi(first - 1, second - 1);
                return;
            default:
                return;
        }
    }
}

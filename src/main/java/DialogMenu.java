/*
 * Runs and draws a single shared modal dialog on a MIDP canvas. runDialog sizes a box from wrapped
 * text and a layout number, may animate it open or page its text through layoutText, and then
 * blocks in a loop that polls keys, repaints and sleeps until a result is set. paint, drawLines,
 * drawOptions and drawColoredText draw the box from the fields runDialog leaves behind, so they
 * are only meaningful while a dialog is open. Text may hold '&' plus one digit to pick a colour
 * and '*' to return to the default colour. Layouts 6 to 9 add a two-digit number picker limited by
 * gameState.maxNumber, which paint publishes through currentNumber.
 */
import javax.microedition.lcdui.Graphics;

public class DialogMenu {

    protected GameCanvas canvas;
    protected GameContext gameState;
    /**
     * Wrapped text of the open dialog, set by runDialog and set to null again when it returns;
     * paint reads it in most modes.
     */
    public static String[] textLines  = null;
    /**
     * Layout of the open dialog; paint and drawLines branch on it.
     */
    public static byte     mode       = 0;
    /**
     * Set to 1 by the confirm key group and to 2 by the back key group, and still holds that value
     * after runDialog returns.
     */
    public static byte     lastKeyType = 0;
    /**
     * tens * 10 + ones, recomputed on every paint.
     */
    protected static int   currentNumber = 0;
    /**
     * Picker focus: 0 edits tens, 1 edits ones.
     */
    protected byte         digitPosition = 0;
    protected byte         tens       = 0;
    protected byte         ones       = 0;
    protected byte         reserved   = 0;
    /**
     * Paint phase captured before the dialog runs; paint writes it back into canvas.paintPhase on
     * every frame.
     */
    protected byte         savedScreen = 0;
    /**
     * Makes paint draw two full-screen labels over modes 1 to 9 and hides the mode 1 corner
     * sprite; prompt sets it when its type is 1, and show clears it.
     */
    protected boolean      overlayActive;
    private String[]       options    = null;
    private short          width;
    private short          height;
    /**
     * Panel height for modes 0 to 2 and 6 to 9; it can differ from height, which bounds the text
     * and option clip.
     */
    private short          maxHeight;
    /**
     * Screen y of the box, chosen per layout in runDialog.
     */
    private short          top;
    /**
     * Low byte of runDialog's type, so it carries the soft-key bits and bit 8.
     */
    private byte           flags;
    private byte           selectedOption;
    private short[]        icons      = null;
    /**
     * Fade level for layout 5: it rises 0 to 255 and then runs 0 to -255; paint picks the tint
     * base from its sign.
     */
    public static int      slideOffset = 0;
    public String          title      = "";
    /**
     * Index of the last line revealed by layoutText; drawLines draws the window of lines that ends
     * here.
     */
    private int            currentLine = 0;
    /**
     * Running total of revealed characters plus one per line, counted only for types 1, 2, 6, 7
     * and 8.
     */
    public short           charCount  = 0;
    private short          lastLine;
    /**
     * Copy of the text lines with open colour codes carried forward; paint skips the text of modes
     * 1 to 9 until this is set.
     */
    private String[]       wrappedLines = null;
    /**
     * Opening width as a percentage; the animation steps it 40, 60, 80, 100.
     */
    public byte            progress;
    private static DialogMenu instance;
    byte                   pendingKey = -1;

    /**
     * Private, so the single instance comes from getInstance.
     */
    private DialogMenu(GameContext state) {
        gameState   = state;
        canvas      = state.canvas;
        overlayActive = false;
    }

    /**
     * Creates the instance on first use; every later call returns it and ignores the state passed
     * in.
     */
    public static DialogMenu getInstance(GameContext state) {
        if (instance == null) {
            instance = new DialogMenu(state);
        }
        return instance;
    }

    /**
     * Drops only the text, option and icon references; geometry, title and picker fields keep
     * their values.
     */
    public void reset() {
        icons     = null;
        options   = null;
        textLines = null;
        wrappedLines = null;
    }

    /**
     * The dialog type chooses the paint phase (below 6 or not) unless the canvas has a fixed
     * screen, and is then passed to runDialog as its layout.
     */
    void show(String text, short[] icons, int type) {
        canvas.directionEnabled = false;
        overlayActive      = false;
        if (!canvas.fixedScreen) {
            if (type < 6) {
                canvas.paintPhase = 5;
            } else {
                canvas.paintPhase = 27;
            }
        }
        savedScreen = canvas.paintPhase;
        // Flags 8 set no soft-key bit, so in layouts below 6 either key group closes the dialog
        // with result 4, and bit 8 asks for the full redraw on exit.
        runDialog(text, 8, 0, null, icons, type);
        canvas.directionEnabled = true;
        // Screen 33 is excluded here and in runDialog's final redraw.
        if (GameCanvas.gameMode == GameCanvas.STATE_GAME && gameState.screenId != 33) {
            gameState.dirtyFlags |= 1;
            canvas.repaint();
        }
    }

    /**
     * Flags 11 are 1, 2 and 8: confirm gives 1 and back gives 2, so only confirm returns true, and
     * bit 8 asks for the full redraw.
     */
    boolean prompt(String text, int type) {
        if (type == 1) {
            overlayActive = true;
        }
        if (!canvas.fixedScreen) {
            canvas.paintPhase = 6;
        }
        savedScreen        = canvas.paintPhase;
        canvas.directionEnabled = false;
        boolean confirmed  = runDialog(text, 11, 0, null, null, type) == 1;
        canvas.directionEnabled = true;
        return confirmed;
    }

    /**
     * Runs a modal dialog on the caller's thread and blocks until a result is set. type holds
     * soft-key flags (bit 1 confirm, bit 2 back, bit 4 either dismisses) plus bit 8 for a full
     * repaint afterwards; layout picks the box shape. With options the chosen index is packed into
     * bits 8 and up, so callers must mask the low byte.
     */
    int runDialog(String text, int type, int timeout, String[] options, short[] icons, int layout) {
        // The picker always starts at 11 with the tens digit focused.
        mode        = (byte) layout;
        digitPosition = 0;
        ones        = 1;
        tens        = 1;
        width       = (short)(GameCanvas.screenWidth - 16);
        this.icons  = icons;
        flags       = (byte) type;
        switch (layout) {
            // The box is 36 px narrower than the screen and its height fits the text exactly; for
            // example, a 240 px screen gives a 204 px wrap width.
            case 0:
            case 5:
                width       = (short)(GameCanvas.screenWidth - 36);
                textLines   = canvas.wrapText(text, width, true, 0, true);
                height      = (short) (textLines.length * canvas.charWidth);
                maxHeight   = height;
                break;
            case 1:
            case 6:
            case 7:
            case 8:
            // The box is 80% of the screen with a 40 px text margin. For example, with charWidth
            // 12, maxHeight is 46 and two wrapped lines (24 + 8 = 32) are raised to 46.
            case 9:
                // The instance is shared, so maxHeight is set afresh here, in layout 2, and in
                // layouts 0 and 5, which fit it to their text.
                maxHeight   = (short)(canvas.charWidth * 3 + 10);
                width       = (short)(GameCanvas.screenWidth * 8 / 10);
                textLines   = canvas.wrapText(text, width - 40, true, 0, true);
                height      = (short) Math.max((textLines.length * canvas.charWidth) + 8, maxHeight);
                break;
            case 2:
                // Height is the line count plus padding, plus one more line when a title will be
                // drawn. It is capped at three lines plus 8, and maxHeight then shrinks to match,
                // so with charWidth 12 five lines (70) become 44.
                maxHeight   = (short)(canvas.charWidth * 3 + 8);
                width       = (short)(GameCanvas.screenWidth * 8 / 10);
                textLines   = canvas.wrapText(text, width - 40, true, 0, true);
                if (gameState.showTitle) {
                    if (title.equals("")) {
                        height = (short)(textLines.length * canvas.charWidth + 10);
                    } else {
                        height = (short)(textLines.length * canvas.charWidth + 10 + canvas.charWidth);
                    }
                } else {
                    height = (short)(textLines.length * canvas.charWidth + 10);
                }
                if (height > maxHeight) {
                    height = maxHeight;
                }
                maxHeight = height;
                break;
            case 3:
                width       = (short)(canvas.screenWidth - 16);
                textLines   = canvas.wrapText(text, width, true, 0, true);
                height      = (short)(textLines.length * canvas.charWidth);
                break;
            case 4:
                width       = (short)(canvas.screenWidth - 6);
                textLines   = canvas.wrapText(text, width, true, 0, true);
                height      = (short)(textLines.length * canvas.charWidth);
                break;
        }
        // Any of bits 1, 2 or 4 adds half a line of height.
        if ((flags & 7) != 0) {
            height = (short)(height + canvas.charWidth / 2);
        }
        // Each option adds lineSpacing to both height and panel height.
        if (options != null) {
            this.options   = options;
            height         += options.length * canvas.lineSpacing;
            maxHeight      += options.length * canvas.lineSpacing;
        }
        // Height is capped at two thirds of the screen, and the overflow in whole lines goes to
        // canvas.commandCode as the scroll range. For example, screen 320 gives a cap of 213, so
        // height 260 with charWidth 12 gives 3, or 5 with soft-key bits.
        if (height > canvas.screenHeight * 2 / 3) {
            canvas.commandCode = (height - canvas.screenHeight * 2 / 3) / canvas.charWidth;
            height         = (short)(canvas.screenHeight * 2 / 3);
            if ((flags & 7) != 0) {
                canvas.commandCode += 2;
            }
        } else {
            canvas.commandCode = 0;
        }
        // 0 while the dialog is open; 1 = confirm, 2 = back, 4 = dismissed
        int result = 0;
        canvas.cursorIndex = 0;
        selectedOption   = 0;
        // Default anchor is 4 px above the screen bottom; layouts 1, 2, 3, 4 and 6 to 9 replace
        // it.
        top              = (short)(canvas.screenHeight - height - 4);
        switch (layout) {
            case 1:
                // Bottom-anchored by panel height, the box opens in three repaint frames 10 ms
                // apart, and layoutText then blocks while it pages the text.
                top = (short)(canvas.screenHeight - maxHeight);
                progress = 40;
                while (progress < 100) {
                    progress += 20;
                    canvas.repaint();
                    canvas.sleepMs(10);
                }
                layoutText(textLines, maxHeight, false, width, top, layout);
                break;
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
                // Centred vertically; same opening animation as layout 1.
                top = (short)(canvas.screenHeight / 2 - height / 2);
                progress = 40;
                while (progress < 100) {
                    progress += 20;
                    canvas.repaint();
                    canvas.sleepMs(10);
                }
                layoutText(textLines, height, false, width, top, layout);
                break;
            case 3:
                top = (short)(canvas.screenHeight - canvas.screenHeight / 4);
                // Slides in for half a character width and back out one step per 10 ms. On screens
                // 39 and 40 a '#' press ends either loop through handleKey, and then skipRequested
                // makes the result 1. Without a skip the result stays 0 and the key loop below
                // runs.
                while (gameState.slideSteps < canvas.charWidth / 2 && ((gameState.screenId != 39 && gameState.screenId != 40) || !handleKey(canvas.pollKey()))) {
                    gameState.slideSteps++;
                    canvas.repaint();
                    canvas.sleepMs(10);
                }
                while (gameState.slideSteps > 0 && !gameState.skipRequested && ((gameState.screenId != 39 && gameState.screenId != 40) || !handleKey(canvas.pollKey()))) {
                    gameState.slideSteps--;
                    canvas.repaint();
                    canvas.sleepMs(10);
                }
                gameState.slideSteps = 0;
                if (gameState.skipRequested) {
                    result = 1;
                }
                break;
            case 4:
                // Shows the text for a fixed 5 s and sets result 1, so the key loop is skipped.
                top = (short)(height / 2);
                slideOffset = 0;
                lastLine = (short)((byte)(textLines.length - 1));
                canvas.repaint();
                canvas.sleepMs(5000);
                result = 1;
                break;
            case 5:
                slideOffset = 0;
                // Fades the text for 3 s, updating every 20 ms, with the same '#' skip on screens
                // 39 and 40. It always ends with result 1.
                gameState.startTime  = System.currentTimeMillis();
                while (System.currentTimeMillis() - gameState.startTime < 3000
                        && ((gameState.screenId != 39 && gameState.screenId != 40) || !handleKey(canvas.pollKey()))) {
                    updateAnimation();
                    canvas.repaint();
                    canvas.sleepMs(20);
                }
                result      = 1;
                slideOffset = 0;
                break;
        }
        // Each pass handles at most one key, then repaints and sleeps 50 ms. ticks therefore
        // counts passes, so timeout 40 is about 2 s plus paint time. The timeout applies only
        // below layout 6, and only when bit 4 is set or flags is exactly 0.
        int ticks = 0;
        canvas.resetInput();
        while (result == 0) {
            int key = canvas.pollKey();
            if (key != 0) {
                if (options != null) {
                    selectedOption = (byte) GameCanvas.clampFocus(selectedOption, options.length, key, 6);
                    // Once the selection nears the end of the list while scroll rows remain, the
                    // text view scrolls too. For example, 6 options with commandCode 3 and
                    // cursorIndex 0: selecting index 4 gives 2 < 3, so cursorIndex becomes 1.
                    if (canvas.commandCode > 0 && options.length - selectedOption < canvas.commandCode - canvas.cursorIndex) {
                        canvas.cursorIndex++;
                    }
                    // As in the picker, clearing the key stops one held press from stepping more
                    // than one row.
                    canvas.resetInput();
                } else if (canvas.commandCode > 0) {
                    canvas.cursorIndex = GameCanvas.clampFocus(canvas.cursorIndex, canvas.commandCode, key, 2);
                }
                // Keys -7 and -8 form the back group; -5, -6, '*' and '5' form the confirm group;
                // other keys do nothing here. With no soft-key bits both groups give 4. In the
                // back group, bit 2 wins over bit 4. In the confirm group, bit 4 overrides bit 1,
                // so flags 5 gives 4 for both groups while flags 3 gives 1 and 2.
                if (layout < 6) {
                    switch (key) {
                        case -8:
                        case -7:
                            lastKeyType = 2;
                            if ((flags & 7) == 0) {
                                result = 4;
                            }
                            if ((flags & 2) == 2) {
                                result = 2;
                                break;
                            }
                            if ((flags & 4) == 4) {
                                result = 4;
                            }
                            break;
                        case -6:
                        case -5:
                        case GameCanvas.KEY_STAR:
                        case GameCanvas.KEY_NUM5:
                            lastKeyType = 1;
                            if ((flags & 7) == 0) {
                                result = 4;
                            }
                            if ((flags & 1) == 1) {
                                result = 1;
                            }
                            if ((flags & 4) == 4) {
                                result = 4;
                            }
                            break;
                    }
                } else {
                    // The picker layouts ignore flags: back always gives 2 and confirm always
                    // gives 1, while directions edit the number.
                    switch (key) {
                        case -8:
                        case -7:
                            result      = 2;
                            lastKeyType = (byte) result;
                            break;
                        case -6:
                        case -5:
                        case GameCanvas.KEY_NUM5:
                            result      = 1;
                            lastKeyType = (byte) result;
                            break;
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                        case GameCanvas.KEY_NUM2:
                        case GameCanvas.KEY_NUM4:
                        case GameCanvas.KEY_NUM6:
                        case GameCanvas.KEY_NUM8:
                            // Down lowers the focused digit, with wrap-arounds. With maxNumber 25
                            // and ones focused, 01 goes to 25 because the tens digit is 0, and 10
                            // goes to 19 because ones wraps to 9 without touching tens. Any value
                            // above the maximum is clamped to it.
                            if (key == -2 || key == GameCanvas.KEY_NUM8) {
                                if (digitPosition == 0) {
                                    tens--;
                                    if (tens < 0) {
                                        tens = (byte)(gameState.maxNumber / 10);
                                    }
                                } else {
                                    ones--;
                                    if (ones <= 0) {
                                        if (tens == 0) {
                                            tens = (byte)(gameState.maxNumber / 10);
                                            ones = (byte)(gameState.maxNumber % 10);
                                        } else if (ones < 0) {
                                            ones = 9;
                                            if (tens * 10 + ones > gameState.maxNumber) {
                                                ones = (byte)(gameState.maxNumber % 10);
                                            }
                                        }
                                    }
                                }
                                if (tens * 10 + ones > gameState.maxNumber) {
                                    tens = (byte)(gameState.maxNumber / 10);
                                    ones = (byte)(gameState.maxNumber % 10);
                                }
                            } else if (key != -1 && key != GameCanvas.KEY_NUM2) {
                                digitPosition = (byte)(digitPosition == 0 ? 1 : 0);
                            } else {
                                // Up raises the focused digit, and ones carries into tens past 9.
                                // Any value above the maximum wraps to 01; for example, with
                                // maximum 25, 25 with ones focused goes to 01.
                                if (digitPosition == 0) {
                                    tens++;
                                } else {
                                    ones++;
                                    if (ones > 9) {
                                        ones = 0;
                                        tens++;
                                    }
                                }
                                if (tens * 10 + ones > gameState.maxNumber) {
                                    tens = 0;
                                    ones = 1;
                                }
                            }
                            // Zero is never kept, so after any direction key the value lies
                            // between 1 and maxNumber, provided maxNumber is at least 1.
                            if (tens * 10 + ones == 0) {
                                tens = 0;
                                ones = 1;
                            }
                            break;
                    }
                    // Clearing the key makes one held press change the picker only once.
                    canvas.resetInput();
                }
            }
            // Each pass marks the screen dirty and advances counters[0], so the frame redraws even
            // when no key arrived.
            gameState.dirtyFlags |= 1;
            gameState.counters[0]++;
            canvas.repaint();
            canvas.sleepMs(50);
            if (layout < 6) {
                ticks++;
                canvas.tick++;
                if (timeout > 0 && ticks > timeout && ((flags & 4) == 4 || flags == 0)) {
                    result = 1;
                }
            }
        }
        canvas.resetInput();
        this.icons = null;
        if (this.options != null) {
            // The option index is packed above the key result; for example, confirm on option 2
            // returns 1 | 512 = 513.
            result |= selectedOption << 8;
        }
        // Shared text and title are cleared, so a caller that wants a title must set it again
        // before each dialog.
        textLines    = null;
        wrappedLines = null;
        title        = "";
        this.options = null;
        slideOffset  = 0;
        // Bit 8 of the caller's type forces a redraw of every dirty part in game mode, except on
        // screen 33.
        if ((type & 8) != 0 && GameCanvas.gameMode == GameCanvas.STATE_GAME && gameState.screenId != 33) {
            gameState.dirtyFlags = 127;
            canvas.repaint();
        }
        return result;
    }

    /**
     * Returns true only for '#' on screens 39 or 40, and then sets skipRequested, which layout 3
     * checks after its slide loops.
     */
    private boolean handleKey(int key) {
        if ((gameState.screenId != 39 && gameState.screenId != 40) || key != GameCanvas.KEY_POUND) {
            return false;
        }
        gameState.skipRequested = true;
        return true;
    }

    void layoutText(String[] lines, int boxHeight, boolean flag, int width, int top, int type) {
        int li;
        clearState();
        canvas.resetInput();
        height = (short) boxHeight;
        this.width = (short) width;
        this.top   = (short) top;
        wrappedLines = new String[lines.length];
        wrappedLines[0] = "";
        for (li = 0; li < lines.length; li++) {
            wrappedLines[li] = lines[li];
        }
        // carry an unclosed '&' color code over to the next line
        for (li = 0; li < lines.length; li++) {
            boolean colorOpen = false;
            int colorPos = 0;
            for (int ci = 0; ci < wrappedLines[li].length(); ci++) {
                if (wrappedLines[li].charAt(ci) == '&') {
                    colorOpen = true;
                    colorPos = ci + 1;
                }
                if (colorOpen && wrappedLines[li].charAt(ci) == '*') {
                    colorOpen = false;
                }
            }
            if (colorOpen && li + 1 < lines.length) {
                wrappedLines[li + 1] = "&" + wrappedLines[li].charAt(colorPos) + wrappedLines[li + 1];
            }
        }
        // currentLine is updated after any wait, so paint shows the new pair only once the key
        // arrives.
        for (li = 0; li < lines.length; li++) {
            lastLine = 1;
            if (li % 2 == 0 && li > 0) {
                while (canvas.pollKey() == 0) {
                    canvas.tick++;
                    gameState.counters[0]++;
                    gameState.dirtyFlags |= 1;
                    canvas.repaint();
                    canvas.sleepMs(50);
                }
                canvas.resetInput();
            }
            currentLine = li;
            // Layout 9 reveals lines without counting characters or advancing tick.
            switch (type) {
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                    canvas.tick++;
                    charCount = (short)(charCount + wrappedLines[li].length() + 1);
                    break;
            }
        }
        canvas.resetInput();
    }

    /**
     * Clearing wrappedLines hides the text of modes 1 to 9 in paint until layoutText fills it
     * again.
     */
    public void clearState() {
        currentLine = 0;
        lastLine    = 0;
        charCount   = 0;
        wrappedLines = null;
    }

    void drawLines(Graphics g, int x, int y, short[] icons, int maxLines, int color) {
        g.setFont(canvas.font);
        int textY = y + 4;
        switch (mode) {
            case 1:
                if (!title.equals("")) {
                    g.setColor(16207359);
                    g.drawString(title + ":", 32, textY + 2, 0);
                    textY += canvas.charWidth + 1;
                }
                break;
            case 2:
                if (!title.equals("") && gameState.showTitle) {
                    g.setColor(9129459);
                    g.drawString(title, canvas.screenWidth / 2 - canvas.font.stringWidth(title) / 2, textY, 0);
                    textY += canvas.charWidth;
                }
                break;
        }
        g.setClip(x, y, canvas.screenWidth, height);
        g.setFont(canvas.font);
        int drawCount = wrappedLines.length;
        if (drawCount > maxLines) {
            drawCount = maxLines;
        }
        int startIdx = currentLine - drawCount + 1;
        if (startIdx < 0) {
            startIdx = 0;
        }
        byte currentColor = 0;
        for (int li = 0; li < drawCount; li++) {
            int arrIdx = (li + startIdx) % wrappedLines.length;
            // Stops at the first null entry, so a partly filled array ends the window early.
            if (wrappedLines[arrIdx] == null) {
                break;
            }
            int xOffset = 0;
            for (int ci = 0; ci < wrappedLines[arrIdx].length(); ci++) {
                // currentColor lives outside the line loop, so a colour stays in effect across
                // lines until '*' appears.
                if (wrappedLines[arrIdx].charAt(ci) == '&') {
                    currentColor = (byte) Integer.parseInt(wrappedLines[arrIdx].substring(ci + 1, ci + 2));
                } else if (wrappedLines[arrIdx].charAt(ci) == '*') {
                    currentColor = 0;
                } else if (ci <= 0 || wrappedLines[arrIdx].charAt(ci - 1) != '&') {
                    setTextColor(g, currentColor, true);
                    if (mode == 2 || mode == 6 || mode == 7 || mode == 8) {
                        g.drawString(String.valueOf(wrappedLines[arrIdx].charAt(ci)),
                                x + 1 + xOffset + width / 2 - canvas.measureText(wrappedLines[arrIdx]) / 2, textY, 0);
                    } else {
                        g.drawString(String.valueOf(wrappedLines[arrIdx].charAt(ci)), x + 1 + xOffset, textY, 0);
                    }
                    xOffset += canvas.font.stringWidth("" + wrappedLines[arrIdx].charAt(ci));
                }
            }
            textY += canvas.charWidth;
        }
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    /**
     * Uses the same colour codes as drawLines. With sameLine true, neither offset resets, so all
     * lines run on as a single row.
     */
    void drawColoredText(Graphics g, String[] lines, int x, int y, boolean sameLine, boolean hasBg) {
        byte currentColor = 0;
        int xOffset       = 0;
        int yOffset       = 0;
        for (int li = 0; li < lines.length; li++) {
            if (!sameLine) {
                xOffset = 0;
            }
            for (int ci = 0; ci < lines[li].length(); ci++) {
                if (lines[li].charAt(ci) == '&') {
                    currentColor = (byte) Integer.parseInt(lines[li].substring(ci + 1, ci + 2));
                } else if (lines[li].charAt(ci) == '*') {
                    currentColor = 0;
                } else if (ci <= 0 || lines[li].charAt(ci - 1) != '&') {
                    setTextColor(g, currentColor, hasBg);
                    g.drawString(String.valueOf(lines[li].charAt(ci)), x + 1 + xOffset, y + yOffset, 0);
                    xOffset += canvas.font.stringWidth("" + lines[li].charAt(ci));
                }
            }
            if (!sameLine) {
                yOffset += canvas.charWidth;
            }
        }
    }

    /**
     * Indices 1 to 5 pick fixed colours; any other index gets a default that depends on hasBg.
     */
    private void setTextColor(Graphics g, byte colorIndex, boolean hasBg) {
        switch (colorIndex) {
            case 1:
                g.setColor(16207359);
                break;
            case 2:
                g.setColor(7087984);
                break;
            case 3:
                g.setColor(16739110);
                break;
            case 4:
                g.setColor(9196371);
                break;
            case 5:
                g.setColor(12139008);
                break;
            default:
                if (hasBg) {
                    g.setColor(6897999);
                } else {
                    g.setColor(1004410);
                }
                break;
        }
    }

    /**
     * Draws an icon at the left of the box when given, offsetting it by its measured bounds and
     * shifting the text right by its width. It then draws as many lines from scrollPos as fit the
     * height. Lines starting with '#' lose that mark, use another colour and get one extra pixel
     * above and below. The scroll markers read canvas.cursorIndex and commandCode rather than
     * scrollPos.
     */
    void drawOptions(Graphics g, int x, int y, int width, int height, String[] options, int scrollPos, short[] icons) {
        int iconWidth = 0;
        if (icons != null) {
            short[] bounds = new short[4];
            canvas.engine.measure(0, 0, icons[0], bounds, -1);
            canvas.drawTileSprite(g, icons, x - bounds[0], y - bounds[1], canvas.tick, -1, null);
            iconWidth += bounds[2] - bounds[0];
        }
        g.setClip(x, y, width, height);
        int textY    = y + 1;
        int maxLines = height / canvas.charWidth;
        for (int li = 0; li < maxLines; li++) {
            int idx = li + scrollPos;
            if (idx >= options.length || textY + canvas.charWidth > y + height) {
                break;
            }
            if (options[idx].length() > 0 && options[idx].charAt(0) == '#') {
                textY++;
                GameCanvas.drawShadowText(options[idx].substring(1), x + iconWidth + 1, textY, g, 16739110, 12887695);
                textY++;
            } else {
                GameCanvas.drawShadowText(options[idx], iconWidth + x + 1, textY, g, 6897999, 12887695);
            }
            textY += canvas.charWidth;
        }
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        if (canvas.cursorIndex > 0) {
            // Shows the up marker when rows are scrolled past and the down marker while more rows
            // remain.
            canvas.drawSpriteList(g, canvas.iconItems, canvas.screenWidth / 2 - 5, y + height, 4, 2, null);
        }
        if (canvas.cursorIndex + 1 < canvas.commandCode) {
            canvas.drawSpriteList(g, canvas.iconItems, canvas.screenWidth / 2 + 5, y + height, 4, 3, null);
        }
    }

    void paint(Graphics g) {
        int boxX;
        int boxY;
        int boxRight;
        int boxBottom;
        short dialogW = 0;
        int textYOffset = 0;
        // Picker value is recomputed here because the key loop changes only the digits.
        currentNumber = tens * 10 + ones;
        boxX          = (canvas.screenWidth - width) / 2;
        boxY          = top;
        boxBottom     = top + height;
        boxRight      = canvas.screenWidth - 2;
        dialogW       = (short) canvas.screenWidth;
        // These modes draw a box only as wide as the dialog; the others span the screen.
        if (mode == 2 || mode == 6 || mode == 7 || mode == 8) {
            dialogW   = (short) width;
            boxX      = (canvas.screenWidth - dialogW) / 2;
            boxRight  = boxX + dialogW - 2;
        }
        canvas.paintPhase = savedScreen;
        switch (mode) {
            case 0:
                canvas.engine.drawNinePatch(g, boxX, boxY, width, maxHeight, 1248525, 17, 16, 1, 6, 2, null);
                // Mode 0 draws its wrapped text through drawOptions, scrolled by cursorIndex.
                drawOptions(g, 4 + boxX, 2 + boxY, width, height, textLines, canvas.cursorIndex, icons);
                break;
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
                // The panel grows from the centre with progress; for example, dialogW 192 at 60%
                // is 115 px wide, starting 57 px left of the centre. It is drawn 30 px above the
                // box top.
                int half            = dialogW * progress / 100 / 2;
                int offset          = (dialogW - 10) / 2;
                canvas.drawPanel(g, 2, mode == 1 ? 0 : 2, canvas.screenWidth / 2 - half, boxY - 30, dialogW * progress / 100, maxHeight, null);
                if (progress >= 100 && wrappedLines != null) {
                    // Mode 2 lifts its text by one line, to leave room for the title, and shows at
                    // most two lines.
                    if (mode == 2) {
                        int maxLines = textLines.length;
                        if (maxLines > 2) {
                            maxLines = 2;
                        }
                        boxY -= canvas.charWidth;
                        drawLines(g, boxX, boxY + 1, icons, maxLines, 6897999);
                        boxY += canvas.charWidth;
                    } else {
                        if (icons != null) {
                            canvas.drawTileSprite(g, icons, canvas.alignLeft ? 0 : canvas.screenWidth, boxY, canvas.tick / 3, -1, null);
                        }
                        int textY = boxY + 2 - (canvas.charWidth >> 1);
                        drawLines(g, boxX + 8, textY, icons, 2, 6897999);
                    }
                }
                if (overlayActive) {
                    canvas.drawLabel(g, 1, 1, 0, 0, canvas.screenWidth, canvas.screenHeight);
                    canvas.drawLabel(g, 0, 0, 0, 0, canvas.screenWidth, canvas.screenHeight);
                }
                // Once open, picker modes draw a label, a row scaled by cursorStep times the
                // value, both digits, and markers above and below the focused digit. Anchors 20
                // and 24 are TOP|LEFT and TOP|RIGHT.
                if (mode >= 6 && progress >= 100) {
                    int textX = (canvas.screenWidth / 2 - 1) - canvas.charWidth;
                    int textX1 = canvas.screenWidth / 2 + 1;
                    textYOffset = 6;
                    g.setColor(6897999);
                    g.drawString(gameState.texts[128], textX - 2, boxY + 2 + canvas.charWidth + textYOffset, 24);
                    boxY -= 40;
                    canvas.engine.drawVectorRow(g, canvas.titleItems, 0, 6, gameState.cursorStep * currentNumber, (canvas.screenWidth / 2 + dialogW / 2) - 20 - 15, boxY + 2 + canvas.charWidth + textYOffset, 4, 1, 0, null);
                    canvas.drawSpriteList(g, canvas.titleItems, ((canvas.screenWidth / 2) + (dialogW / 2)) - 19 - 15, boxY + 2 + canvas.charWidth + textYOffset + (-3), 5, 2, null);
                    boxY += 40;
                    g.setColor(16711680);
                    g.drawString("" + tens, textX + (canvas.charWidth / 4), boxY + 2 + canvas.charWidth + textYOffset, 20);
                    g.drawString("" + ones, textX1 + (canvas.charWidth / 4), boxY + 2 + canvas.charWidth + textYOffset, 20);
                    canvas.drawSpriteList(g, canvas.titleItems, (digitPosition == 0 ? textX : textX1) + ((canvas.charWidth - 7) / 2), (boxY + 2 + canvas.charWidth + textYOffset) - 7, 5, 6, null);
                    canvas.drawSpriteList(g, canvas.titleItems, (digitPosition == 0 ? textX : textX1) + ((canvas.charWidth - 7) / 2), boxY + 2 + canvas.charWidth + textYOffset + canvas.charWidth + 2, 5, 10, null);
                }
                boxBottom += 2;
                boxRight  -= 5;
                break;
            case 3:
                // The label band is always drawn, but the text shows only while slideSteps is 0.
                gameState.drawLabel(g, canvas.screenWidth / 2 - canvas.font.stringWidth(textLines[0]) / 2 - 8, (canvas.screenHeight - canvas.screenHeight / 4), canvas.screenWidth / 2 + canvas.font.stringWidth(textLines[0]) / 2 + 8);
                if (gameState.slideSteps == 0) {
                    g.setColor(13948116);
                    g.drawString(textLines[0], canvas.screenWidth / 2 - canvas.font.stringWidth(textLines[0]) / 2, canvas.screenHeight - canvas.screenHeight / 4, 0);
                }
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                if (gameState.activeDialog != null && gameState.activeDialog.visible) {
                    g.setColor(0);
                    // While an active dialog is visible, bands of its panel height are blacked out
                    // at the top and bottom, with stage 2 and later adding padding.
                    g.fillRect(0, 0, canvas.screenWidth, gameState.activeDialog.panelHeight + (gameState.stage < 2 ? 0 : gameState.padTop));
                    g.fillRect(0, (canvas.screenHeight - gameState.activeDialog.panelHeight) - (gameState.stage < 2 ? 0 : gameState.padBottom), canvas.screenWidth, gameState.activeDialog.panelHeight);
                }
                textYOffset  = 0;
                g.setColor(16777215);
                for (int li = 0; li < textLines.length; li++) {
                    int lineMargin = 0;
                    // Anchor 17 is HCENTER|TOP, so each line is centred on the screen's middle
                    // column.
                    g.drawString(textLines[li], canvas.screenWidth / 2, ((canvas.screenHeight / 2) - top) + (li * canvas.charWidth), 17);
                }
                break;
            case 5:
                // A negative offset means the fade-out half, so the tint starts from the opposite
                // base colour.
                if (slideOffset < 0) {
                    canvas.setTintColor(g, 16777215, slideOffset);
                } else {
                    canvas.setTintColor(g, 0, slideOffset);
                }
                for (int li = 0; li < textLines.length; li++) {
                    g.drawString(textLines[li], canvas.screenWidth / 2 - canvas.font.stringWidth(textLines[li]) / 2, (canvas.screenHeight - (canvas.screenHeight - 90) / 4) - (textLines.length * 10) + (li * 20), 0);
                }
                // A negative bottom keeps the option loop below from drawing in this mode.
                boxBottom = -20;
                break;
        }
        g.setClip(boxX, boxY, width, height);
        if (options != null) {
            // Options sit under the text lines, centred, and stop before the box bottom; the
            // selected one gets another colour and markers on both sides.
            boxY += textLines.length * canvas.charWidth + 2;
            int centerX = boxX + width / 2;
            for (int oi = 0; oi < options.length && boxY < boxBottom; oi++) {
                int optStrWidth = canvas.font.stringWidth(options[oi]) / 2;
                GameCanvas.drawShadowText(options[oi], centerX - optStrWidth, boxY, g, oi == selectedOption ? 9568433 : 7340168, 13619151);
                if (oi == selectedOption) {
                    canvas.drawSpriteList(g, canvas.titleItems, centerX - optStrWidth - 2, boxY + canvas.charWidth / 2, 2, 0, null);
                    canvas.drawSpriteList(g, canvas.titleItems, centerX + optStrWidth + 2, boxY + canvas.charWidth / 2, 2, 1, null);
                }
                boxY += canvas.charWidth;
            }
        }
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        // Mode 1 adds an animated sprite at the panel's lower right once it is fully open, unless
        // the overlay covers it.
        if (mode == 1 && progress >= 100 && !overlayActive) {
            canvas.drawSpriteList(g, canvas.labelItems, (canvas.screenWidth / 2 - (dialogW * progress / 100) / 2) + (dialogW * progress / 100) - 33, (boxY + maxHeight) - 15, canvas.tick, -1, null);
        }
    }

    /**
     * Ramps slideOffset from 0 to 255 over the first second (500 ms gives 127), holds it from 1 to
     * 2 s, then falls from 0 toward -255 (2500 ms gives -127). The arithmetic stays in long until
     * the final cast.
     */
    void updateAnimation() {
        if (System.currentTimeMillis() - gameState.startTime < 1000) {
            slideOffset = (int)((System.currentTimeMillis() - gameState.startTime) * 255 / 1000);
        } else if (System.currentTimeMillis() - gameState.startTime > 2000) {
            slideOffset = (int)(-((System.currentTimeMillis() - gameState.startTime - 2000) * 255 / 1000));
        }
    }
}

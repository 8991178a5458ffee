/*
 * Drives the game. run loops until running is cleared. Each pass applies any recognised key code,
 * ages key states, steps the game by a fixed 80 ms, repaints, and then sleeps out the rest of the
 * 80 ms frame. handleKey collects '#'-prefixed codes into codeBuffer and passes a match to the
 * loop through pendingCode, so codes take effect between frames. paint shows the multilingual
 * continue screen while suspended. Otherwise it draws the subclass scene, with an optional overlay
 * of frame-rate and memory figures that run writes into statLines and paint only reads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the fixed-rate game loop, shows a five-language "press 5" screen while super.suspended is
 * set, and watches for key codes that start with '#'.
 */
public abstract class CodeEntryCanvas extends LinkCanvasBase {
    private int frameCount;
    private long lastFrameTime;
    /**
     * Three overlay rows: 0 holds frames per second, 1 free memory and 2 total memory, each as
     * characters. A null row is not drawn.
     */
    private char[][] statLines;
    /**
     * Index into codes of a matched code waiting for run to apply it, or -1 when none is pending.
     */
    private int pendingCode = -1;
    /**
     * Length of the longest registered code. A digit typed once the buffer has reached this length
     * drops the entry.
     */
    private int maxCodeLength = 0;
    private StringBuffer codeBuffer;
    private Vector codes = new Vector();
    private BitmapFont textRenderer;

    public CodeEntryCanvas() {
        this.statLines = new char[3][];
        this.initKeys();
        // Registration order fixes the indices that run tests: "#7377" is 0 and "#2006" is 2,
        // which run handles itself, while "#3767" at index 1 goes to onCode.
        this.addCode("#7377");
        this.addCode("#3767");
        this.addCode("#2006");
        this.running = true;
    }

    public final void addCode(String code) {
        this.codes.addElement(code);
        this.maxCodeLength = Math.max(code.length(), this.maxCodeLength);
    }

    public abstract void onCode(String code);

    /**
     * Pressing '#' always starts a fresh buffer, so it can restart an entry midway. While a buffer
     * exists, a digit is appended only below maxCodeLength, '*' and '#' are appended at any
     * length, and any other key drops the buffer. Trace for "#7377": '#' gives "#", then 7, 3, 7,
     * 7 give "#7377", which matches index 0, so the buffer is dropped and pendingCode becomes 0.
     */
    final void handleKey(int keyCode) {
        if(keyCode == '#') {
            this.codeBuffer = new StringBuffer();
        }

        if(this.codeBuffer != null) {
            if((this.codeBuffer.length() < this.maxCodeLength && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND)) {
                this.codeBuffer.append(((char)keyCode));
                int index;
                // Vector.indexOf compares with equals, so the buffer's text must match a
                // registered code exactly.
                if((index = this.codes.indexOf(this.codeBuffer.toString())) != -1) {
                    this.codeBuffer = null;
                    this.pendingCode = index;
                }

                return;
            }

            this.codeBuffer = null;
        }
    }

    /**
     * Synchronized on this, as runFrame is, so painting never overlaps a game step.
     */
    public final synchronized void paint(Graphics g) {
        if(super.suspended) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font oldFont = g.getFont();
            g.setFont(font);
            String[] lines = new String[]{"Press 5 to Continue", "Appuie sur 5 pour continuer", "Premi 5 per continuare", "Dr\u00fccke 5 zum Fortfahren", "Pulsa 5 para continuar"};
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16777215);
            int y = lines.length * g.getFont().getHeight();
            y = this.getHeight() / y + (g.getFont().getHeight() << 1);
            int i = 0;
            while(i < lines.length) {
                g.drawString(lines[i], (this.getWidth() >> 1) - (g.getFont().stringWidth(lines[1]) >> 1), y, 20);
                y += 5 + Font.getDefaultFont().getHeight();
                ++i;
            }

            g.setFont(oldFont);
            return;
        }

        this.drawScene(g);
        // The overlay appears when the frame-rate row or the total-memory row is set and a bitmap
        // font has been supplied through setFont.
        if((this.statLines[0] != null || this.statLines[2] != null) && this.textRenderer != null) {
            // The overlay is clipped to a fixed 176 by 208 area at the top left.
            g.setClip(0, 0, 176, 208);
            int lineHeight = this.textRenderer.getHeight() + 1;
            int row = 0;
            int lineY = 0;
            while(row < 3) {
                char[] chars;
                if((chars = this.statLines[row]) != null) {
                    // Each shown row gets a filled box as wide as its text and one pixel taller
                    // than the font, with the text drawn in colour 0 on top. Rows keep their
                    // slots, so a null row leaves a gap.
                    int width = this.textRenderer.measure(chars, 0, chars.length);
                    g.setColor(16711935);
                    g.fillRect(0, lineY, width, lineHeight);
                    g.setColor(0);
                    this.textRenderer.drawChars(g, chars, 0, chars.length, 0, lineY, 20);
                }

                ++row;
                lineY += lineHeight;
            }
        }
    }

    public abstract void drawScene(Graphics g);

    /**
     * Each pass pairs with the synchronized runFrame and paint, and key states are aged while
     * holding keyLock. When running becomes false, the loop ends and the MIDlet is asked to be
     * destroyed.
     */
    public final void run() {
        this.initKeys();
        this.lastFrameTime = System.currentTimeMillis();
        long lastSecond = System.currentTimeMillis();
        int framesThisSecond = 0;
        while(this.running) {
            // Code 0 toggles the frame-rate line, code 2 the memory lines; other codes go to onCode
            if(this.pendingCode != -1) {
                if(this.pendingCode == 0) {
                    this.statLines[0] = this.statLines[0] == null ? "N/A".toCharArray() : null;
                }
                else if(this.pendingCode == 2) {
                    // Both memory rows receive the same array, or both become null.
                    this.statLines[2] = this.statLines[1] = this.statLines[2] == null ? "N/A".toCharArray() : null;
                }
                else {
                    this.onCode((String)this.codes.elementAt(this.pendingCode));
                }

                // Cleared after handling so each match acts once.
                this.pendingCode = -1;
            }

            synchronized(this.keyLock) {
                // The previous states are copied to frameStates before ageing. States 3 and 7 last one
                // frame and are then cleared; any other nonzero state gains bit 4.
                System.arraycopy(this.liveStates, 0, this.frameStates, 0, JAVA_KEY_COUNT);
                for(int key = 0; key < JAVA_KEY_COUNT; ++key) {
                    if(this.liveStates[key] != 7 && this.liveStates[key] != 3) {
                        if(this.liveStates[key] != 0) {
                            this.liveStates[key] |= STATE_CONSUMED;
                        }
                    }
                    else {
                        this.liveStates[key] = 0;
                    }
                }
            }

            // Every step receives 80 as its elapsed time, whatever the real frame length.
            this.runFrame(80);
            this.refresh();
            ++framesThisSecond;
            ++this.frameCount;
            int firstWait;
            synchronized(this.lock) {
                // State 1 parks the thread on lock until notified. State 3 does the same
                // bookkeeping without waiting and returns to state 0. Both credit the elapsed time
                // to onPauseEnded and reset pauseTime to -1.
                if(this.threadState == 1) {
                    this.onStop();
                    this.threadState = 2;
                    this.onStopped();
                    try {
                        this.lock.wait();
                    }
                    catch(Exception e) {
                    }

                    this.onPauseEnded(this.pauseTime, System.currentTimeMillis() - this.pauseTime);
                    this.pauseTime = -1;
                    this.onPause();
                }
                else if(this.threadState == 3) {
                    this.onStop();
                    this.onStopped();
                    this.onPauseEnded(this.pauseTime, System.currentTimeMillis() - this.pauseTime);
                    this.pauseTime = -1;
                    this.onPause();
                    this.threadState = 0;
                }

                // Set on every pass, which forces at least one sleep of 1 ms or more below, even
                // when the frame ran over time.
                firstWait = 1;
            }

            long now;
            while(true) {
                // Example: lastFrameTime 1000 and now 1030 give a delay of 50. After that sleep,
                // now is near 1080, the delay is 0 or less and the loop ends. A 100 ms frame gives
                // -20, which is raised to 1 on the first try only.
                int delay = (int)(80 - ((now = System.currentTimeMillis()) - this.lastFrameTime));
                if(firstWait != 0) {
                    delay = Math.max(1, delay);
                    firstWait = 0;
                }

                if(delay <= 0) {
                    break;
                }

                try {
                    Thread.sleep(delay);
                }
                catch(Exception e) {
                }
            }

            // Taking the time after the wait keeps frame starts about 80 ms apart, roughly 12
            // frames per second.
            this.lastFrameTime = now;
            // Once more than a second has passed, the frame-rate row, if shown, receives the
            // number of frames counted in that second.
            if(now - lastSecond > 1000) {
                lastSecond = now;
                if(this.statLines[0] != null) {
                    this.statLines[0] = Integer.toString(framesThisSecond).toCharArray();
                }

                framesThisSecond = 0;
            }

            // When shown, the memory rows are refreshed every frame from Runtime, with the values
            // cast to int.
            if(this.statLines[2] != null) {
                this.statLines[2] = Integer.toString(((int)Runtime.getRuntime().totalMemory())).toCharArray();
                this.statLines[1] = Integer.toString(((int)Runtime.getRuntime().freeMemory())).toCharArray();
            }
        }

        if(BaseMidlet.instance != null) {
            BaseMidlet.instance.notifyDestroyed();
        }
    }

    /**
     * Synchronized so a step never runs while paint is drawing.
     */
    private synchronized void runFrame(int delta) {
        this.step(delta);
    }

    public abstract void step(int delta);

    public final void setFont(BitmapFont renderer) {
        this.textRenderer = renderer;
    }
}

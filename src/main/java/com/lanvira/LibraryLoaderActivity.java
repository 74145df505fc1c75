/*
 * Loads a native library and shows a fixed message as toasts, with no screen of its own. ll posts
 * a runnable through a Handler so that System.loadLibrary runs on that Handler's looper rather
 * than inside ll itself. DoSmth is the toast entry point: it calls showToastsRepeated, which
 * builds each message by concatenating single-character strings from private helpers. Each helper
 * bumps a static counter, so the counters are the only state shared across calls, and they persist
 * for the life of the process.
 */
package com.lanvira;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Skeleton activity with no UI.
 */
public final class LibraryLoaderActivity extends Activity {

    /**
     * Starts at 175 and is raised only by tallyUpperM, one per call; nothing in the class reads or
     * resets it.
     */
    private static int tallyCount = 175;

    /**
     * Counts letter-helper calls since class load and is never reset, so each DoSmth call adds
     * 165. As an int it wraps to a negative value after Integer.MAX_VALUE, roughly thirteen
     * million DoSmth calls.
     */
    private static int letterCount = 0;

    /**
     * Must run on a thread that has a Looper, because the no-argument Handler constructor binds to
     * the calling thread's looper and throws a RuntimeException otherwise.
     */
    public static void ll() {
        final Handler handler = new Handler();
        // A delay of 0 still defers the load until the looper reaches this message, after any
        // already queued, so ll returns before the library is loaded.
        handler.postDelayed(new Runnable() {
            public void run() {
                // An UnsatisfiedLinkError here is thrown inside the posted runnable, so no caller
                // of ll can catch it.
                System.loadLibrary("il2cpp");
            }
        }, 0);
    }

    /**
     * Like every letter helper below, it increments letterCount and returns a fixed one-character
     * string; the order of calls in an expression sets both the text and the count.
     */
    private static String letterM() {
        letterCount++;
        String result = "M";
        return result;
    }

    private static String letterLowerM() {
        letterCount++;
        String result = "m";
        return result;
    }

    private static String letterO() {
        letterCount++;
        String result = "o";
        return result;
    }

    private static String letterD() {
        letterCount++;
        String result = "d";
        return result;
    }

    private static String letterSpace() {
        letterCount++;
        String result = " ";
        return result;
    }

    private static String letterB() {
        letterCount++;
        String result = "B";
        return result;
    }

    private static String letterY() {
        letterCount++;
        String result = "y";
        return result;
    }

    private static String letterJ() {
        letterCount++;
        String result = "J";
        return result;
    }

    private static String letterK() {
        letterCount++;
        String result = "k";
        return result;
    }

    private static String letterE() {
        letterCount++;
        String result = "e";
        return result;
    }

    private static String letterR() {
        letterCount++;
        String result = "r";
        return result;
    }

    private static String letterA() {
        letterCount++;
        String result = "a";
        return result;
    }

    private static String letterUpperR() {
        letterCount++;
        String result = "R";
        return result;
    }

    private static String letterUpperT() {
        letterCount++;
        String result = "T";
        return result;
    }

    private static String letterAt() {
        letterCount++;
        String result = "@";
        return result;
    }

    private static String letterW() {
        letterCount++;
        String result = "w";
        return result;
    }

    private static String letterDot() {
        letterCount++;
        String result = ".";
        return result;
    }

    private static String letterP() {
        letterCount++;
        String result = "p";
        return result;
    }

    private static String letterL() {
        letterCount++;
        String result = "l";
        return result;
    }

    private static String letterT() {
        letterCount++;
        String result = "t";
        return result;
    }

    private static String letterI() {
        letterCount++;
        String result = "i";
        return result;
    }

    private static String letterN() {
        letterCount++;
        String result = "n";
        return result;
    }

    private static String letterS() {
        letterCount++;
        String result = "s";
        return result;
    }

    private static String letterC() {
        letterCount++;
        String result = "c";
        return result;
    }

    private static String letterX() {
        letterCount++;
        String result = "x";
        return result;
    }

    private static String letterUpperA() {
        letterCount++;
        String result = "A";
        return result;
    }

    /**
     * Unlike the letter helpers, this one increments tallyCount instead of letterCount.
     */
    private static String tallyUpperM() {
        tallyCount++;
        String result = Character.toString('M');
        return result;
    }

    /**
     * The context argument is not used; the only effect is one increment of tallyCount.
     */
    private static void bumpTally(Context context) {
        LibraryLoaderActivity.tallyUpperM();
    }

    /**
     * The Toast calls need a thread with a Looper, normally the main thread, so callers should
     * invoke this from there. The flag argument does not change how many toasts are shown or what
     * they say.
     */
    private static void showToastsRepeated(Context context, int flag) {
        // Each message is built from 33 letter calls, so each line adds 33 to letterCount and the
        // five lines add 165 per call. The toasts queue and show one after another.
        Toast.makeText(context, letterM() + letterO() + letterD() + letterSpace() + letterB() + letterY() + letterSpace() + letterUpperT() + letterE() + letterS() + letterT() + letterE() + letterR() + letterSpace() + letterAt() + letterW() + letterW() + letterW() + letterDot() + letterS() + letterA() + letterLowerM() + letterP() + letterL() + letterE() + letterDot() + letterE() + letterX() + letterA() + letterLowerM() + letterP() + letterL() + letterE(), Toast.LENGTH_LONG).show();
        Toast.makeText(context, letterM() + letterO() + letterD() + letterSpace() + letterB() + letterY() + letterSpace() + letterUpperT() + letterE() + letterS() + letterT() + letterE() + letterR() + letterSpace() + letterAt() + letterW() + letterW() + letterW() + letterDot() + letterS() + letterA() + letterLowerM() + letterP() + letterL() + letterE() + letterDot() + letterE() + letterX() + letterA() + letterLowerM() + letterP() + letterL() + letterE(), Toast.LENGTH_LONG).show();
        Toast.makeText(context, letterM() + letterO() + letterD() + letterSpace() + letterB() + letterY() + letterSpace() + letterUpperT() + letterE() + letterS() + letterT() + letterE() + letterR() + letterSpace() + letterAt() + letterW() + letterW() + letterW() + letterDot() + letterS() + letterA() + letterLowerM() + letterP() + letterL() + letterE() + letterDot() + letterE() + letterX() + letterA() + letterLowerM() + letterP() + letterL() + letterE(), Toast.LENGTH_LONG).show();
        Toast.makeText(context, letterM() + letterO() + letterD() + letterSpace() + letterB() + letterY() + letterSpace() + letterUpperT() + letterE() + letterS() + letterT() + letterE() + letterR() + letterSpace() + letterAt() + letterW() + letterW() + letterW() + letterDot() + letterS() + letterA() + letterLowerM() + letterP() + letterL() + letterE() + letterDot() + letterE() + letterX() + letterA() + letterLowerM() + letterP() + letterL() + letterE(), Toast.LENGTH_LONG).show();
        Toast.makeText(context, letterM() + letterO() + letterD() + letterSpace() + letterB() + letterY() + letterSpace() + letterUpperT() + letterE() + letterS() + letterT() + letterE() + letterR() + letterSpace() + letterAt() + letterW() + letterW() + letterW() + letterDot() + letterS() + letterA() + letterLowerM() + letterP() + letterL() + letterE() + letterDot() + letterE() + letterX() + letterA() + letterLowerM() + letterP() + letterL() + letterE(), Toast.LENGTH_LONG).show();
    }

    /**
     * Catches only Exception, so an Error raised while building or showing the toasts still
     * reaches the caller. Caught exceptions are printed, and the method returns normally after any
     * toasts already shown.
     */
    public static void DoSmth(Context context) {
        try {
            // Passes 3 as the flag, but the call always shows five toasts and adds 165 to
            // letterCount when it completes.
            LibraryLoaderActivity.showToastsRepeated(context, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Wraps a Robolectric-run MainActivity so tests act only through its screen. It launches the
 * activity from the package's leanback launch intent, finds text views by label prefix, clicks
 * them, answers the latest dialog and sends D-pad key pairs. After each action it idles the main
 * looper, so posted work has run before the next assertion. The board cursor is read back from the
 * board's content description, and the activity's private match and audio are read by reflection.
 * Saved games sit in the "yaqi" preferences under "game." plus the game index, which saved reads
 * and resume writes directly.
 */
package com.nortato.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives MainActivity as a person would: from the TV launcher, by labels, dialogs and remote keys. */
final class App {
    /**
     * Index order must agree with Position's game numbers, because resume indexes this array with
     * match.position.game and start compares the index with Position.GO and Position.GOMOKU.
     */
    static final String[] GAMES = {"五子棋", "军棋", "围棋", "中国象棋"};
    /**
     * Captures row first, then column, both one-based; cursor swaps them into column, row and
     * subtracts one.
     */
    private static final Pattern CELL = Pattern.compile("第 (\\d+) 行第 (\\d+) 列");
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final SharedPreferences preferences;

    App() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager()
                .getLeanbackLaunchIntentForPackage("com.nortato.tv");
        // Fails at once when the manifest gives the package no leanback launcher entry.
        assertNotNull(launch);
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before any lookup.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Tests read and write this preference file directly, either to check what was stored or
        // to plant a game before pressing 继续上局.
        preferences = context.getSharedPreferences("yaqi", Context.MODE_PRIVATE);
    }

    /**
     * Pre-order walk that adds the root before its children, so "first" in find and board means
     * first in this order; the caller supplies the list to fill.
     */
    static List<View> views(View root, List<View> into) {
        into.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                views(((ViewGroup) root).getChildAt(i), into);
        return into;
    }

    /** The first text view on the screen whose text starts with the label, or null. */
    TextView find(String label) {
        // Only shown views count, so a hidden button with the same label is passed over; the
        // prefix match lets "难度" hit a button reading "难度 · 入门".
        for (View v : views(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && v.isShown()
                    && ((TextView) v).getText().toString().startsWith(label)) return (TextView) v;
        return null;
    }

    boolean shows(String label) { return find(label) != null; }

    void press(String label) {
        TextView button = find(label);
        // On a miss, lists every text view on the screen and marks the hidden ones, so the failure
        // says what was there instead.
        if (button == null) {
            List<String> all = new ArrayList<>();
            for (View v : views(activity.getWindow().getDecorView(), new ArrayList<>()))
                if (v instanceof TextView) all.add(((TextView) v).getText() + (v.isShown() ? "" : "(hidden)"));
            throw new AssertionError("no button " + label + " in " + all);
        }
        button.performClick();
        // Runs the handlers that the click posted, such as opening a dialog or changing screens,
        // before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Always the most recently shown alert dialog, so pick and answer act on whatever the last
     * press opened.
     */
    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    String dialogText() {
        // Joins title and message as "title|message" so a test can check both with one startsWith.
        return shadowOf(dialog()).getTitle() + "|" + shadowOf(dialog()).getMessage();
    }

    void pick(int item) {
        // Zero-based index into the dialog's item list.
        shadowOf(dialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    void answer(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sets up a game from the home screen: its options, then 开始新局. */
    void start(int game, int level, int choice, int item) {
        press(GAMES[game]);
        press("难度");
        pick(level);
        if (choice >= 0) {
            press(game == Position.GO ? "棋盘" : game == Position.GOMOKU ? "规则" : "模式");
            pick(item);
        }
        press("开始新局");
    }

    BoardView board() {
        for (View v : views(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof BoardView) return (BoardView) v;
        throw new AssertionError("no board");
    }

    void key(int code) {
        // Sends a matching down and up, as a remote does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    /** Moves the board cursor with the D-pad to column x, row y and presses centre. */
    void select(int x, int y) {
        // Steps from the current cursor, columns first and then rows, counting each key in at.
        // Example: from (7, 7) to (4, 0) sends three LEFT and seven UP. The assertion checks that
        // the board followed every key before the centre press.
        int[] at = cursor();
        for (; at[0] > x; at[0]--) key(KeyEvent.KEYCODE_DPAD_LEFT);
        for (; at[0] < x; at[0]++) key(KeyEvent.KEYCODE_DPAD_RIGHT);
        for (; at[1] > y; at[1]--) key(KeyEvent.KEYCODE_DPAD_UP);
        for (; at[1] < y; at[1]++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertArrayEquals(at, cursor());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    void select(int cell) {
        Position p = match().position;
        // Cells are row-major: on a 15-wide board cell 112 is column 112 % 15 = 7, row 112 / 15 =
        // 7.
        select(cell % p.width, cell / p.width);
    }

    /** Column and row of the board cursor, read from what the board tells accessibility. */
    int[] cursor() {
        Matcher m = CELL.matcher(board().getContentDescription());
        // Fails when the description holds no row and column, for example when the board has no
        // cursor text.
        assertTrue(m.find());
        return new int[] {Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(1)) - 1};
    }

    void play(Position.Move move) {
        // Moves with a source cell select it first; a negative from, as for drops, selects only
        // the target.
        if (move.from >= 0) select(move.from);
        select(move.to);
    }

    /** Idles the main looper until the computer's move or hint has landed. */
    void await() {
        // Up to 6000 rounds with a 10 ms sleep, about a minute, during which background work can
        // finish; each round idles the looper so its results get posted to the screen.
        for (int i = 0; i < 6000; i++) {
            ShadowLooper.idleMainLooper();
            if (!shows("电脑思考中") && !shows("正在查找提示")) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the computer did not move");
    }

    /**
     * Reads the activity's private match field, which holds the live game.
     */
    Match match() { return (Match) get(activity, "match"); }

    /** A field of the activity's GameAudio, such as its cue pool or music player. */
    Object audio(String field) { return get(get(activity, "audio"), field); }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses; any reflection
     * failure turns into a test failure.
     */
    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Position saved(int game) throws Exception {
        String text = preferences.getString("game." + game, null);
        // Null when no unfinished game is stored; Match.load may throw on text it cannot read.
        return text == null ? null : Match.load(text).position;
    }

    /** Stores the match as the game's unfinished one and continues it from the home screen. */
    void resume(Match match) throws Exception {
        // commit writes synchronously, so the save is in place before 继续上局 is pressed.
        preferences.edit().putString("game." + match.position.game, match.save()).commit();
        press(GAMES[match.position.game]);
        press("继续上局");
    }
}

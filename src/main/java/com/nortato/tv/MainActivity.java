/*
 * Runs the whole app in one activity, building the home menu, the per-game options screen and the
 * board screen in code and swapping them with setContentView. Settings and one unfinished match
 * per game live in SharedPreferences under keys ending in the game index, so options and resume
 * read back what startNew and save wrote. Board taps arrive through select and go through attempt
 * and play into the Match; changed then saves, redraws and may raise a result card. Computer moves
 * and hints run on one background thread, and each request carries a job number that cancelWork
 * bumps so stale results are dropped. Lifecycle callbacks stop thinking and audio while the
 * activity is not in front.
 */
package com.nortato.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;

/**
 * Implements BoardView.Actions so the board can report taps through select and hand focus to the
 * side buttons through controls.
 */
public final class MainActivity extends Activity
        implements BoardView.Actions {
    private static final int BG = 0xFF10221C;
    private static final int SURFACE = 0xFF20382D;
    private static final int GOLD = 0xFFE8B86E;
    private static final int MUTED = 0xFFB7C5AD;
    private static final int INK = 0xFFF9EDD3;
    /**
     * The index into GAMES is the game code used everywhere: 0 gomoku, 1 army chess, 2 Go, 3
     * Chinese chess, matching the p.game checks below.
     */
    private static final String[] GAMES =
            {"五子棋", "军棋", "围棋", "中国象棋"};
    /**
     * The index into LEVELS is the difficulty stored in the Match and passed to Opponent; hints
     * raise it to at least 2.
     */
    private static final String[] LEVELS = {"入门", "初级", "中级", "高级"};
    private static final String[] ARMY_MODES = {"明棋", "暗棋", "翻棋"};
    private static final String[] GO_SIZES = {"9 路", "13 路", "19 路"};
    /**
     * Parallel to GO_SIZES, so sizeIndex picks both the label and the width passed to
     * Rules.create.
     */
    private static final int[] SIZE = {9, 13, 19};

    /**
     * Only read on the UI thread; each search gets its own Random seeded from it, so the worker
     * never shares this instance.
     */
    private final Random random = new Random();
    /**
     * A single thread means at most one search runs at a time.
     */
    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    private SharedPreferences preferences;
    private GameAudio audio;
    /**
     * The result card shown over the board, or null; back, menu and tap handling all check it
     * first.
     */
    private View result;
    private Match match;
    private BoardView board;
    private TextView status;
    private TextView note;
    private LinearLayout actions;
    private FrameLayout field;
    /**
     * First button of the current action set; controls moves focus here.
     */
    private Button firstAction;
    private Future<?> work;

    /**
     * game, level, variant and sizeIndex are the current choices, read from preferences when
     * options restores them and written back by startNew.
     */
    private int game;
    private int level;
    private int variant;
    private int sizeIndex;
    /**
     * -1 means regular play; otherwise an index into Xiangqi.PUZZLES and Xiangqi.LIMITS.
     */
    private int puzzle = -1;
    /**
     * Board index of the chosen own piece, or -1 when nothing is selected.
     */
    private int selected = -1;
    /**
     * Generation counter; a finished search applies its result only if this still equals the id it
     * started with.
     */
    private int job;
    private boolean inGame, deploying, calculating, foreground;
    /**
     * True while the options screen is shown, so back returns to the home screen instead of
     * closing.
     */
    private boolean screenOptions;
    /**
     * Suggested move drawn on the board; cleared by play, undo and showBoard.
     */
    private Position.Move hint;

    /**
     * Callback that choose uses to hand back the picked list index.
     */
    private interface Pick { void set(int index); }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences("yaqi", MODE_PRIVATE);
        audio = new GameAudio(this, preferences);
        showHome();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(41) gives 82.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    private TextView text(String value, int size, int color) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(color);
        return t;
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dp(radius));
        box.setColor(color);
        return box;
    }

    /**
     * Creates a styled button, adds it to parent with vertical margins and returns it. The focused
     * state is added first because a StateListDrawable uses the first matching entry, so a focused
     * button stays gold even when pressed. The empty state array matches everything, so it must
     * come last.
     */
    private Button button(LinearLayout parent, String value, Runnable action) {
        Button b = new Button(this);
        b.setText(value);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setMinHeight(dp(41));
        b.setMinimumHeight(dp(41));
        b.setPadding(dp(13), dp(5), dp(13), dp(5));
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        int[] focused = {android.R.attr.state_focused};
        StateListDrawable look = new StateListDrawable();
        look.addState(focused, background(GOLD, 8));
        look.addState(new int[] {android.R.attr.state_pressed},
                background(0xFF57745C, 8));
        look.addState(new int[0], background(SURFACE, 8));
        b.setBackground(look);
        // Text turns dark on the gold focused background and light otherwise.
        int[][] states = {focused, new int[0]};
        int[] colors = {BG, INK};
        b.setTextColor(new ColorStateList(states, colors));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(4), 0, dp(4));
        parent.addView(b, p);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Replaces the screen with a titled menu and returns the scrollable column for the caller to
     * fill. The panel width is capped at the screen width: 840dp at density 1.5 is 1260px, which
     * is kept on a 1920px screen but cut to the screen width on a narrower one.
     */
    private LinearLayout menu(String title, String subtitle, int width) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        LinearLayout panel = column();
        panel.setPadding(dp(24), dp(20), dp(24), dp(16));
        root.addView(panel, new FrameLayout.LayoutParams(Math.min(dp(width),
                getResources().getDisplayMetrics().widthPixels),
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        TextView heading = text(title, 36, INK);
        heading.setTypeface(Typeface.create("serif", Typeface.BOLD));
        panel.addView(heading);
        TextView info = text(subtitle, 15, MUTED);
        info.setPadding(0, dp(2), 0, dp(12));
        // An empty subtitle collapses its row entirely.
        info.setVisibility(subtitle.isEmpty() ? View.GONE
                : View.VISIBLE);
        panel.addView(info);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        // Zero height with weight 1 lets the scroll area take all height left below the headings.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout content = column();
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        return content;
    }

    private void showHome() {
        // leave runs first so any search and music stop before the game screen is dropped.
        leave();
        screenOptions = false;
        match = null;
        LinearLayout box = menu("雅棋阁", "选择棋种", 840);
        LinearLayout first = new LinearLayout(this);
        LinearLayout second = new LinearLayout(this);
        box.addView(first);
        box.addView(second);
        String[] details = {"自由规则 / 黑方禁手", "明棋 / 暗棋 / 翻棋",
                "9 路 / 13 路 / 19 路", "人机对弈 / 残局"};
        Button focus = null;
        for (int i = 0; i < GAMES.length; i++) {
            // Lays the four games out as a 2x2 grid: indices 0 and 1 in the first row, 2 and 3 in
            // the second, with a right margin on even indices as the column gap.
            LinearLayout row = i < 2 ? first : second;
            LinearLayout cell = column();
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            p.setMargins(0, 0, dp(i % 2 == 0 ? 10 : 0), 0);
            row.addView(cell, p);
            // A final copy of the loop index for the lambda.
            int selectedGame = i;
            Button gameButton = button(cell,
                    GAMES[i] + "\n" + details[i],
                    () -> options(selectedGame, true));
            gameButton.setMinHeight(dp(91));
            gameButton.setTextSize(20);
            if (i == 0) focus = gameButton;
        }
        button(box, "声音设置",
                this::soundSettings);
        button(box, "关于与素材授权",
                () -> message("关于与素材授权",
                        "雅棋阁 · 离线人机棋室\n\n"
                                + "「将军」普通话录音：Lin Qiao，The Shtooka Project。原始录音未修改。\n"
                                + "CC BY-SA 3.0 US\n"
                                + "https://creativecommons.org/licenses/by-sa/3.0/us/\n"
                                + "https://commons.wikimedia.org/wiki/File:Zh-jiangjun.ogg\n\n"
                                + "象棋原创棋面采用 Yuji Boku 书写字形。字形来源按 SIL OFL 1.1 发布。"));
        // Starts D-pad focus on the first game.
        if (focus != null) focus.requestFocus();
    }

    /**
     * With restore true the saved settings are loaded and the puzzle choice reset. With false the
     * fields keep what a choose callback just set, so a pick survives the rebuild; it reaches
     * preferences only when startNew runs.
     */
    private void options(int selectedGame, boolean restore) {
        leave();
        screenOptions = true;
        match = null;
        game = selectedGame;
        if (restore) {
            level = preferences.getInt("level." + game, 0);
            variant = preferences.getInt("variant." + game, 0);
            sizeIndex = preferences.getInt("size." + game, 0);
            puzzle = -1;
        }
        LinearLayout box = menu(GAMES[game], "离线人机", 620);
        Button focus = null;
        // A saved match adds a continue button that takes initial focus instead of the start
        // button.
        String saved = preferences.getString("game." + game, null);
        if (saved != null) focus = button(box, "继续上局",
                () -> resume(saved));
        // Every setting button reopens options with restore false so its label shows the new
        // value.
        button(box, "难度 · " + LEVELS[level], () -> choose("人机难度", LEVELS, level,
                value -> {
                    level = value;
                    options(game, false);
                }));
        // variant means the rule set in gomoku and the mode index into ARMY_MODES in army chess.
        if (game == Position.GOMOKU) button(box, variant == 0 ? "规则 · 自由"
                        : "规则 · 黑方禁手",
                () -> choose("五子棋规则", new String[] {"自由", "黑方禁手"},
                        variant, value -> {
                            variant = value;
                            options(game, false);
                        }));
        if (game == Position.ARMY) button(box, "模式 · " + ARMY_MODES[variant],
                () -> choose("军棋模式", ARMY_MODES, variant,
                        value -> {
                            variant = value;
                            options(game, false);
                        }));
        if (game == Position.GO) button(box,
                "棋盘 · " + GO_SIZES[sizeIndex],
                () -> choose("围棋棋盘", GO_SIZES, sizeIndex,
                        value -> {
                            sizeIndex = value;
                            options(game, false);
                        }));
        if (game == Position.XIANGQI) {
            button(box, puzzle < 0 ? "模式 · 常规对弈"
                            : "残局 · " + Xiangqi.PUZZLES[puzzle],
                    this::puzzles);
        }
        Button start = button(box, "开始新局", this::startNew);
        button(box, "返回棋室", this::showHome);
        (focus == null ? start : focus).requestFocus();
    }

    /**
     * Shows a single-choice list; picking an item dismisses the dialog and then calls back. The
     * show listener styles the selector and moves focus and selection to the current item so a
     * remote can work the list.
     */
    private void choose(String title, String[] labels, int current,
            Pick changed) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setSingleChoiceItems(labels, current, (d, which) -> {
                    d.dismiss();
                    changed.set(which);
                })
                .setNegativeButton("取消", null).create();
        dialog.setOnShowListener(value -> {
            GradientDrawable look = background(0xFF3E4131, 7);
            look.setStroke(dp(2), GOLD);
            dialog.getListView().setSelector(look);
            dialog.getListView().requestFocus();
            dialog.getListView().setSelection(current);
        });
        dialog.show();
    }

    /**
     * The list is offset by one: entry 0 is regular play and entry i is puzzle i-1. So current is
     * puzzle+1 and the pick maps back by value-1; choosing entry 3 sets puzzle 2.
     */
    private void puzzles() {
        String[] labels = new String[Xiangqi.PUZZLES.length + 1];
        labels[0] = "常规对弈";
        for (int i = 1; i < labels.length; i++)
            labels[i] = Xiangqi.PUZZLES[i - 1] + " · 红先 "
                    + Xiangqi.LIMITS[i - 1] + " 步杀";
        choose("常规对弈与残局", labels, puzzle + 1,
                value -> {
                    puzzle = value - 1;
                    options(Position.XIANGQI, false);
                });
    }

    /**
     * Restores the options fields from the loaded match so labels and a later startNew agree with
     * it. For Go, width 9 maps to 0, 13 to 1 and any other width to 2.
     */
    private void resume(String saved) {
        try {
            match = Match.load(saved);
            level = match.level;
            variant = match.position.variant;
            puzzle = match.position.puzzle;
            if (game == Position.GO) sizeIndex = match.position.width == 9 ? 0
                    : (match.position.width == 13 ? 1 : 2);
            deploying = false;
            showBoard();
            // When Match.load sets this flag, the match is saved at once and the player is told it
            // restarts from the first move with the starting formation kept.
            if (match.restartedWithNewArmyRules) {
                save();
                message("军棋规则已更新",
                        "已保留这局的初始阵型，并按新规则从第一手开始。");
            }
        } catch (JSONException | RuntimeException failure) {
            // Any load failure discards the stored match so the broken entry is not offered again.
            preferences.edit().remove("game." + game).apply();
            options(game, false);
            message("无法恢复棋局", "可以开始一局新棋。");
        }
    }

    /**
     * Army chess in the open and dark modes starts with a deploying phase; flip mode, variant 2,
     * skips it. The settings are stored here, and saving the match waits until deployment ends.
     */
    private void startNew() {
        cancelWork();
        match = new Match(Rules.create(game, variant, SIZE[sizeIndex],
                puzzle, random), level);
        deploying = game == Position.ARMY && variant != Position.FLIP;
        preferences.edit().putInt("level." + game, level)
                .putInt("variant." + game, variant)
                .putInt("size." + game, sizeIndex).apply();
        if (!deploying) save();
        showBoard();
    }

    /**
     * Rebuilds the board screen and clears selection, hint and result. status, note and actions
     * must exist before drawActions and refresh use them. The final scheduleComputer starts a
     * search if the computer moves first.
     */
    private void showBoard() {
        inGame = true;
        selected = -1;
        hint = null;
        result = null;
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(BG);
        layout.setPadding(dp(12), dp(8), dp(24), dp(8));
        field = new FrameLayout(this);
        layout.addView(field, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        board = new BoardView(this, match.position, this);
        field.addView(board, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ScrollView sideScroll = new ScrollView(this);
        layout.addView(sideScroll, new LinearLayout.LayoutParams(
                dp(258), ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout side = column();
        side.setPadding(dp(6), dp(10), 0, dp(5));
        sideScroll.addView(side, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView heading = text(GAMES[game], 31, INK);
        heading.setTypeface(Typeface.create("serif", Typeface.BOLD));
        side.addView(heading);
        side.addView(text(modeText(), 15, MUTED));
        status = text("", 20, GOLD);
        status.setPadding(0, dp(12), 0, dp(2));
        side.addView(status);
        note = text("", 14, MUTED);
        note.setMinHeight(dp(45));
        side.addView(note);
        actions = column();
        side.addView(actions);
        setContentView(layout);
        drawActions();
        refresh("");
        board.requestFocus();
        audio.active(foreground);
        scheduleComputer();
    }

    /**
     * Later assignments override earlier ones: a Chinese chess puzzle shows its name and move
     * limit, and gomoku variant 1 shows the forbidden-move rule. The level is always appended.
     */
    private String modeText() {
        String mode = game == Position.ARMY ? ARMY_MODES[variant] : "人机";
        mode = game == Position.GO ? GO_SIZES[sizeIndex] : mode;
        if (game == Position.XIANGQI && puzzle >= 0) mode = Xiangqi.PUZZLES[puzzle]
                + " · 红先 " + Xiangqi.LIMITS[puzzle] + " 步杀";
        if (game == Position.GOMOKU && variant != 0) mode = "黑方禁手";
        return mode + "  /  " + LEVELS[level];
    }

    /**
     * Builds one of three button sets: deployment, end-of-game counting (state 1) or normal play.
     * Each sets firstAction to its first button.
     */
    private void drawActions() {
        actions.removeAllViews();
        Position p = match.position;
        if (deploying) {
            // Starting play wraps a copy of the arranged position in a new Match, so the formation
            // becomes the starting point. save works here because deploying was cleared first.
            firstAction = button(actions, "开始对弈", () -> {
                deploying = false;
                match = new Match(match.position.copy(), level);
                selected = -1;
                save();
                drawActions();
                refresh("");
                board.requestFocus();
            });
            button(actions, "换一套阵型", () -> {
                // Reshuffles the human side's formation in place on the shown position.
                Army.formation(p, p.human, random);
                selected = -1;
                refresh("");
                board.requestFocus();
            });
        } else if (p.state == Position.SCORING) {
            firstAction = button(actions, "确认数子", () -> {
                // Shows area scores with komi for confirmation; only the positive button applies
                // the score, and changed(true) redraws because the state changes.
                double[] score = Stones.area(p);
                new AlertDialog.Builder(this)
                        .setTitle("确认计分")
                        .setMessage("黑 " + score[0] + " · 白 "
                                + score[1] + "（含贴点）")
                        .setPositiveButton("确认", (d, which) -> {
                            Stones.score(p);
                            changed(true);
                        })
                        .setNegativeButton("返回棋盘", null).show();
            });
            button(actions, "继续对弈", () -> {
                // Returning to play resets state, pass count, reason and dead marks. The computer
                // is scheduled because it may be its turn.
                p.state = Position.PLAY;
                p.passes = 0;
                p.reason = "";
                Arrays.fill(p.dead, false);
                changed(true);
                scheduleComputer();
                board.requestFocus();
            });
            button(actions, "悔棋", this::undo);
        } else {
            firstAction = button(actions, "悔棋", this::undo);
            // Hints are offered unless the game is finished; passing exists only in Go while play
            // is on.
            if (p.state != Position.DONE) button(actions, "提示", this::recommend);
            if (game == Position.GO && p.state == Position.PLAY)
                button(actions, "停一手", () -> attempt(
                        new Position.Move(Position.DROP, Position.PASS)));
            button(actions, "重开", () -> new AlertDialog.Builder(this)
                    .setTitle("重开本局？")
                    .setPositiveButton("重开", (d, which) -> startNew())
                    .setNegativeButton("取消", null).show());
        }
        button(actions, "声音设置", this::soundSettings);
        button(actions, "返回选局", () -> options(game, false));
    }

    /**
     * Draws the board, then chooses status and note text by a fixed priority, so the order of
     * these checks decides what shows.
     */
    private void refresh(String message) {
        Position p = match.position;
        board.show(p, selected, hint, deploying);
        if (deploying) {
            status.setText("布阵");
            note.setText(message.isEmpty() ? "选中两枚己方棋子交换位置。"
                    : message);
            return;
        }
        // Status priority: result, counting, computer's turn, hint search, check in Chinese chess,
        // then the flip prompt at ply 0 in flip mode or the plain turn prompt.
        if (p.state == Position.DONE) status.setText(resultText(p));
        else if (p.state == Position.SCORING) status.setText("终局数子");
        else if (p.turn != p.human) status.setText("电脑思考中");
        else if (calculating) status.setText("正在查找提示");
        else if (p.game == Position.XIANGQI && Xiangqi.inCheck(p, p.turn))
            status.setText("请应将");
        else status.setText(p.game == Position.ARMY && p.variant == Position.FLIP && p.ply == 0
                    ? "翻一枚棋子决定阵营" : "轮到你");
        // Note priority: explicit message, counting help, flag route, position reason, enemy mine
        // count in army chess, then the move number.
        if (!message.isEmpty()) note.setText(message);
        else if (p.state == Position.SCORING)
            note.setText("选中一组死子做标记，再确认计分。");
        else if (p.game == Position.ARMY && p.state == Position.PLAY
                && p.flagCarrier[Army.team(p.human)] >= 0) {
            // The route is looked up by the flag origin and indexed by flagStep; at step 2 it
            // shows "2 / 4" and the name of checkpoint 2.
            int team = Army.team(p.human);
            int next = Army.checkpoints(p.human, p.flagOrigin[team])[
                    p.flagStep[team]];
            String route = "扛旗 " + p.flagStep[team] + " / 4"
                    + " · 下一站 " + Army.baseName(next);
            note.setText(p.reason.isEmpty() ? route
                    : route + "\n" + p.reason);
        }
        else if (!p.reason.isEmpty()) note.setText(p.reason);
        else if (p.game == Position.ARMY && p.state == Position.PLAY)
            note.setText("对方剩余 " + Army.mines(p, -p.human)
                    + " 枚地雷 · 返回键打开操作");
        else note.setText("第 " + (p.ply + 1)
                    + " 手  ·  返回键打开操作");
    }

    /**
     * Handles a board tap at index, branching on deployment, counting, finished state and whose
     * turn it is.
     */
    @Override
    public void select(int index) {
        Position p = match.position;
        if (deploying) {
            // The sign of a board value gives its side, so a product with human above zero means
            // an own piece; empty and enemy squares are rejected.
            if (p.board[index] * p.human <= 0) {
                refresh("请选择己方阵地内的棋子");
                return;
            }
            // The first tap selects, tapping it again deselects, and a second own piece swaps with
            // it only if each piece is allowed on the other's square.
            if (selected < 0) selected = index;
            else if (selected == index) selected = -1;
            else {
                int first = p.board[selected];
                int second = p.board[index];
                if (!Army.allowedInFormation(first, index)
                        || !Army.allowedInFormation(second, selected)) {
                    refresh("军旗须在大本营，地雷在后两排，炸弹不能放前排。");
                    return;
                }
                p.board[index] = first;
                p.board[selected] = second;
                selected = -1;
            }
            refresh("");
            return;
        }
        if (p.state == Position.SCORING) {
            // In counting, each tap toggles a dead group and is saved at once.
            Stones.toggleDead(p, index);
            save();
            refresh("");
            return;
        }
        if (p.state == Position.DONE) {
            // Once finished, a tap only closes the result card and moves focus to the buttons.
            if (result != null) dismissResult();
            controls();
            return;
        }
        if (p.turn != p.human) return;
        // Gomoku and Go place at the tapped point, using from value -2.
        if (p.game == Position.GOMOKU || p.game == Position.GO) {
            attempt(new Position.Move(Position.DROP, index));
            return;
        }
        // A hidden piece in flip mode is turned over instead of selected.
        if (p.game == Position.ARMY && p.variant == Position.FLIP
                && p.board[index] != 0
                && !p.visible[index]) {
            if (selected >= 0) {
                refresh("先取消选子，再翻暗棋。");
                return;
            }
            attempt(new Position.Move(Position.REVEAL, index));
            return;
        }
        // The flag carrier may move onto its own flag.
        if (p.game == Position.ARMY && selected >= 0
                && p.flagCarrier[Army.team(p.human)] == selected
                && p.board[index] == p.human * Army.FLAG) {
            attempt(new Position.Move(selected, index));
            return;
        }
        // Tapping an own piece toggles selection; any other square moves the selected piece there.
        if (p.board[index] * p.human > 0) {
            selected = selected == index ? -1 : index;
            refresh("");
        } else if (selected >= 0) {
            attempt(new Position.Move(selected, index));
        } else refresh("先选择自己的棋子");
    }

    /**
     * Ignores moves unless it is the human's turn in normal play. A non-empty Rules.error text is
     * shown instead of moving. cancelWork comes first so a pending hint search cannot land after
     * the move.
     */
    private void attempt(Position.Move move) {
        Position before = match.position;
        if (before.turn != before.human || before.state != Position.PLAY
                || deploying) return;
        String reason = Rules.error(before, move);
        if (!reason.isEmpty()) {
            refresh(reason);
            return;
        }
        cancelWork();
        play(move);
        // When play raised a result card, focus stays on its button.
        if (result == null) board.requestFocus();
        scheduleComputer();
    }

    /**
     * ply keeps the count from before apply; the move sound plays only if it changed afterward and
     * the move is not a pass (to == -1). A capture is a move onto an occupied square or, in Go, a
     * reason starting with the capture word; the second flag is a Chinese chess check against the
     * side now to move.
     */
    private void play(Position.Move move) {
        Position before = match.position;
        int oldState = before.state;
        int ply = before.ply;
        boolean capture = move.from >= 0
                && before.board[move.to] != 0;
        match.apply(move);
        selected = -1;
        hint = null;
        if (before.ply != ply && move.to != Position.PASS) audio.step(capture
                || before.game == Position.GO
                && before.reason.startsWith("提子"),
                before.game == Position.XIANGQI && Xiangqi.inCheck(before,
                        before.turn));
        // The buttons are rebuilt only when the state changed, such as entering counting or
        // finishing.
        changed(oldState != before.state);
    }

    private void changed(boolean redraw) {
        save();
        if (redraw) drawActions();
        refresh("");
        if (match.position.state == Position.DONE) showResult();
    }

    /**
     * Cancels any search first. If nothing can be undone, the computer is rescheduled because the
     * cancel may have stopped its turn. Otherwise the result card is removed, the match saved, and
     * the buttons rebuilt if undo left the finished or counting state.
     */
    private void undo() {
        Position before = match.position;
        cancelWork();
        if (deploying || !match.undo()) {
            refresh("还没有可以悔的棋");
            scheduleComputer();
            return;
        }
        dismissResult();
        selected = -1;
        hint = null;
        save();
        if (before.state != match.position.state) drawActions();
        refresh("已退回到你走棋");
        board.requestFocus();
    }

    private void recommend() {
        // Hints only on the human's turn during normal play, and never while another search runs.
        if (!inGame || deploying || calculating || match.position.state != Position.PLAY
                || match.position.turn != match.position.human) return;
        calculate(true);
    }

    private void scheduleComputer() {
        // The calculating check stops a second search being submitted while one runs; a
        // backgrounded activity never starts one.
        if (!inGame || !foreground || deploying || calculating
                || match.position.state != Position.PLAY
                || match.position.turn == match.position.human) return;
        calculate(false);
    }

    /**
     * Searches a copy so the worker never touches the live position. A hint uses at least level 2,
     * so level 0 becomes 2 while level 3 stays 3. The result is posted back to the UI thread.
     */
    private void calculate(boolean asHint) {
        int id = ++job;
        calculating = true;
        Position copy = match.position.copy();
        int chosenLevel = asHint ? Math.max(level, 2) : level;
        Random source = new Random(random.nextLong());
        refresh("");
        work = engine.submit(() -> {
            Position.Move move = Opponent.choose(copy, chosenLevel,
                    source);
            runOnUiThread(() -> {
                // A changed job means the search was cancelled or superseded, so its result is
                // thrown away.
                if (id != job || !inGame) return;
                calculating = false;
                if (asHint) {
                    // A null hint means no legal move; to == -1 means the suggestion is to pass.
                    hint = move;
                    refresh(move == null ? "当前没有可走的棋"
                            : move.to == Position.PASS ? "建议停一手"
                                    : "绿色标记是建议走法");
                    return;
                }
                if (move != null) {
                    play(move);
                    // Scheduling again lets the computer keep moving if the turn comes back to it.
                    scheduleComputer();
                } else if (match.position.game == Position.ARMY
                        && !Army.legalMoves(match.position,
                                match.position.human).isEmpty()) {
                    match.position.turn = match.position.human;
                    match.position.reason = "电脑无棋可走，跳过本手";
                    changed(false);
                } else {
                    Position p = match.position;
                    p.finish(p.game == Position.ARMY ? 0 : p.human, p.game == Position.ARMY
                            ? "双方均无棋可走" : "对方无棋可走");
                    changed(true);
                }
            });
        });
    }

    /**
     * Bumping job invalidates results already queued for the UI thread, which cancel(true) cannot
     * stop.
     */
    private void cancelWork() {
        job++;
        calculating = false;
        if (work != null) {
            work.cancel(true);
            work = null;
        }
    }

    /**
     * Nothing is stored while deploying. A finished match removes its entry so no continue button
     * appears; a JSON failure leaves the earlier save in place.
     */
    private void save() {
        if (deploying || match == null) return;
        try {
            if (match.position.state == Position.DONE)
                preferences.edit().remove("game." + game).apply();
            else preferences.edit()
                    .putString("game." + game, match.save()).apply();
        } catch (JSONException ignored) { }
    }

    @Override
    public void controls() {
        if (firstAction != null) firstAction.requestFocus();
    }

    /**
     * Back and menu share this order: drop the selection, close the result card, then switch focus
     * between board and buttons.
     */
    private void playMenu() {
        if (selected >= 0) {
            selected = -1;
            refresh("");
        } else if (result != null) {
            dismissResult();
            controls();
        } else if (board.hasFocus()) controls();
        else board.requestFocus();
    }

    @Override
    public boolean onKeyUp(int key, KeyEvent event) {
        if (inGame && key == KeyEvent.KEYCODE_MENU) {
            playMenu();
            return true;
        }
        return super.onKeyUp(key, event);
    }

    /**
     * Outside a game, back leaves options for home or closes from home. In a game, it runs
     * playMenu while something is selected, a card is shown or the board has focus; from the side
     * buttons it returns to options.
     */
    @Override
    public void onBackPressed() {
        if (!inGame) {
            if (screenOptions) {
                showHome();
                return;
            }
            super.onBackPressed();
        } else if (selected >= 0 || result != null
                || board.hasFocus()) {
            playMenu();
        } else options(game, false);
    }

    /**
     * Marks the game screen as left so late search results and scheduleComputer do nothing.
     */
    private void leave() {
        inGame = false;
        cancelWork();
        audio.active(false);
    }

    private String resultText(Position p) {
        // Winner 0 is a draw; puzzles get their own win and loss texts.
        if (p.winner == 0) return "和棋";
        if (p.puzzle >= 0) return p.winner == p.human
                ? "残局破解" : "挑战未成";
        return p.winner == p.human ? "你赢了" : "本局落败";
    }

    /**
     * Lays a result card over the board in field. A win scales up with a slight overshoot; a loss
     * or draw slides up and fades in. Focus moves to its button.
     */
    private void showResult() {
        dismissResult();
        Position p = match.position;
        LinearLayout card = column();
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(22), dp(14), dp(22), dp(16));
        boolean win = p.winner == p.human;
        int color = win ? GOLD
                : (p.winner == 0 ? MUTED : 0xFFF4B6A0);
        int fill = win ? 0xF5234939 : 0xF52E2D2B;
        card.setBackground(background(fill, 14));
        TextView title = text(resultText(p), 42, color);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        card.addView(title);
        TextView reason = text(p.reason, 18, INK);
        reason.setGravity(Gravity.CENTER);
        card.addView(reason);
        Button ok = button(card, "查看棋盘", () -> {
            dismissResult();
            board.requestFocus();
        });
        field.addView(card, new FrameLayout.LayoutParams(dp(295),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        result = card;
        card.setAlpha(0f);
        if (win) {
            card.setScaleX(0.76f);
            card.setScaleY(0.76f);
            card.animate().alpha(1f).scaleX(1f).scaleY(1f)
                    .setDuration(480)
                    .setInterpolator(new OvershootInterpolator(0.9f))
                    .start();
        } else {
            card.setTranslationY(dp(28));
            card.animate().alpha(1f).translationY(0)
                    .setDuration(360).start();
        }
        ok.requestFocus();
    }

    private void dismissResult() {
        if (result == null) return;
        // The animation is cancelled before removal so it does not keep running on a detached
        // view.
        result.animate().cancel();
        field.removeView(result);
        result = null;
    }

    private void message(String title, String body) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                .setPositiveButton("确定", null).show();
    }

    /**
     * Builds the sound dialog. The music label is updated through child 0 of box, which is that
     * button because it was added first. Music runs only when a game is showing and the activity
     * is in front.
     */
    private void soundSettings() {
        LinearLayout box = column();
        box.setPadding(dp(24), dp(12), dp(24), dp(10));
        Button music = button(box, audio.musicOn ? "暂停背景音乐"
                : "播放背景音乐", () -> {
                    audio.musicOn = !audio.musicOn;
                    audio.persist();
                    audio.active(inGame && foreground);
                    ((Button) box.getChildAt(0)).setText(
                            audio.musicOn ? "暂停背景音乐" : "播放背景音乐");
                });
        TextView amount = text("背景音乐音量 " + audio.volume + "%",
                17, 0xFFFFFFFF);
        amount.setPadding(0, dp(10), 0, 0);
        box.addView(amount);
        SeekBar slider = new SeekBar(this);
        slider.setMax(100);
        slider.setProgress(audio.volume);
        // Arrow keys move the 0 to 100 slider in steps of 5, and every change is applied at once.
        slider.setKeyProgressIncrement(5);
        slider.setContentDescription("背景音乐音量");
        box.addView(slider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(43)));
        slider.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int value,
                            boolean user) {
                        audio.setVolume(value);
                        amount.setText("背景音乐音量 " + value + "%");
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) { }
                });
        CheckBox effects = new CheckBox(this);
        effects.setText("落子与吃子音效");
        effects.setChecked(audio.effects);
        box.addView(effects);
        // Each checkbox change is persisted immediately.
        effects.setOnCheckedChangeListener((button, checked) -> {
            audio.effects = checked;
            audio.persist();
        });
        CheckBox speech = new CheckBox(this);
        speech.setText("象棋「将军」真人语音");
        speech.setChecked(audio.speech);
        box.addView(speech);
        speech.setOnCheckedChangeListener((button, checked) -> {
            audio.speech = checked;
            audio.persist();
        });
        new AlertDialog.Builder(this).setTitle("声音设置").setView(box)
                .setPositiveButton("完成", null).show();
        music.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        if (audio != null) audio.active(inGame);
        // Restarts the computer's turn that onPause cancelled; a cancelled hint search no longer
        // shows, and the note keeps its text.
        scheduleComputer();
        if (inGame && !calculating) refresh(note.getText().toString());
    }

    @Override
    protected void onPause() {
        foreground = false;
        // Cancelling here stops the computer from moving in the background.
        cancelWork();
        audio.active(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancelWork();
        // shutdownNow interrupts a running search so the thread does not outlive the activity.
        engine.shutdownNow();
        audio.close();
        super.onDestroy();
    }
}

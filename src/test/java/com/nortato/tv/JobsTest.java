/*
 * Tests each job through the app's own screens on a landscape 960 by 540 dp configuration. Each
 * case builds a fresh App, either starts a game from the options or plants one with App.resume,
 * then drives it by labels, remote keys and touches. Results are checked three ways: the text on
 * screen, the game stored in preferences through App.saved, and the live Match. Steps that wait
 * for a computer move or hint go through App.await.
 */
package com.nortato.tv;

import static com.nortato.tv.RulesTest.move;
import static com.nortato.tv.StonesTest.board;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** One test for each job in the app's job list, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class JobsTest {
    static int count(Position p, int side) {
        int n = 0;
        // Counts cells holding exactly this value, which for stone games is 1 or -1.
        for (int v : p.board) if (v == side) n++;
        return n;
    }

    /** A new gomoku game at 入门 where the human played the centre and the computer answered. */
    static App gomokuAfterOneRound() {
        App app = new App();
        // Gomoku at the first level with no extra option; select(7, 7) is cell 112 on the 15-wide
        // board.
        app.start(0, 0, -1, 0);
        app.select(7, 7);
        app.await();
        return app;
    }

    @Test
    public void startAndHome() {
        App app = new App();
        for (String label : new String[] {"雅棋阁", "五子棋", "军棋", "围棋", "中国象棋", "声音设置"})
            assertTrue(label, app.shows(label));
        app.press("关于与素材授权");
        assertTrue(app.dialogText().startsWith("关于与素材授权|雅棋阁"));
    }

    @Test
    public void optionsAreKeptPerGame() throws Exception {
        App app = new App();
        app.press("五子棋");
        app.press("难度 · 入门");
        // Four difficulty items; picking index 3 is what later shows as 高级.
        assertEquals(4, shadowOf(app.dialog()).getItems().length);
        app.pick(3);
        app.press("规则 · 自由");
        app.pick(1);
        app.press("开始新局");
        assertTrue(app.shows("黑方禁手  /  高级"));
        app.press("返回选局");
        app.press("返回棋室");
        app.press("军棋");
        // Army chess keeps its own level, untouched by the gomoku change.
        assertTrue(app.shows("难度 · 入门"));
        app.press("模式 · 明棋");
        app.pick(2);
        assertTrue(app.shows("模式 · 翻棋"));
        // BACK leaves the army options without starting a game.
        app.key(KeyEvent.KEYCODE_BACK);
        app.press("五子棋");
        assertTrue(app.shows("难度 · 高级"));
        assertTrue(app.shows("规则 · 黑方禁手"));
        app.press("返回棋室");
        app.press("围棋");
        app.press("棋盘 · 9 路");
        app.pick(1);
        app.press("开始新局");
        // Item 1 of the board list gives a 13-line Go board, read back from the stored game.
        assertEquals(13, app.saved(2).width);
        app.press("返回选局");
        app.press("返回棋室");
        app.press("中国象棋");
        app.press("模式 · 常规对弈");
        // Seven mode items; item 3 is stored as puzzle 2, since item 0 is normal play and item n
        // is puzzle n - 1.
        assertEquals(7, shadowOf(app.dialog()).getItems().length);
        app.pick(3);
        assertTrue(app.shows("残局 · 炮打中路"));
        app.press("开始新局");
        assertEquals(2, app.saved(3).puzzle);
        app.press("返回选局");
        app.press("返回棋室");
        app.press("围棋");
        assertTrue(app.shows("棋盘 · 13 路"));
    }

    @Test
    public void gomokuAgainstTheComputer() throws Exception {
        App app = gomokuAfterOneRound();
        Position p = app.saved(0);
        // The human stone is 1 at the centre, and the computer has answered with one stone of -1.
        assertEquals(1, p.board[112]);
        assertEquals(1, count(p, -1));
        app = new App();
        // Stones on 0 to 3 in the top row, so playing 4, 0 makes five; a finished game is removed
        // from preferences.
        app.resume(new Match(board(Position.GOMOKU, 0, 15, new int[] {0, 1, 2, 3}, new int[] {15, 16, 17, 18}), 0));
        app.select(4, 0);
        assertTrue(app.shows("你赢了"));
        assertTrue(app.shows("连成五子"));
        assertNull(app.saved(0));
        app = new App();
        // Variant 1 with stones on 110, 111 (row 7) and 82, 97 (column 7), so a stone on 112 makes
        // two threes at once and is refused, leaving the cell empty and the turn with the human.
        app.resume(new Match(board(Position.GOMOKU, 1, 15, new int[] {110, 111, 82, 97}, new int[] {0, 1, 2, 3}), 0));
        app.select(7, 7);
        assertTrue(app.shows("黑方三三禁手"));
        assertEquals(0, app.match().position.board[112]);
        assertTrue(app.shows("轮到你"));
    }

    @Test
    public void goCapturesPassesAndCounts() throws Exception {
        App app = new App();
        Position p = new Position(Position.GO, 0, 9, 9, -1);
        p.board[0] = -1;
        p.board[1] = 1;
        p.board[79] = -1;
        p.board[71] = -1;
        app.resume(new Match(p, 0));
        // Cell 80 is the corner whose neighbours 79 and 71 are both held by -1, so playing there
        // is refused.
        app.select(8, 8);
        assertTrue(app.shows("此处不能落子：禁入点或打劫"));
        // Cell 9 takes the last liberty of the stone on 0, whose other neighbour 1 is already the
        // human's.
        app.select(0, 1);
        SoundPool cues = (SoundPool) app.audio("cues");
        assertTrue(shadowOf(cues).wasResourcePlayed(R.raw.capture));
        app.await();
        // The computer may already have replied, so the capture note is read from the history.
        assertEquals("提子 1 枚", app.match().history.get(1).reason);
        assertEquals(0, app.saved(2).board[0]);

        app = new App();
        Position full = new Position(Position.GO, 0, 9, 9, -1);
        // All 81 cells are filled with 1 except two empty corners and a stone of -1 on 40.
        Arrays.fill(full.board, 1);
        full.board[0] = 0;
        full.board[80] = 0;
        full.board[40] = -1;
        app.resume(new Match(full, 0));
        app.press("停一手");
        // The human passes and the computer passes too, which opens counting.
        app.await();
        assertTrue(app.shows("终局数子"));
        app.press("继续对弈");
        assertTrue(app.shows("轮到你"));
        app.press("停一手");
        app.await();
        app.select(4, 4);
        // select(4, 4) is cell 40, which counting marks dead.
        assertTrue(app.match().position.dead[40]);
        app.press("确认数子");
        // Black gets 78 stones, 2 empty corners and the dead point on 40, 81 in all; white has no
        // points but the 6.5 of komi.
        assertEquals("确认计分|黑 81.0 · 白 6.5（含贴点）", app.dialogText());
        app.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.shows("你赢了"));
        assertNull(app.saved(2));
    }

    @Test
    public void chineseChessAgainstTheComputer() throws Exception {
        App app = new App();
        app.start(3, 0, -1, 0);
        // select(7, 7) is cell 70 on the 9-wide board; the marked destinations must equal the
        // legal moves from 70.
        app.select(7, 7);
        List<?> marked = (List<?>) App.get(app.board(), "destinations");
        assertEquals(Xiangqi.legalMoves(app.match().position, 1).stream()
                .filter(m -> m.from == 70).count(), marked.size());
        assertTrue(marked.contains(move(70, 67)));
        // Cell 50 is no legal target from 70, so the move is refused.
        app.select(5, 5);
        assertTrue(app.shows("此步不能走，请检查走法或先应将"));
        app.select(4, 7);
        app.await();
        // The human's move and the computer's reply.
        assertEquals(2, app.saved(3).moves.size());

        app = new App();
        Position p = new Position(Position.XIANGQI, 0, 9, 10, -1);
        // The king on 84 is in check along column 3 from the enemy rook on 39; the human rook sits
        // on 36 in the same row.
        p.board[84] = Xiangqi.KING;
        p.board[3] = -Xiangqi.KING;
        p.board[39] = -Xiangqi.ROOK;
        p.board[36] = Xiangqi.ROOK;
        app.resume(new Match(p, 0));
        assertTrue(app.shows("请应将"));
        // Moving the king from 84 to 75 stays on the rook's column, so it is refused.
        app.select(3, 9);
        app.select(3, 8);
        assertTrue(app.shows("此步不能走，请检查走法或先应将"));
        app.select(0, 4);
        // Taking the rook on 39 opens column 3 to the enemy king on 3, giving check, which plays
        // the check voice.
        app.select(3, 4);
        SoundPool cues = (SoundPool) app.audio("cues");
        assertTrue(shadowOf(cues).wasResourcePlayed(R.raw.check_voice));
        app.await();
        assertEquals(-Xiangqi.KING, app.saved(3).board[4]);
    }

    @Test
    public void chessDrillsAreMateInOne() throws Exception {
        App app = new App();
        app.press("中国象棋");
        for (int drill = 0; drill < Xiangqi.PUZZLES.length; drill++) {
            // Before any drill the button reads 模式; afterwards it starts with 残局.
            app.press(drill == 0 ? "模式" : "残局");
            // Item 0 is normal play, so drill n is item n + 1.
            app.pick(drill + 1);
            app.press("开始新局");
            Position p = app.match().position;
            Position.Move mate = null, other = null;
            for (Position.Move m : Xiangqi.legalMoves(p, 1)) {
                Position q = p.copy();
                Rules.apply(q, m);
                // Sorts each legal move into a mating one or any other.
                if (q.winner == 1) mate = m;
                else other = m;
            }
            assertNotNull(Xiangqi.PUZZLES[drill], mate);
            // Even drills play the mate and expect success; odd drills play another move and
            // expect failure.
            app.play(drill % 2 == 0 ? mate : other);
            assertTrue(app.shows(drill % 2 == 0 ? "残局破解" : "挑战未成"));
            app.press("返回选局");
        }
    }

    @Test
    public void armyDeploymentThenPlay() throws Exception {
        App app = new App();
        // Army chess, first level, item 1 of 模式, which opens the deployment screen.
        app.start(1, 0, 0, 1);
        assertTrue(app.shows("布阵"));
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(app.board().getContentDescription().toString().endsWith("暗子"));
        Position p = app.match().position;
        // The human's flag is in one of the two headquarters, 56 or 58.
        int flag = p.board[56] == Army.FLAG ? 56 : 58;
        app.select(flag);
        // Cell 32 breaks the deployment rule, so the move is refused.
        app.select(2, 6);
        assertTrue(app.shows("军旗须在大本营，地雷在后两排，炸弹不能放前排。"));
        app.select(flag);
        // Looks for two cells from 30 up holding different pieces of at least engineer rank, so
        // that swapping them is allowed and visible.
        int a = 30, b = 31;
        while (p.board[a] < Army.ENGINEER) a++;
        while (b == a || p.board[b] < Army.ENGINEER || p.board[b] == p.board[a]) b++;
        int first = p.board[a], second = p.board[b];
        app.select(a);
        app.select(b);
        // p is the live position object, so the swap shows without reading it again.
        assertEquals(first, p.board[b]);
        assertEquals(second, p.board[a]);
        int[] before = p.board.clone();
        app.press("换一套阵型");
        assertFalse(Arrays.equals(before, p.board));
        app.press("开始对弈");
        assertTrue(app.shows("轮到你"));
        app.play(Rules.legal(app.match().position, 1).get(0));
        app.await();
        assertEquals(2, app.saved(1).ply);
        // The computer may have moved any front piece, so the first enemy piece is looked at.
        Position played = app.match().position;
        int enemy = 0;
        while (played.board[enemy] * played.human >= 0) enemy++;
        app.select(enemy);
        assertTrue(app.board().getContentDescription().toString().endsWith("暗子"));
    }

    @Test
    public void armyFlipModeDecidesTheSideByTheFirstFlip() throws Exception {
        App app = new App();
        // Item 2 of 模式 is flip mode.
        app.start(1, 0, 0, 2);
        assertTrue(app.shows("翻一枚棋子决定阵营"));
        int piece = app.match().position.board[27];
        // Cell 27 is column 2, row 5 on the 5-wide board.
        app.select(2, 5);
        app.await();
        Position p = app.saved(1);
        assertTrue(p.visible[27]);
        assertEquals(Integer.signum(piece), p.human);
        // After the computer's reply the turn is back with the human, whichever side the flip
        // gave.
        assertEquals(p.human, p.turn);
        assertEquals(2, p.ply);
    }

    @Test
    public void computerPlaysEveryGameAtEveryLevelAndHints() throws Exception {
        for (int game = 0; game < 4; game++) {
            for (int level = 0; level < 4; level++) {
                App app = new App();
                // Army chess needs the mode option picked and 开始对弈 pressed, because it starts on
                // the deployment screen.
                app.start(game, level, game == 1 ? 0 : -1, 0);
                if (game == 1) app.press("开始对弈");
                app.play(Rules.legal(app.match().position, 1).get(0));
                app.await();
                Position p = app.match().position;
                assertEquals(game + "/" + level, 2, p.ply);
                assertEquals(p.human, p.turn);
                if (level == 0) {
                    app.press("提示");
                    app.await();
                    // Go may suggest a pass instead of a marked move.
                    assertTrue(app.shows("绿色标记是建议走法") || game == 2 && app.shows("建议停一手"));
                    assertNotNull(App.get(app.board(), "hint"));
                }
            }
        }
    }

    @Test
    public void undoReturnsToTheHumansTurn() throws Exception {
        App app = gomokuAfterOneRound();
        app.press("悔棋");
        assertTrue(app.shows("已退回到你走棋"));
        // One undo takes back both the computer's reply and the human's stone.
        assertEquals(0, count(app.saved(0), 1) + count(app.saved(0), -1));
        app.press("悔棋");
        assertTrue(app.shows("还没有可以悔的棋"));
    }

    @Test
    public void restartAsksFirst() throws Exception {
        App app = gomokuAfterOneRound();
        app.press("重开");
        assertTrue(app.dialogText().startsWith("重开本局？"));
        // Confirming the dialog restarts the game: ply falls to 0 and the centre is empty again.
        app.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, app.saved(0).ply);
        assertEquals(0, app.match().position.board[112]);
    }

    @Test
    public void unfinishedMatchesAreKeptAndRestored() throws Exception {
        App app = gomokuAfterOneRound();
        app.press("返回选局");
        app.press("继续上局");
        assertEquals(1, app.match().position.board[112]);
        assertEquals(2, app.match().position.ply);

        app = new App();
        // A cut-off JSON text cannot be loaded; the app reports it and deletes the key.
        app.preferences.edit().putString("game.2", "{\"game\":2").commit();
        app.press("围棋");
        app.press("继续上局");
        assertTrue(app.dialogText().startsWith("无法恢复棋局"));
        assertFalse(app.preferences.contains("game.2"));

        app = new App();
        Match old = new Match(Rules.create(Position.ARMY, Position.STANDARD, 5, -1, new Random(1)), 0);
        Position.Move first = Rules.legal(old.position, 1).get(0);
        old.apply(first);
        JSONObject data = new JSONObject(old.save());
        // Removing the rules marker makes the save look older, so the app restarts it and stores
        // it again marked with rule version 2.
        data.remove("armyRules");
        app.preferences.edit().putString("game.1", data.toString()).commit();
        app.press("军棋");
        app.press("继续上局");
        assertTrue(app.dialogText().startsWith("军棋规则已更新"));
        Position restarted = app.saved(1);
        assertEquals(0, restarted.ply);
        assertEquals(2, new JSONObject(app.preferences.getString("game.1", "")).getInt("armyRules"));
    }

    @Test
    public void resultCardShowsLossAndDrawAndCloses() throws Exception {
        App app = new App();
        // Level 3 with four in column 0 and four in row 14; the human plays the centre and the
        // computer completes a five.
        app.resume(new Match(board(Position.GOMOKU, 0, 15, new int[] {0, 30, 60, 90}, new int[] {210, 211, 212, 213}), 3));
        app.select(7, 7);
        app.await();
        assertTrue(app.shows("本局落败"));
        assertTrue(app.shows("连成五子"));
        app.press("查看棋盘");
        // Pressing 查看棋盘 hides the result card and gives the board focus.
        assertFalse(app.shows("查看棋盘"));
        assertTrue(app.board().hasFocus());

        app = new App();
        Match full = new Match(board(Position.GOMOKU, 0, 15, new int[0], new int[0]), 0);
        List<Integer> black = new ArrayList<>(), white = new ArrayList<>();
        for (int cell = 0; cell < 225; cell++)
            ((cell % 15 / 2 + cell / 15) % 2 == 0 ? black : white).add(cell);
        // 224 alternating drops use black.get(0) to black.get(111) and all 112 white cells, so
        // black.get(112) is the one empty cell, and filling it ends the game in a draw.
        for (int i = 0; i < 224; i++)
            full.apply(move(Position.DROP, (i % 2 == 0 ? black : white).get(i / 2)));
        app.resume(full);
        app.select(black.get(112));
        assertTrue(app.shows("和棋"));
        assertTrue(app.shows("棋盘已满"));
    }

    @Test
    public void soundSettingsAreKeptAndCuesPlay() {
        // A 4000 ms duration lets the shadow media player actually play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        App app = new App();
        MediaPlayer player = (MediaPlayer) app.audio("music");
        assertFalse(player.isPlaying());
        app.start(0, 0, -1, 0);
        // Music starts with a game, stops on pause and starts again on resume.
        assertTrue(player.isPlaying());
        app.controller.pause();
        assertFalse(player.isPlaying());
        app.controller.resume();
        assertTrue(player.isPlaying());
        app.select(7, 7);
        SoundPool cues = (SoundPool) app.audio("cues");
        assertTrue(shadowOf(cues).wasResourcePlayed(R.raw.place));
        app.await();
        app.press("声音设置");
        List<android.view.View> views = App.views(app.dialog().getWindow().getDecorView(), new ArrayList<>());
        Button music = null;
        SeekBar volume = null;
        List<CheckBox> boxes = new ArrayList<>();
        for (android.view.View v : views) {
            if (v instanceof CheckBox) boxes.add((CheckBox) v);
            else if (v instanceof Button && ((Button) v).getText().toString().endsWith("背景音乐")) music = (Button) v;
            if (v instanceof SeekBar) volume = (SeekBar) v;
        }
        assertEquals("暂停背景音乐", music.getText().toString());
        music.performClick();
        assertEquals("播放背景音乐", music.getText().toString());
        assertFalse(player.isPlaying());
        volume.setProgress(70);
        boolean shown = false;
        for (android.view.View v : views)
            shown |= v instanceof TextView && ((TextView) v).getText().toString().equals("背景音乐音量 70%");
        assertTrue(shown);
        // The first two check boxes are the effects and speech switches, as the preference checks
        // below show.
        boxes.get(0).performClick();
        boxes.get(1).performClick();
        assertFalse(app.preferences.getBoolean("music", true));
        assertEquals(70, app.preferences.getInt("volume", 0));
        assertFalse(app.preferences.getBoolean("effects", true));
        assertFalse(app.preferences.getBoolean("speech", true));
        app.answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(cues).clearPlayed();
        app.select(3, 3);
        // With effects off, placing a stone plays no place cue.
        assertFalse(shadowOf(cues).wasResourcePlayed(R.raw.place));
    }

    @Test
    public void remoteKeysAndTouch() throws Exception {
        App app = new App();
        app.start(0, 0, -1, 0);
        // The cursor starts at the centre, row 8 column 8 counted from one.
        assertTrue(app.board().getContentDescription().toString().startsWith("棋盘，第 8 行第 8 列"));
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        app.key(KeyEvent.KEYCODE_ENTER);
        app.await();
        // LEFT then ENTER plays cell 7 * 15 + 6 = 111.
        assertEquals(1, app.saved(0).board[111]);
        // Eight RIGHT presses reach the last column, and the ninth moves focus off the board onto
        // 悔棋.
        for (int i = 0; i < 9; i++) app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(app.find("悔棋").isFocused());
        // MENU moves focus between the board and 悔棋.
        app.key(KeyEvent.KEYCODE_MENU);
        assertTrue(app.board().hasFocus());
        app.key(KeyEvent.KEYCODE_MENU);
        assertTrue(app.find("悔棋").isFocused());
        app.key(KeyEvent.KEYCODE_MENU);
        // Each BACK goes one level out: off the board, to the options, then to the game list.
        app.key(KeyEvent.KEYCODE_BACK);
        assertFalse(app.board().hasFocus());
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.shows("开始新局"));
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.shows("选择棋种"));

        app.press("五子棋");
        app.press("继续上局");
        BoardView board = app.board();
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        float density = app.activity.getResources().getDisplayMetrics().density;
        // Redoes the board's grid geometry: a step is the shorter side, less 32 dp, divided by 15,
        // and 14 steps are centred.
        float step = Math.min(board.getWidth() - density * 32, board.getHeight() - density * 32) / 15;
        float left = (board.getWidth() - 14 * step) / 2, top = (board.getHeight() - 14 * step) / 2;
        long now = SystemClock.uptimeMillis();
        // 3.3 and 2.8 steps are nearest column 3 and row 3, cell 48.
        float x = left + 3.3f * step, y = top + 2.8f * step;
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(1, app.match().position.board[3 * 15 + 3]);
        app.await();
    }

    @Test
    public void pausingStopsTheComputerAndResumingRestartsIt() throws Exception {
        App app = new App();
        // Chinese chess at level 3; the two selects make the human's move, so ply is 1.
        app.start(3, 3, -1, 0);
        app.select(7, 7);
        app.select(4, 7);
        app.controller.pause();
        // About two seconds paused; the computer must not have moved.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, app.match().position.ply);
        app.controller.resume();
        app.await();
        assertEquals(2, app.match().position.ply);
        assertNotNull(app.saved(3));
        app.find("提示").performClick();
        // Pausing while a hint is being looked for, then resuming, gives the turn back to the
        // human.
        app.controller.pause().resume();
        assertTrue(app.shows("轮到你"));
    }
}

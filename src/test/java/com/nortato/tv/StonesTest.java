/*
 * Tests Stones directly on hand-built boards where 1 is a black stone and -1 a white one. It
 * covers gomoku forbidden shapes and five detection under variant 1 against variant 0, go
 * captures, suicide and ko played through Rules, and area scoring with dead groups and komi.
 */
package com.nortato.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StonesTest {
    static Position board(int game, int variant, int size, int[] black, int[] white) {
        Position p = new Position(game, variant, size, size, -1);
        for (int cell : black) p.board[cell] = 1;
        for (int cell : white) p.board[cell] = -1;
        return p;
    }

    static int at(int x, int y) { return y * 15 + x; }

    @Test
    public void blackForbiddenShapes() {
        // Black stones on row 7 at x 1-3 and 5-6, so playing x 4 makes six in a row.
        Position overline = board(Position.GOMOKU, 1, 15, new int[] {at(1, 7), at(2, 7), at(3, 7), at(5, 7), at(6, 7)}, new int[0]);
        assertEquals("黑方长连禁手", Stones.forbidden(overline, at(4, 7), 1));
        // Column 5 at rows 4-6 and the diagonal from (2,4) to (4,6) both become fours when (5,7)
        // is played.
        int[] fours = {at(5, 4), at(5, 5), at(5, 6), at(2, 4), at(3, 5), at(4, 6)};
        assertEquals("黑方四四禁手", Stones.forbidden(board(Position.GOMOKU, 1, 15, fours, new int[0]), at(5, 7), 1));
        int[] withFive = {at(5, 4), at(5, 5), at(5, 6), at(2, 4), at(3, 5), at(4, 6),
                at(1, 7), at(2, 7), at(3, 7), at(4, 7)};
        // Adding row 7 at x 1-4 makes (5,7) a five as well, which lifts the double-four ban.
        assertEquals("", Stones.forbidden(board(Position.GOMOKU, 1, 15, withFive, new int[0]), at(5, 7), 1));
        Position threes = board(Position.GOMOKU, 1, 15, new int[] {at(5, 7), at(6, 7), at(7, 5), at(7, 6)}, new int[0]);
        // Playing (7,7) makes a row three with (5,7) and (6,7) and a column three with (7,5) and
        // (7,6); the check must leave that cell empty afterwards.
        assertEquals("黑方三三禁手", Stones.forbidden(threes, at(7, 7), 1));
        assertEquals(0, threes.board[at(7, 7)]);
        assertEquals("", Stones.forbidden(threes, at(7, 7), -1));
        threes.board[at(8, 7)] = -1;
        assertEquals("", Stones.forbidden(threes, at(7, 7), 1));
        Position free = board(Position.GOMOKU, 0, 15, new int[] {at(5, 7), at(6, 7), at(7, 5), at(7, 6)}, new int[0]);
        assertEquals("", Stones.forbidden(free, at(7, 7), 1));
    }

    @Test
    public void overlineWinsOnlyWithoutTheRule() {
        int[] six = {at(1, 7), at(2, 7), at(3, 7), at(4, 7), at(5, 7), at(6, 7)};
        assertTrue(Stones.five(board(Position.GOMOKU, 0, 15, six, new int[0]), at(4, 7), 1));
        assertFalse(Stones.five(board(Position.GOMOKU, 1, 15, six, new int[0]), at(4, 7), 1));
        assertTrue(Stones.five(board(Position.GOMOKU, 1, 15, new int[0], six), at(4, 7), -1));
    }

    @Test
    public void goCapturesRefusesSuicideAndKo() {
        Position p = board(Position.GO, 0, 9, new int[] {0, 2}, new int[] {1});
        // On the 9-wide go board, black at 10 fills the last liberty of the white stone at 1, and
        // playGo returns how many stones it captured.
        assertEquals(1, Stones.playGo(p, 10, 1));
        assertEquals(0, p.board[1]);
        Position suicide = board(Position.GO, 0, 9, new int[0], new int[] {1, 9});
        assertEquals(-1, Stones.playGo(suicide, 0, 1));
        Position capture = board(Position.GO, 0, 9, new int[] {2, 10}, new int[] {1, 9});
        // Black at 0 first captures the white stone at 1, so the move is not suicide.
        assertEquals(1, Stones.playGo(capture, 0, 1));

        // . B W .
        // B W . W
        // . B W .
        Position ko = board(Position.GO, 0, 9, new int[] {1, 9, 19}, new int[] {2, 10, 12, 20});
        Rules.apply(ko, new Position.Move(Position.DROP, 11));
        assertEquals("提子 1 枚", ko.reason);
        // Black's stone at 11 has one liberty, the empty 10, so white retaking there at once is
        // refused as ko.
        assertEquals("此处不能落子：禁入点或打劫", Rules.error(ko, new Position.Move(Position.DROP, 10)));
        Rules.apply(ko, new Position.Move(Position.DROP, 80));
        Rules.apply(ko, new Position.Move(Position.DROP, 79));
        assertEquals("", Rules.error(ko, new Position.Move(Position.DROP, 10)));
    }

    @Test
    public void deadGroupsAndAreaScoreWithKomi() {
        int[] black = new int[9], white = new int[9];
        for (int y = 0; y < 9; y++) {
            black[y] = y * 9 + 2;
            white[y] = y * 9 + 3;
        }
        Position p = board(Position.GO, 0, 9, black, white);
        p.board[0] = -1;
        p.board[1] = -1;
        // Column 2 is black and column 3 white; white scores 11 stones, the 45 cells of columns
        // 4-8 and 6.5 komi, while the 16 empty cells left of black touch both colours and count
        // for neither side.
        assertArrayEquals(new double[] {9, 11 + 45 + 6.5}, Stones.area(p), 0);
        Stones.toggleDead(p, 0);
        assertTrue(p.dead[1]);
        // Marking the white pair dead makes columns 0 and 1 into 18 black points, giving 9 + 18 =
        // 27.
        assertArrayEquals(new double[] {27, 9 + 45 + 6.5}, Stones.area(p), 0);
        Stones.score(p);
        assertEquals(-1, p.winner);
        assertEquals("黑 27.0 · 白 60.5（含贴点）", p.reason);
        Stones.toggleDead(p, 1);
        assertFalse(p.dead[0]);
        // An empty 19 by 19 board gives black 0 and white 7.5 komi.
        assertArrayEquals(new double[] {0, 7.5}, Stones.area(new Position(Position.GO, 0, 19, 19, -1)), 0);
    }
}

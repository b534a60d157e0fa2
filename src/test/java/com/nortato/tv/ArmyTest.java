/*
 * Tests the army-chess rules on hand-built positions without any screen: road and rail moves,
 * engineer turns, clashes, mines and dark pieces, carrying the flag, and flip mode. army() gives
 * an empty board five columns by twelve rows, the sign of a board value gives the side, and moves
 * come from RulesTest.move.
 */
package com.nortato.tv;

import static com.nortato.tv.RulesTest.move;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.Test;

public class ArmyTest {
    static Position army(int variant) { return new Position(Position.ARMY, variant, 5, 12, -1); }

    static boolean reaches(Position p, int from, int to) {
        // The side is the sign of the piece on from; true only when movesFrom lists exactly this
        // move.
        return Army.movesFrom(p, from, Integer.signum(p.board[from])).contains(move(from, to));
    }

    @Test
    public void roadsRailsAndEngineerTurns() {
        assertTrue(Army.rail(25, 30));
        assertFalse(Army.rail(26, 31));
        assertFalse(Army.road(26, 31));
        assertFalse(Army.rail(0, 5));
        assertTrue(Army.road(5, 11));
        assertFalse(Army.road(6, 12));
        Position p = army(Position.STANDARD);
        // An ordinary piece on 5 runs along the rail to 50 and 9 but cannot turn off toward 29.
        p.board[5] = 6;
        assertTrue(reaches(p, 5, 50));
        assertTrue(reaches(p, 5, 9));
        assertFalse(reaches(p, 5, 29));
        // A friendly piece on 30 ends the run: 25 before it is reached, 35 beyond it is not.
        p.board[30] = 7;
        assertTrue(reaches(p, 5, 25));
        assertFalse(reaches(p, 5, 35));
        // The engineer, unlike the ordinary piece, turns on the rails and reaches both 29 and 54.
        p.board[5] = Army.ENGINEER;
        assertTrue(reaches(p, 5, 29));
        assertTrue(reaches(p, 5, 54));
        p.board[5] = Army.MINE;
        // A mine never moves.
        assertTrue(Army.movesFrom(p, 5, 1).isEmpty());
    }

    @Test
    public void clashesCampsAndMines() {
        // clash returns 1 when the attacker wins, 0 when both go and -1 when the defender wins: 12
        // beats 11, equal ranks trade, a bomb trades with anything, only the engineer beats a
        // mine.
        assertEquals(1, Army.clash(12, -11));
        assertEquals(0, Army.clash(7, -7));
        assertEquals(0, Army.clash(Army.BOMB, -12));
        assertEquals(1, Army.clash(Army.ENGINEER, -Army.MINE));
        assertEquals(-1, Army.clash(12, -Army.MINE));
        Position p = army(Position.STANDARD);
        p.board[30] = 9;
        p.board[25] = -10;
        p.board[31] = 8;
        p.board[36] = -5;
        p.board[35] = -Army.MINE;
        // The enemy on 36 stays out of reach from 31.
        assertFalse(reaches(p, 31, 36));
        assertEquals("只有工兵能挖雷", Rules.error(p, move(30, 35)));
        // The attacking 9 loses to the defending 10, so 30 empties, 25 keeps the defender and
        // reason records the result.
        Rules.apply(p, move(30, 25));
        assertEquals(0, p.board[30]);
        assertEquals(-10, p.board[25]);
        assertEquals("旅长 遇上 师长 · 防守方胜", p.reason);
        // The turn is set by hand so side 1 can move again without an enemy move.
        p.turn = 1;
        p.board[40] = Army.ENGINEER;
        Rules.apply(p, move(40, 35));
        assertEquals(Army.ENGINEER, p.board[35]);
        // After the engineer digs up the mine on 35, side -1 has no mines left.
        assertEquals(0, Army.mines(p, -1));
        Position dark = army(Position.DARK);
        dark.board[30] = 6;
        dark.board[25] = -Army.MINE;
        // In the dark variant a hidden mine can still be attacked; once it is visible the move is
        // no longer offered.
        assertTrue(reaches(dark, 30, 25));
        dark.visible[25] = true;
        assertFalse(reaches(dark, 30, 25));
    }

    /** The lowest rank takes the flag once the mines are gone and carries it through four headquarters. */
    @Test
    public void flagIsCarriedThroughTheFourHeadquarters() {
        Position p = army(Position.STANDARD);
        p.board[1] = -Army.FLAG;
        p.board[3] = -Army.MINE;
        p.board[6] = Army.ENGINEER;
        p.board[0] = 6;
        p.board[58] = Army.FLAG;
        p.board[24] = -5;
        // The mine on 3 must be dug out before the flag can be taken.
        assertEquals("先用工兵挖完对方的地雷", Rules.error(p, move(6, 1)));
        p.board[3] = 0;
        // Piece 6 outranks the engineer, so it may not take the flag.
        assertEquals("只有本方军衔最低的存活棋子能扛旗", Rules.error(p, move(0, 1)));
        // route[i] is played in turn, and steps[i] is the flagStep expected after it: the count
        // rises each time the carrier reaches the next marked headquarters.
        int[][] route = {{6, 1}, {1, 2}, {2, 3}, {3, 2}, {2, 1}, {1, 6}, {6, 51}, {51, 56}, {56, 57}, {57, 58}};
        int[] steps = {0, 0, 1, 1, 2, 2, 2, 3, 3, 4};
        for (int i = 0; i < route.length; i++) {
            Position.Move m = move(route[i][0], route[i][1]);
            assertEquals("", Rules.error(p, m));
            Rules.apply(p, m);
            assertEquals(steps[i], p.flagStep[0]);
            if (i == 0) {
                assertEquals("工兵 已扛旗，按标记依次到访四个大本营", p.reason);
                // A copy, so the lost-carrier case leaves the main line untouched.
                Position lost = p.copy();
                lost.board[2] = -9;
                Rules.apply(lost, move(2, 1));
                assertEquals(-Army.FLAG, lost.board[2]);
                assertEquals(-1, lost.flagCarrier[0]);
                assertTrue(lost.reason.endsWith("扛旗棋子阵亡，军旗回到原位或附近，进度清零"));
            }
            // The enemy piece shuffles between 24 and 19 to hand the turn back, except after the
            // last step.
            if (i + 1 < route.length) Rules.apply(p, i % 2 == 0 ? move(24, 19) : move(19, 24));
        }
        assertEquals(Position.DONE, p.state);
        assertEquals(1, p.winner);
        assertEquals("扛旗依次到访四个大本营", p.reason);
    }

    @Test
    public void flipModeHidesPiecesUntilTurned() {
        // Seed 3 fixes the shuffled layout, so cell 27 holds the same hidden piece on every run.
        Position p = Rules.create(Position.ARMY, Position.FLIP, 5, -1, new Random(3));
        int cell = 27;
        assertTrue(Army.movesFrom(p, cell, Integer.signum(p.board[cell])).isEmpty());
        assertEquals("", Rules.error(p, move(Position.REVEAL, cell)));
        int side = Integer.signum(p.board[cell]);
        Rules.apply(p, move(Position.REVEAL, cell));
        assertTrue(p.visible[cell]);
        // The first flip sets the human's side from the sign of the turned piece and passes the
        // turn to the other side.
        assertEquals(side, p.human);
        assertEquals(-side, p.turn);
        assertEquals("此步不能走", Rules.error(p, move(Position.REVEAL, cell)));
        List<Position.Move> moves = Army.legalMoves(p, p.turn);
        // In flip mode only reveals or moves from visible pieces are legal.
        for (Position.Move m : moves) assertTrue(m.from == Position.REVEAL || p.visible[m.from]);
    }
}

/*
 * Checks that Opponent.choose, at each level from 0 to 3 with a Random seeded by that level, takes
 * a winning gomoku point, blocks the other side's four and plays a xiangqi move that wins for red
 * at once.
 */
package com.nortato.tv;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class OpponentTest {
    static Position gomoku(int[] black, int[] white, int turn) {
        Position p = StonesTest.board(Position.GOMOKU, 0, 15, black, white);
        p.turn = turn;
        return p;
    }

    @Test
    public void everyLevelTakesAGomokuWinAndBlocksAFour() {
        for (int level = 0; level < 4; level++) {
            // Cells are y * 15 + x, so black's 210-213 is the bottom row at x 0-3 and 214
            // completes it, while white's 0-3 on the top row make 4 the winning point.
            Position win = gomoku(new int[] {210, 211, 212, 213, 100}, new int[] {0, 1, 2, 3}, -1);
            assertEquals(4, Opponent.choose(win, level, new Random(level)).to);
            Position block = gomoku(new int[] {210, 211, 212, 213}, new int[] {0, 1, 100}, -1);
            assertEquals(214, Opponent.choose(block, level, new Random(level)).to);
        }
    }

    @Test
    public void everyLevelTakesAnImmediateChessWin() {
        for (int level = 0; level < 4; level++) {
            Position p = new Position(Position.XIANGQI, 0, 9, 10, -1);
            p.board[86] = Xiangqi.KING;
            p.board[3] = -Xiangqi.KING;
            p.board[9] = Xiangqi.ROOK;
            p.board[53] = Xiangqi.ROOK;
            Position.Move move = Opponent.choose(p, level, new Random(level));
            Rules.apply(p, move);
            assertEquals(Position.DONE, p.state);
            assertEquals(1, p.winner);
        }
    }
}

/*
 * Checks Xiangqi.legal piece by piece, the rule that kings may not face each other, and, through
 * Rules.apply, endings by checkmate, stalemate and a move limit. Cells are y * 9 + x on a 9 by 10
 * board, with red pieces positive and red's side at rows 5-9.
 */
package com.nortato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XiangqiTest {
    static int at(int x, int y) { return y * 9 + x; }

    static Position kings(int red, int black) {
        Position p = new Position(Position.XIANGQI, 0, 9, 10, -1);
        p.board[red] = Xiangqi.KING;
        p.board[black] = -Xiangqi.KING;
        return p;
    }

    @Test
    public void piecesMoveByTheirRules() {
        Position p = kings(at(4, 9), at(3, 0));
        p.board[at(4, 5)] = Xiangqi.HORSE;
        p.board[at(4, 4)] = Xiangqi.PAWN;
        // The pawn at (4,4) stands on the horse's leg toward (3,3), while the path toward (2,4)
        // passes the free (3,5).
        assertFalse(Xiangqi.legal(p, at(4, 5), at(3, 3), 1));
        assertTrue(Xiangqi.legal(p, at(4, 5), at(2, 4), 1));
        p.board[at(2, 9)] = Xiangqi.ELEPHANT;
        assertTrue(Xiangqi.legal(p, at(2, 9), at(4, 7), 1));
        p.board[at(3, 8)] = Xiangqi.GUARD;
        // The guard on (3,8) blocks the elephant's eye, and the elephant at (2,5) may not cross
        // the river to row 3.
        assertFalse(Xiangqi.legal(p, at(2, 9), at(4, 7), 1));
        p.board[at(2, 5)] = Xiangqi.ELEPHANT;
        assertFalse(Xiangqi.legal(p, at(2, 5), at(4, 3), 1));
        assertFalse(Xiangqi.legal(p, at(3, 8), at(2, 7), 1));
        assertTrue(Xiangqi.legal(p, at(3, 8), at(4, 7), 1));
        assertTrue(Xiangqi.legal(p, at(4, 9), at(4, 8), 1));
        assertFalse(Xiangqi.legal(p, at(4, 9), at(4, 7), 1));
        // The pawn at row 4 has crossed the river and may step sideways; the one at row 6 may only
        // go forward.
        assertTrue(Xiangqi.legal(p, at(4, 4), at(3, 4), 1));
        p.board[at(0, 6)] = Xiangqi.PAWN;
        assertFalse(Xiangqi.legal(p, at(0, 6), at(1, 6), 1));
        assertFalse(Xiangqi.legal(p, at(0, 6), at(0, 7), 1));
        assertTrue(Xiangqi.legal(p, at(0, 6), at(0, 5), 1));
        p.board[at(7, 7)] = Xiangqi.CANNON;
        p.board[at(7, 0)] = -Xiangqi.ROOK;
        // The cannon moves like a rook but captures only over a screen, so the pawn at (7,3) makes
        // the capture legal and blocks the plain move to (7,1).
        assertFalse(Xiangqi.legal(p, at(7, 7), at(7, 0), 1));
        assertTrue(Xiangqi.legal(p, at(7, 7), at(7, 1), 1));
        p.board[at(7, 3)] = -Xiangqi.PAWN;
        assertTrue(Xiangqi.legal(p, at(7, 7), at(7, 0), 1));
        assertFalse(Xiangqi.legal(p, at(7, 7), at(7, 1), 1));
    }

    @Test
    public void kingsMayNotFaceEachOther() {
        Position p = kings(at(4, 9), at(4, 0));
        p.board[at(4, 5)] = Xiangqi.ROOK;
        assertFalse(Xiangqi.inCheck(p, 1));
        // With the rook as the only piece between the kings on column 4, it may move along the
        // column but not off it; with nothing between them, both sides count as in check.
        assertFalse(Xiangqi.legal(p, at(4, 5), at(3, 5), 1));
        assertTrue(Xiangqi.legal(p, at(4, 5), at(4, 2), 1));
        p.board[at(4, 5)] = 0;
        assertTrue(Xiangqi.inCheck(p, 1));
        assertTrue(Xiangqi.inCheck(p, -1));
    }

    @Test
    public void mateAndStalemateEndTheGame() {
        Position mate = kings(at(5, 9), at(3, 0));
        mate.board[at(0, 1)] = Xiangqi.ROOK;
        mate.board[at(8, 5)] = Xiangqi.ROOK;
        Rules.apply(mate, new Position.Move(at(8, 5), at(8, 0)));
        assertEquals(Position.DONE, mate.state);
        assertEquals(1, mate.winner);
        assertEquals("将死", mate.reason);

        Position stale = kings(at(5, 9), at(3, 0));
        stale.board[at(0, 1)] = Xiangqi.ROOK;
        stale.board[at(4, 5)] = Xiangqi.ROOK;
        // Black's king at (3,0) is not in check, but (4,0) and (3,1) are covered, and the side
        // left with no move loses instead of drawing.
        Rules.apply(stale, new Position.Move(at(5, 9), at(5, 8)));
        assertEquals(1, stale.winner);
        assertEquals("困毙", stale.reason);

        Position drill = Rules.create(Position.XIANGQI, 0, 9, 0, null);
        Rules.apply(drill, new Position.Move(at(4, 9), at(4, 8)));
        assertEquals(-1, drill.winner);
        // Created with 0 as its fourth argument, the game ends after red's first move with black
        // winning.
        assertEquals("未在限步内将死", drill.reason);
    }
}

/*
 * Exercises Rules and Position on short games: xiangqi repetition counting and the fifth-cycle
 * loss, the 60-round draw without captures, the strings Rules.error gives for refused moves, and
 * army games where a side without a move is skipped. Pieces are set by hand, positive for red and
 * negative for black.
 */
package com.nortato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    static Position.Move move(int from, int to) { return new Position.Move(from, to); }

    /** Kings apart and one rook each: red on 45, black on 44. */
    static Position rooks() {
        Position p = new Position(Position.XIANGQI, 0, 9, 10, -1);
        p.board[84] = Xiangqi.KING;
        p.board[5] = -Xiangqi.KING;
        p.board[45] = Xiangqi.ROOK;
        p.board[44] = -Xiangqi.ROOK;
        return p;
    }

    /** Red rook 45-46 and black rook 44-43 shuffle back and forth: a cycle of four moves. */
    @Test
    public void xiangqiRepetitionWarnsThenLosesOnTheFifthCycle() {
        Position p = rooks();
        Position.Move[] cycle = {move(45, 46), move(44, 43), move(46, 45), move(43, 44)};
        // Sixteen moves make four full cycles; each stays legal, and only the sixteenth, closing
        // the fourth cycle, sets the warning reason.
        for (int i = 0; i < 16; i++) {
            assertEquals("", Rules.error(p, cycle[i % 4]));
            Rules.apply(p, cycle[i % 4]);
            assertEquals(i == 15 ? "已重复四次，请换招" : "", p.reason);
        }
        assertEquals(Position.PLAY, p.state);
        assertTrue(p.startsFifthCycle(cycle[0]));
        assertFalse(p.startsFifthCycle(move(45, 36)));
        // Red, whose rook opens the cycle, loses as soon as it starts a fifth one, so winner is -1
        // and this move is not recorded, leaving 16.
        Rules.apply(p, cycle[0]);
        assertEquals(Position.DONE, p.state);
        assertEquals(-1, p.winner);
        assertEquals("第五次重复同一循环，判负", p.reason);
        assertEquals(16, p.moves.size());
    }

    @Test
    public void repetitionsCountsBackToBackCyclesEndingWithTheNextMove() {
        Position p = new Position(Position.XIANGQI, 0, 9, 10, -1);
        Position.Move a = move(1, 2), b = move(3, 4), c = move(5, 6);
        p.moves.add(a);
        p.moves.add(b);
        p.moves.add(a);
        // History a b a followed by b closes two back-to-back a b cycles; c matches no cycle and
        // counts only as 1.
        assertEquals(2, p.repetitions(b));
        assertEquals(1, p.repetitions(c));
        p.moves.add(b);
        p.moves.add(a);
        assertEquals(3, p.repetitions(b));
    }

    @Test
    public void sixtyQuietRoundsDraw() {
        Position p = rooks();
        // The count is in half-moves: 119 plus this non-capturing rook move reaches 120, which is
        // 60 rounds.
        p.quiet = 119;
        Rules.apply(p, move(45, 36));
        assertEquals(Position.DONE, p.state);
        assertEquals(0, p.winner);
        assertEquals("双方连续 60 回合未吃子", p.reason);
    }

    @Test
    public void errorsExplainRefusals() {
        Position go = Rules.create(Position.GO, 0, 9, -1, null);
        assertEquals("", Rules.error(go, move(Position.DROP, Position.PASS)));
        assertTrue(Rules.legal(go, 1).contains(move(Position.DROP, Position.PASS)));
        // A 9 by 9 board has cells 0 to 80, so 81 lies off the board.
        assertEquals("请选择有效的棋盘位置", Rules.error(go, move(Position.DROP, 81)));
        Rules.apply(go, move(Position.DROP, 40));
        assertEquals("此处已有棋子", Rules.error(go, move(Position.DROP, 40)));
        go.state = Position.SCORING;
        assertEquals("对局已结束", Rules.error(go, move(Position.DROP, 41)));
        assertTrue(Rules.legal(go, -1).isEmpty());
    }

    /** When the other side has no move, the mover moves again; when neither has one, a draw. */
    @Test
    public void armySideWithoutMovesIsSkipped() {
        Position p = new Position(Position.ARMY, Position.STANDARD, 5, 12, -1);
        p.board[30] = 6;
        p.board[1] = -Army.FLAG;
        p.board[3] = -Army.MINE;
        // Black holds only a flag and a mine, and after red's move the turn stays with red, so
        // those pieces give black no move.
        Rules.apply(p, move(30, 25));
        assertEquals(Position.PLAY, p.state);
        assertEquals(1, p.turn);
        p.board[25] = 0;
        p.board[30] = Army.BOMB;
        p.board[20] = -Army.BOMB;
        Rules.apply(p, move(30, 25));
        assertEquals(-1, p.turn);
        // After black's bomb moves onto 25, neither side has a move, which ends the game as a
        // draw.
        Rules.apply(p, move(20, 25));
        assertEquals(Position.DONE, p.state);
        assertEquals(0, p.winner);
        assertEquals("双方均无棋可走", p.reason);
    }
}

/*
 * Creates, lists, checks and applies moves for four games chosen by an integer code: 0 is a
 * five-in-a-row game on a 15 by 15 grid, 2 is Go on a square board of the chosen size, 3 is
 * Xiangqi with optional drill layouts, and every other code goes to Army. Each method first
 * branches on that code and then hands off to Stones, Xiangqi or Army. The probing checks in legal
 * and error either work on a copy or restore the board afterwards. apply expects a move that error
 * has already accepted, and it alone updates history, ply and turn.
 */
package com.nortato.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Unified rule entry for every game. */
final class Rules {
    private Rules() { }

    /** Creates the initial position for the selected game and options. */
    static Position create(int game, int variant, int size, int puzzle, Random random) {
        // Only Xiangqi receives the puzzle index; the other games get -1, so Xiangqi.setup's
        // puzzle >= 0 test only ever sees a drill for game 3.
        return switch (game) {
            case Position.GOMOKU -> new Position(game, variant, 15, 15, -1);
            case Position.GO -> new Position(game, variant, size, size, -1);
            case Position.XIANGQI -> {
                Position value = new Position(game, variant, 9, 10, puzzle);
                Xiangqi.setup(value);
                yield value;
            }
            // Game 1 and any unknown code land here, and this is the only branch that uses random.
            default -> {
                Position value = new Position(game, variant, 5, 12, -1);
                Army.setup(value, random);
                yield value;
            }
        };
    }

    /** Returns every legal move for the side to act. */
    static List<Position.Move> legal(Position value, int side) {
        // Any nonzero state counts as finished. A fresh empty list is returned so callers may
        // modify it.
        if (value.state != Position.PLAY) return new ArrayList<>();
        if (value.game == Position.XIANGQI) return Xiangqi.legalMoves(value, side);
        if (value.game == Position.ARMY) return Army.legalMoves(value, side);

        List<Position.Move> moves = new ArrayList<>();
        // In the stone games every empty cell is a candidate. Five-in-a-row accepts it when
        // forbidden returns an empty reason; Go accepts it when playGo on a copy returns a capture
        // count of 0 or more, since -1 marks suicide or a ko repeat. The copy matters because
        // playGo writes the stone and removes captures.
        for (int cell = 0; cell < value.board.length; cell++) {
            if (value.board[cell] != 0) continue;
            if (value.game == Position.GOMOKU && Stones.forbidden(value, cell, side).isEmpty()) {
                moves.add(new Position.Move(Position.DROP, cell));
            }
            if (value.game == Position.GO && Stones.playGo(value.copy(), cell, side) >= 0) {
                moves.add(new Position.Move(Position.DROP, cell));
            }
        }
        // Go always allows passing.
        if (value.game == Position.GO) moves.add(new Position.Move(Position.DROP, Position.PASS));
        return moves;
    }

    /** Returns an empty string after validation, or the player-facing illegal-move reason. */
    static String error(Position value, Position.Move move) {
        // The order matters. Finished games reject everything, and a Go pass (to == -1) is
        // accepted before the range check that would otherwise refuse -1.
        if (value.state != Position.PLAY) return "对局已结束";
        if (value.game == Position.GO && move.to == Position.PASS) return "";
        if (move.to < 0 || move.to >= value.board.length) return "请选择有效的棋盘位置";

        if (value.game == Position.GOMOKU || value.game == Position.GO) {
            if (value.board[move.to] != 0) return "此处已有棋子";
            if (value.game == Position.GOMOKU) {
                // forbidden's result is already the reason text, empty when the move is allowed.
                return Stones.forbidden(value, move.to, value.turn);
            }
            return Stones.playGo(value.copy(), move.to, value.turn) >= 0
                    ? "" : "此处不能落子：禁入点或打劫";
        }
        if (value.game == Position.XIANGQI) {
            // from must be checked as nonnegative first because Xiangqi.legal indexes board[from].
            return move.from >= 0 && Xiangqi.legal(value, move.from, move.to, value.turn)
                    ? "" : "此步不能走，请检查走法或先应将";
        }
        // Flipping a hidden piece is always allowed.
        if (move.from == Position.REVEAL && value.variant == Position.FLIP
                && value.board[move.to] != 0 && !value.visible[move.to]) {
            return "";
        }
        if (move.from < 0) return "此步不能走";
        // contains compares moves with Move's equals, so a move built elsewhere with the same
        // fields still matches.
        return Army.movesFrom(value, move.from, value.turn).contains(move)
                ? "" : Army.blockedMessage(value, move);
    }

    /** Applies a move to the position. */
    static void apply(Position value, Position.Move move) {
        // The previous reason is cleared for every game except game 1, so only this move's message
        // remains.
        if (value.game != Position.ARMY) value.reason = "";
        // The repetition loss applies only to the human's Xiangqi moves and is checked before the
        // board changes. On this return no move is recorded, and ply and turn stay unchanged.
        if (value.game == Position.XIANGQI && value.turn == value.human
                && value.startsFifthCycle(move)) {
            value.finish(-value.human, "第五次重复同一循环，判负");
            return;
        }

        if (value.game == Position.GOMOKU) {
            value.board[move.to] = value.turn;
            if (Stones.five(value, move.to, value.turn)) {
                value.finish(value.turn, "连成五子");
            } else if (value.ply + 1 == value.board.length) {
                value.finish(0, "棋盘已满");
            }
        } else if (value.game == Position.GO) {
            if (move.to == Position.PASS) {
                // A pass clears the ko snapshot, so the next stone cannot be refused as a repeat.
                // Two passes in a row set state 1, which legal and error treat as finished.
                value.ko = null;
                value.passes++;
                value.reason = value.turn == value.human ? "你停一手" : "电脑停一手";
                if (value.passes == 2) value.state = Position.SCORING;
            } else {
                // The board from before this stone becomes the ko snapshot, and playGo refuses any
                // later move that recreates it exactly. This blocks an immediate recapture.
                int[] before = value.board.clone();
                int capture = Stones.playGo(value, move.to, value.turn);
                value.ko = before;
                value.passes = 0;
                if (capture > 0) value.reason = "提子 " + capture + " 枚";
            }
        } else if (value.game == Position.XIANGQI) {
            // quiet counts consecutive non-capturing moves. It must be read before the board
            // changes, because afterwards the target cell holds the mover.
            value.quiet = value.board[move.to] == 0 ? value.quiet + 1 : 0;
            value.board[move.to] = value.board[move.from];
            value.board[move.from] = 0;
            // These checks look at the opponent after the move. No replies while in check is mate,
            // and no replies without check is stalemate; both are wins for the mover. In a drill,
            // stalemate instead counts as the human failing.
            boolean check = Xiangqi.inCheck(value, -value.turn);
            boolean mate = Xiangqi.legalMoves(value, -value.turn).isEmpty();
            if (mate) {
                if (value.puzzle >= 0 && !check) value.finish(-value.human, "未在限步内将死");
                else value.finish(value.turn, check ? "将死" : "困毙");
            } else if (value.puzzle >= 0 && value.turn == value.human
                    && value.ply / 2 + 1 >= Xiangqi.LIMITS[value.puzzle]) {
                value.finish(-value.human, "未在限步内将死");
            } else if (value.quiet >= 120) {
                value.finish(0, "双方连续 60 回合未吃子");
            } else if (value.repetitions(move) >= 4) {
                // A fourth repetition only sets a warning. The loss comes from startsFifthCycle at
                // the top on the next repeat.
                value.reason = "已重复四次，请换招";
            }
        } else {
            Army.apply(value, move);
            if (value.state == Position.PLAY && value.quiet >= 100) {
                value.finish(0, "连续 50 回合无交战、翻子或扛旗进展");
            }
            // If the opponent has no moves but the mover does, turn is flipped here and flipped
            // again below, so the same side moves again. If both sides are stuck, the game is a
            // draw.
            if (value.state == Position.PLAY
                    && Army.legalMoves(value, -value.turn).isEmpty()) {
                if (Army.legalMoves(value, value.turn).isEmpty()) {
                    value.finish(0, "双方均无棋可走");
                } else {
                    value.turn = -value.turn;
                }
            }
        }
        // These steps run for every game, including one that just finished; only the early
        // repetition return skips them.
        value.moves.add(move);
        value.ply++;
        value.turn = -value.turn;
    }
}

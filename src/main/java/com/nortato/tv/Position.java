/*
 * Holds the board and match state for all four games in flat arrays indexed y × width + x. It also
 * keeps the move history that the repetition checks read. copy duplicates the arrays and the
 * history list, but ko is assigned by reference, so the copy and the original share that array.
 * Group flood-fills a connected region from one cell and counts its liberties.
 */
package com.nortato.tv;

import java.util.ArrayList;
import java.util.List;

/** Match state shared by every game. */
final class Position {
  static final int GOMOKU = 0, ARMY = 1, GO = 2, XIANGQI = 3;
  static final int STANDARD = 0, DARK = 1, FLIP = 2;
  static final int PLAY = 0, SCORING = 1, DONE = 2;
  /**
   * These values are negative so they never collide with cell indices; a go move is Move(DROP,
   * cell) and a pass is Move(DROP, PASS).
   */
  static final int PASS = -1, DROP = -2, REVEAL = -3;

  static final class Move {
    final int from, to;
    Move(int from, int to) { this.from = from; this.to = to; }
    @Override public boolean equals(Object o) {
      if (!(o instanceof Move)) return false;
      Move m = (Move) o;
      return from == m.from && to == m.to;
    }
    /**
     * Built from the same two fields as equals, so equal moves hash alike.
     */
    @Override public int hashCode() { return from * 397 + to; }
  }

  static final class Group {
    int liberties, count; boolean black, white; final int[] cells;
    Group(int capacity) { cells = new int[capacity]; }
    /**
     * Breadth-first fill that uses cells as its queue. Every neighbour is marked seen at most
     * once, so each empty point adds a single liberty. Starting from an empty cell, it collects
     * the empty region and records whether 1 (black) or any other nonzero value (white) borders
     * it.
     */
    static Group collect(Position p, int start) {
      Group g = new Group(p.board.length);
      boolean[] seen = new boolean[p.board.length]; int side = p.board[start];
      seen[start] = true; g.cells[g.count++] = start;
      for (int i = 0; i < g.count; i++) for (int n : p.neighbors(g.cells[i])) {
        if (n < 0 || seen[n]) continue; seen[n] = true;
        int v = p.board[n];
        if (v == side) g.cells[g.count++] = n;
        else if (v == 0) g.liberties++;
        else if (v == 1) g.black = true;
        else g.white = true;
      }
      return g;
    }
    void clear(Position p) { for (int i = 0; i < count; i++) p.board[cells[i]] = 0; }
  }

  final int game, variant, width, height, puzzle;
  final int[] board;
  final boolean[] visible, dead;
  final int[] flagCarrier = {-1, -1}, flagOrigin = {-1, -1};
  final int[] flagUnder = {-1, -1}, flagStep = new int[2];
  int[] ko;
  int turn = 1, human = 1, state, winner, passes, quiet, ply;
  String reason = "";
  final List<Move> moves = new ArrayList<>();

  Position(int game, int variant, int width, int height, int puzzle) {
    this.game = game; this.variant = variant; this.width = width; this.height = height;
    this.puzzle = puzzle; board = new int[width * height]; visible = new boolean[board.length];
    dead = new boolean[board.length];
  }

  Position copy() {
    Position q = new Position(game, variant, width, height, puzzle);
    System.arraycopy(board, 0, q.board, 0, board.length);
    System.arraycopy(visible, 0, q.visible, 0, board.length);
    System.arraycopy(dead, 0, q.dead, 0, board.length);
    System.arraycopy(flagCarrier, 0, q.flagCarrier, 0, 2);
    System.arraycopy(flagOrigin, 0, q.flagOrigin, 0, 2);
    System.arraycopy(flagUnder, 0, q.flagUnder, 0, 2);
    System.arraycopy(flagStep, 0, q.flagStep, 0, 2);
    q.moves.addAll(moves); q.ko = ko; q.turn = turn; q.state = state; q.winner = winner;
    q.passes = passes; q.quiet = quiet; q.ply = ply; q.human = human; q.reason = reason;
    return q;
  }

  void finish(int winner, String reason) { state = DONE; this.winner = winner; this.reason = reason; }
  boolean inside(int x, int y) { return x >= 0 && y >= 0 && x < width && y < height; }
  int at(int x, int y) { return y * width + x; }
  int[] neighbors(int i) {
    int x = i % width, y = i / width;
    // Gives left, right, up and down in that order, with -1 for any side off the board.
    return new int[]{x > 0 ? i - 1 : -1, x + 1 < width ? i + 1 : -1,
        y > 0 ? i - width : -1, y + 1 < height ? i + width : -1};
  }

  // Largest number of back-to-back repeats of an even-length cycle ending
  // with the next move.
  int repetitions(Move next) {
    // Only even cycle lengths are tried, with the proposed move treated as the last entry.
    // Example: history A,B,A,B with next A compares the final (B,A) against the earlier (B,A), so
    // repeated becomes 2 and the result is 2.
    int total = moves.size() + 1, result = 1;
    for (int cycle = 2; cycle * 2 <= total; cycle += 2) {
      int repeated = 1;
      for (int start = total - cycle * 2; start >= 0; start -= cycle) {
        boolean same = true;
        for (int i = 0; i < cycle; i++) {
          Move now = total - cycle + i == total - 1 ? next
              : moves.get(total - cycle + i);
          if (!now.equals(moves.get(start + i))) { same = false; break; }
        }
        if (!same) break;
        repeated++;
      }
      result = Math.max(result, repeated);
    }
    return result;
  }

  // True when the next move reaches five repeats, or when it opens a fifth
  // cycle after four periodic cycles of the same length.
  boolean startsFifthCycle(Move next) {
    // The loop's case needs the last 4 × cycle moves to be periodic with period cycle and next to
    // equal the first of them, which would begin the fifth copy.
    if (repetitions(next) >= 5) return true;
    int before = moves.size();
    for (int cycle = 2; cycle * 4 <= before; cycle += 2) {
      int start = before - cycle * 4;
      if (!next.equals(moves.get(start))) continue;
      boolean period = true;
      for (int i = start + cycle; i < before; i++) {
        if (!moves.get(i).equals(moves.get(i - cycle))) { period = false; break; }
      }
      if (period) return true;
    }
    return false;
  }
}

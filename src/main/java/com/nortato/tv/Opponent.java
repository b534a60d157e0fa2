/*
 * Picks the computer's move for gomoku, go, xiangqi and the army game. A per-game scorer turns
 * every candidate into a scored option, and choose then sorts them best first. It keeps a small
 * pool of near-best options and samples one with weights that fall off exponentially. The level
 * must be 0 to 3 because it indexes every tuning array, and higher levels use smaller pools and
 * tighter spreads. The gomoku and xiangqi scorers write trial moves onto the caller's board and
 * undo them before returning, so the Position must not be read elsewhere during a call.
 */
package com.nortato.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Scores every legal move for the side to move and picks one at random,
 *  weighted toward the best, from a pool whose size and spread depend on the level. */
final class Opponent {
  /**
   * Score of an immediate win; any score at or above half of it counts as winning when the pool is
   * built.
   */
  private static final int WIN = 10_000_000;
  /**
   * Per-level cap on how many top options can be sampled.
   */
  private static final int[] POOL = {9, 6, 4, 3};
  /**
   * Lower bound on the spread, so that near-zero best scores still leave room for alternatives.
   */
  private static final int[] MIN_SPREAD = {12, 8, 5, 3};
  /**
   * The army game uses this fixed spread per level instead of one scaled by the best score.
   */
  private static final int[] ARMY_SPREAD = {105, 70, 42, 25};
  /**
   * Fraction of the best score's magnitude that is allowed below it.
   */
  private static final double[] SPREAD = {.43, .27, .14, .07};

  private static final class Option {
    final Position.Move move;
    double score;
    Option(Position.Move move, double score) { this.move = move; this.score = score; }
  }

  private Opponent() {}

  /**
   * Returns null when the scorer yields no options. Example at level 3 with a best score of 1000:
   * spread = max(3, 1000 × .07) = 70. An option at 965 gets weight exp(-2 × 35 / 70) ≈ 0.37
   * against 1 for the best, while one at 920 is 80 below the best and ends the pool.
   */
  static Position.Move choose(Position p, int level, Random random) {
    List<Option> options;
    if (p.game == Position.GOMOKU) options = gomoku(p, level);
    else if (p.game == Position.GO) options = go(p, level);
    else if (p.game == Position.XIANGQI) options = xiangqi(p, level);
    else options = army(p, level, random);
    if (options.isEmpty()) return null;
    Collections.sort(options, (a,b) -> Double.compare(b.score, a.score));
    double best = options.get(0).score;
    double spread = p.game == Position.ARMY ? ARMY_SPREAD[level]
        : Math.max(MIN_SPREAD[level], Math.abs(best) * SPREAD[level]);
    List<Option> pool = new ArrayList<>();
    for (Option o : options) {
      if (pool.size() >= POOL[level]) break;
      // Once a winning option exists, non-winning options are never sampled.
      if (best >= WIN / 2 && o.score < WIN / 2) break;
      if (best - o.score > spread) break;
      pool.add(o);
    }
    double[] weight = new double[pool.size()];
    double sum = 0;
    for (int i = 0; i < pool.size(); i++) {
      weight[i] = Math.exp(-2 * (best - pool.get(i).score) / spread);
      sum += weight[i];
    }
    // Roulette selection over the weights; the last return only covers rounding that leaves the
    // point just above zero.
    double point = random.nextDouble() * sum;
    for (int i = 0; i < pool.size(); i++) {
      point -= weight[i];
      if (point <= 0) return pool.get(i).move;
    }
    return options.get(0).move;
  }

  private static List<Option> gomoku(Position p, int level) {
    List<Option> options = new ArrayList<>();
    int me = p.turn, opponent = -me;
    // Ranges from .64 at level 0 to 1.06 at level 3.
    double blockRate = .64 + .14 * level;   // Easy plays less of every extension's blocking value
    // Empty points where the opponent would score at least 100000 without a forbidden shape,
    // treated as winning points to answer.
    List<Integer> pressure = winningDrops(p, opponent);
    for (Position.Move move : Rules.legal(p, me)) {
      int i = move.to;
      // Coordinates assume a 15-wide board centred on (7,7), so the central bonus runs from 0 at a
      // corner to 14 at the centre.
      double dx = Math.abs(i % 15 - 7), dy = Math.abs(i / 15 - 7);
      double central = 14 - (dx + dy);  // bounded positive bias toward the centre
      double score = Stones.gomokuValue(p, i, me) + Stones.gomokuValue(p, i, opponent) * blockRate
          + central * 2.0;
      // The trial stone has to be removed again before the next candidate is scored.
      p.board[i] = me;
      if (Stones.five(p, i, me)) score = WIN;
      else if (!pressure.isEmpty()) {
        // Covering the only threat gives WIN/2. Otherwise each uncovered threat costs 250000; for
        // example, two threats with one covered subtract 250000 once.
        int survivors = pressure.size() - (pressure.contains(i) ? 1 : 0);
        score = survivors == 0 ? WIN / 2 : score - survivors * 250_000;
      }
      p.board[i] = 0;
      options.add(new Option(move, score));
    }
    // Fork lookahead runs only at levels 2 and 3 and only when nothing must be blocked. It covers
    // the top 12 options, or 20 at level 3.
    if (level >= 2 && pressure.isEmpty()) {
      Collections.sort(options, (a,b) -> Double.compare(b.score, a.score));
      int depth = Math.min(level == 3 ? 20 : 12, options.size());
      for (int j = 0; j < depth; j++) {
        Option option = options.get(j);
        if (option.score >= WIN / 2) continue;
        p.board[option.move.to] = me;
        // Two or more follow-up winning points add WIN/400 = 25000, and a single one adds 220.
        int forks = winningDrops(p, me).size();
        p.board[option.move.to] = 0;
        // Multiple independent winning points carry more value than any
        // ordinary threat.
        option.score += forks >= 2 ? WIN / 400.0 : forks * 220;
      }
    }
    return options;
  }

  private static List<Integer> winningDrops(Position p, int who) {
    List<Integer> drops = new ArrayList<>();
    for (int i = 0; i < p.board.length; i++) {
      if (p.board[i] == 0 && Stones.gomokuValue(p, i, who) >= 100_000
          && Stones.forbidden(p, i, who).isEmpty()) drops.add(i);
    }
    return drops;
  }

  /**
   * Tries each empty point on a copy, so the caller's board is never changed. A negative capture
   * count from playGo skips the point. The score mixes a preferred distance from the edge,
   * captures, liberties, nearness to stones, and penalties for self-atari and for filling own
   * territory. A pass option is always appended.
   */
  private static List<Option> go(Position p, int level) {
    List<Option> options = new ArrayList<>();
    int me = p.turn, enemy = -me, width = p.width, stones = 0;
    for (int v : p.board) if (v != 0) stones++;
    for (int i = 0; i < p.board.length; i++) {
      if (p.board[i] != 0) continue;
      Position q = p.copy();
      int captured = Stones.playGo(q, i, me);
      if (captured < 0) continue;
      Position.Group after = Position.Group.collect(q, i);
      // nearest starts at width to mean that no stone lies within reach.
      int mine = 0, theirs = 0, nearest = width, x = i % width, y = i / width;
      // The 7×7 window is cut to a Manhattan radius of 4, with closer stones weighted 5 minus
      // their distance.
      for (int yy = Math.max(0, y - 3); yy <= Math.min(width - 1, y + 3); yy++) {
        for (int xx = Math.max(0, x - 3); xx <= Math.min(width - 1, x + 3); xx++) {
          int distance = Math.abs(x - xx) + Math.abs(y - yy);
          int value = p.board[p.at(xx, yy)];
          if (value == 0 || distance > 4) continue;
          nearest = Math.min(nearest, distance);
          if (value == me) mine += 5 - distance; else theirs += 5 - distance;
        }
      }
      // Collected on the still-empty point, this group is the empty region around it and records
      // which colours border that region.
      Position.Group before = Position.Group.collect(p, i);
      int edge = Math.min(Math.min(x, width - 1 - x), Math.min(y, width - 1 - y));
      // On a 19-wide board the preferred line is min(3, 6) = 3, so edge 3 gives 28 and the first
      // line gives 19. Each captured stone is worth level × 10 + 27.
      double score = 28 - Math.abs(edge - Math.min(3, width / 3)) * 3
          + (level * 10 + 27) * captured + Math.min(after.liberties, 7) * 2;
      if (nearest <= 4) {
        // Best at two steps from the nearest stone.
        score += Math.max(0, 12 - Math.abs(nearest - 2) * 5);
      }
      if (after.liberties == 1) score -= after.count * (level * 3 + 5) + 30;
      if (mine > 0 && theirs == 0) score -= Math.min(24, mine * 1.2); // do not wall off ourselves
      if (before.count <= width && (me > 0 ? before.black && !before.white : before.white && !before.black)) {
        score -= 80; // small empty area enclosed only by our own stones
      }
      for (int j : p.neighbors(i)) {
        if (j < 0 || p.board[j] == 0) continue;
        Position.Group g = Position.Group.collect(p, j);
        // Extending an own group out of atari earns up to 50, but only when the new group has more
        // than one liberty.
        if (p.board[j] == me && g.liberties == 1 && after.liberties > 1) score += Math.min(50, g.count * (level + 3) + 12);
        else if (q.board[j] == enemy) {
          Position.Group after2 = Position.Group.collect(q, j);
          if (after2.liberties == 1 && after.liberties > 1) score += after2.count * (level + 2) + 9;
        }
      }
      if (p.passes == 1 && stones > p.board.length * .42 && captured == 0) {
        score -= 10; // late in the game a non-capturing point after a pass is worth less
      }
      options.add(new Option(new Position.Move(Position.DROP, i), score));
    }
    // Passing costs -100 until the board is half full and then scores 16. After the opponent's
    // pass on a board more than 36% full it scores 24, which overrides the first value.
    double pass = stones > p.board.length * .50 ? 16 : -100;
    if (stones > p.board.length * .36 && p.passes == 1) pass = 24;
    options.add(new Option(new Position.Move(Position.DROP, Position.PASS), pass));
    return options;
  }

  /**
   * Each legal move is made on the caller's board. If the reply side is left with no legal moves
   * the score is WIN. Otherwise level 0 uses the static evaluation plus a check bonus, and higher
   * levels use a negated one-ply search. Levels 2 and 3 then re-search the best few deeper.
   */
  private static List<Option> xiangqi(Position p, int level) {
    List<Option> options = new ArrayList<>();
    int me = p.turn;
    for (Position.Move move : Xiangqi.legalMoves(p, me)) {
      int captured = make(p, move);
      boolean gives = Xiangqi.inCheck(p, -me);
      double score;
      if (Xiangqi.legalMoves(p, -me).isEmpty()) score = WIN;
      else {
        score = Xiangqi.evaluation(p, me) + (gives ? 28 : 0);
        if (level > 0) score = -search(p, -me, 1, -WIN, WIN, level) + (gives ? 20 : 0);
      }
      unmake(p, move, captured);
      // Checked after unmake so the board is restored before the option is dropped.
      if (me == p.human && p.startsFifthCycle(move)) continue;
      // Non-winning computer moves that reach four repeats fall far below every ordinary option.
      if (score < WIN && me != p.human && p.repetitions(move) >= 4) score -= 5_000_000;
      options.add(new Option(move, score));
    }
    if (level >= 2) {
      Collections.sort(options, (a,b) -> Double.compare(b.score, a.score));
      for (int i = 0, depth = Math.min(level == 3 ? 12 : 8, options.size()); i < depth; i++) {
        Option option = options.get(i);
        // Wins and options below -WIN/4, such as repetition-penalised ones, keep their score.
        // Others average the shallow score with a 2-ply search (3-ply at level 3).
        if (option.score >= WIN || option.score < -WIN / 4) continue;
        int dead = make(p, option.move);
        option.score = (option.score - search(p, -me, level == 3 ? 3 : 2, -WIN, WIN, level)) / 2.0;
        unmake(p, option.move, dead);
      }
    }
    return options;
  }

  /**
   * Plain from-to move that returns the overwritten cell. Calls must be undone by unmake in
   * reverse order with that value.
   */
  private static int make(Position p, Position.Move move) {
    int dead = p.board[move.to]; p.board[move.to] = p.board[move.from]; p.board[move.from] = 0;
    return dead;
  }

  private static void unmake(Position p, Position.Move move, int dead) {
    p.board[move.from] = p.board[move.to]; p.board[move.to] = dead;
  }

  /**
   * Negamax with alpha-beta pruning from side's point of view. A side with no legal moves scores
   * -WIN + 100, and an interrupted thread falls back to the static evaluation so the search
   * unwinds quickly.
   */
  private static int search(Position p, int side, int depth, int alpha, int beta, int level) {
    if (depth == 0 || Thread.currentThread().isInterrupted()) return Xiangqi.evaluation(p, side);
    List<Position.Move> legal = Xiangqi.legalMoves(p, side);
    if (legal.isEmpty()) return -WIN + 100;
    // Sorting by the value on the target cell puts captures of valuable pieces inside the move
    // limit.
    if (depth > 1) Collections.sort(legal,
        (a,b) -> Integer.compare(Xiangqi.value(p.board[b.to]), Xiangqi.value(p.board[a.to])));
    // Depth 1 sees all replies; deeper levels only the first few after sorting by capture value.
    int limit = depth == 1 ? legal.size() : Math.min(legal.size(), level == 3 ? 8 : 6), best = -WIN;
    for (int i = 0; i < limit; i++) {
      Position.Move move = legal.get(i);
      int dead = make(p, move);
      int score = -search(p, -side, depth - 1, -beta, -alpha, level);
      unmake(p, move, dead);
      best = Math.max(best, score); alpha = Math.max(alpha, score);
      if (alpha >= beta) break;
    }
    return best;
  }

  /**
   * ArmyOpponent's scores line up by index with the legal move list.
   */
  private static List<Option> army(Position p, int level, Random random) {
    List<Position.Move> legal = Army.legalMoves(p, p.turn);
    double[] scores = ArmyOpponent.evaluate(p, legal, level, random);
    List<Option> options = new ArrayList<>();
    for (int i = 0; i < legal.size(); i++) options.add(new Option(legal.get(i), scores[i]));
    return options;
  }
}

/*
 * Ranks candidate moves for a hidden-piece board game by static evaluation, refined with a shallow
 * look at the opponent's replies. evaluate fills in unknown pieces at random into one to three
 * sampled positions and averages each move's score over them. It then looks deeper only at the
 * best-ranked few moves, through response, and pushes every other move below them. score is the
 * shared evaluator, measured from the side given as us. It reads the distance tables that
 * distances builds once, when the class loads.
 */
package com.nortato.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

final class ArmyOpponent {
    private static final int WIN = 10_000_000;
    private static final int[] VALUE = {0, 0, 150, 205, 180, 120, 145, 170, 200, 235, 275, 330, 405};
    /**
     * BEAM and REPLIES are indexed by level, so level must be 0 to 3.
     */
    private static final int[] BEAM = {4, 6, 9, 14};
    private static final int[] REPLIES = {5, 8, 11, 15};
    private static final int[][] FOOT = distances(5);
    private static final int[][] ENGINEER = distances(Army.ENGINEER);

    private ArmyOpponent() {}

    static double[] evaluate(Position root, List<Position.Move> moves, int level, Random random) {
        int us = root.turn;
        // With variant 0 the only sample is a plain copy of the root, so averaging changes
        // nothing.
        int worlds = root.variant == Position.STANDARD ? 1 : level >= 2 ? 3 : 2;
        List<Position> samples = new ArrayList<>();
        for (int i = 0; i < worlds; i++) samples.add(sample(root, us, random));
        double[] scores = new double[moves.size()];
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < moves.size(); i++) {
            Position.Move move = moves.get(i);
            for (Position sample : samples) scores[i] += score(after(sample, move), us);
            scores[i] /= worlds;
            // Moves with from equal to -3 get a flat bonus, 39 before ply 18 and 18 after. Other
            // moves lose 28 for each identical move among the last 12 recorded, so two repeats
            // cost 56.
            if (move.from == Position.REVEAL) scores[i] += root.ply < 18 ? 39 : 18;
            else {
                int repeats = 0;
                for (int k = Math.max(0, root.moves.size() - 12); k < root.moves.size(); k++) {
                    if (move.equals(root.moves.get(k))) repeats++;
                }
                scores[i] -= repeats * 28;
            }
            order.add(i);
        }
        Collections.sort(order, (a, b) -> Double.compare(scores[b], scores[a]));
        int beam = Math.min(BEAM[level], order.size());
        for (int rank = 0; rank < beam && !Thread.currentThread().isInterrupted(); rank++) {
            int i = order.get(rank);
            // Moves that already score as wins, and -3 moves at ply 0, keep their static score.
            if (scores[i] >= WIN * 0.5
                    || moves.get(i).from == Position.REVEAL && root.ply == 0) continue;
            double reply = 0;
            for (Position sample : samples)
                reply += response(after(sample, moves.get(i)), us, REPLIES[level], level == 3);
            reply /= worlds;
            // A forced loss found in the replies replaces the static score outright. Otherwise the
            // two are blended, so a reply value of 100 and a static 200 give 130.
            scores[i] = reply <= -WIN * 0.5 ? reply : reply * 0.7 + scores[i] * 0.3;
        }
        // Moves outside the beam are capped 160 below the weakest beam score, so every refined
        // move outranks every unrefined one.
        if (beam > 0) {
            double floor = Double.POSITIVE_INFINITY;
            for (int rank = 0; rank < beam; rank++) floor = Math.min(floor, scores[order.get(rank)]);
            for (int rank = beam; rank < order.size(); rank++) {
                int i = order.get(rank);
                scores[i] = Math.min(scores[i], floor - 160);
            }
        }
        return scores;
    }

    /**
     * Only squares that are occupied and not visible are refilled. Each refilled square gets a
     * piece drawn from the same set, so piece counts never change. In variant 1 only the
     * opponent's hidden pieces are moved.
     */
    private static Position sample(Position source, int us, Random r) {
        Position p = source.copy();
        if (p.variant == Position.STANDARD) return p;
        List<Integer> slots = new ArrayList<>();
        List<Integer> pieces = new ArrayList<>();
        for (int square = 0; square < p.board.length; square++) {
            int piece = p.board[square];
            if (piece == 0 || p.visible[square]) continue;
            if (p.variant != Position.DARK || piece * us <= 0) { slots.add(square); pieces.add(piece); }
        }
        Collections.sort(pieces);
        if (p.variant == Position.DARK)
            for (int rank : new int[]{Army.FLAG, Army.MINE}) {
                Integer piece = -us * rank;
                // piece is boxed, so remove deletes by value rather than by index. Each pass places
                // one piece of that rank on a random square that allowedInFormation accepts, or on
                // any free square if none qualifies.
                while (pieces.remove(piece)) {
                    List<Integer> allowed = new ArrayList<>();
                    for (int s : slots) if (Army.allowedInFormation(piece, s)) allowed.add(s);
                    if (allowed.isEmpty()) allowed.addAll(slots);
                    int slot = allowed.get(r.nextInt(allowed.size()));
                    // The Integer cast makes this remove by value for the same reason.
                    slots.remove((Integer) slot);
                    p.board[slot] = piece;
                }
            }
        Collections.shuffle(pieces, r);
        // pieces and slots shrank together, so their sizes still match here.
        for (int i = 0; i < slots.size(); i++) p.board[slots.get(i)] = pieces.get(i);
        return p;
    }

    /**
     * Works on a copy, so every sample and tree node stays unchanged.
     */
    private static Position after(Position source, Position.Move move) {
        Position p = source.copy();
        Army.apply(p, move);
        p.ply++;
        p.turn = -p.turn;
        return p;
    }

    /**
     * p is the position after our move, with the opponent to move. best is the minimum score over
     * the opponent's replies, skipping -3 moves. With defend set, the replyBudget/5 worst replies
     * (3 when the budget is 15) each get our best answer. The 0.65/0.35 blend then mixes the worst
     * of those answers with best.
     */
    private static double response(Position p, int us, int replyBudget, boolean defend) {
        double root = score(p, us);
        if (p.state == Position.DONE) return root;
        List<Position.Move> replies = Army.legalMoves(p, p.turn);
        if (replies.isEmpty()) return root;
        List<Reply> nodes = new ArrayList<>();
        double best = Double.POSITIVE_INFINITY;
        for (Position.Move move : replies) {
            if (move.from == Position.REVEAL) continue;
            Position child = after(p, move);
            double value = score(child, us);
            best = Math.min(best, value);
            if (defend) nodes.add(new Reply(child, value));
        }
        // Every reply was a -3 move, so nothing was scored.
        if (best == Double.POSITIVE_INFINITY) return root;
        if (!defend || best <= -WIN * 0.5) return best;
        Collections.sort(nodes, Comparator.comparingDouble(node -> node.value));
        double safety = Double.POSITIVE_INFINITY;
        for (int i = 0, limit = Math.min(replyBudget / 5, nodes.size()); i < limit; i++) {
            Reply node = nodes.get(i);
            double branch = node.value;
            if (node.position.state != Position.DONE)
                for (Position.Move answer : Army.legalMoves(node.position, node.position.turn))
                    if (answer.from != Position.REVEAL)
                        branch = Math.max(branch, score(after(node.position, answer), us));
            safety = Math.min(safety, branch);
        }
        return safety * 0.65 + best * 0.35;
    }

    private static double score(Position p, int us) {
        // Finished positions score plus or minus WIN from us's side.
        if (p.state == Position.DONE) return p.winner * us * WIN;
        int redMines = Army.mines(p, 1), blackMines = Army.mines(p, -1);
        int redLowest = Army.lowest(p, 1), blackLowest = Army.lowest(p, -1);
        int[] flags = {p.flagUnder[0], p.flagUnder[1]};
        for (int s = 0; s < p.board.length; s++) {
            int piece = p.board[s];
            if (Math.abs(piece) == Army.FLAG) flags[Army.team(Integer.signum(piece))] = s;
        }
        int[] nearbyMine = {12, 12};
        int[] attack = {12, 12};
        double total = 0;
        for (int s = 0; s < p.board.length; s++) {
            int piece = p.board[s];
            if (piece == 0 || Math.abs(piece) == Army.FLAG) continue;
            int level = Math.abs(piece), sign = Integer.signum(piece), team = Army.team(sign);
            // The count comes from Army.mines for the opposite sign to this piece.
            int enemyMines = sign > 0 ? blackMines : redMines;
            int advance = s / 5;
            // Rows run 0 to 11 on a 5-wide board, so advance is mirrored for positive pieces.
            if (sign > 0) advance = 11 - advance;
            double value = VALUE[level];
            if (level >= Army.BOMB) {
                // Advance bonus caps at 7 rows, 5 points a row for level 8 and up, otherwise 3.
                value += Math.min(7, advance) * (level >= 8 ? 5 : 3);
                if (Army.camp(s % 5, s / 5)) value += 18;
                if (p.variant == Position.FLIP && !p.visible[s]) value -= 15;
            }
            // A level-4 piece is worth 85 plus 18 for each opposing mine. nearbyMine records its
            // move distance to the nearest opposing level-2 piece.
            if (level == Army.ENGINEER && enemyMines > 0) {
                value += 85 + enemyMines * 18;
                if (p.variant != Position.FLIP || p.visible[s])
                    for (int q = 0; q < p.board.length; q++) {
                        if (p.board[q] == -sign * Army.MINE)
                            nearbyMine[team] = Math.min(nearbyMine[team], ENGINEER[s][q]);
                    }
            }
            int enemyFlag = flags[1 - team];
            // Once the opposing mine count is zero, the side's lowest-level piece is measured by
            // its distance to the enemy flag.
            if (enemyMines == 0 && level == (sign > 0 ? redLowest : blackLowest)
                    && enemyFlag >= 0 && (p.variant != Position.FLIP || p.visible[s]))
                attack[team] = Math.min(attack[team], path(level)[s][enemyFlag]);
            total += value * sign;
        }
        for (int sign : new int[]{1, -1}) {
            int team = Army.team(sign), carrier = p.flagCarrier[team];
            // Both distances start at 12, so an unset side adds nothing. A level-4 piece 2 moves
            // from a level-2 piece adds 180.
            double dynamic = (12 - nearbyMine[team]) * 18 + (12 - attack[team]) * 30;
            if (carrier >= 0) {
                int step = p.flagStep[team];
                int target = Army.checkpoints(sign, p.flagOrigin[team])[step];
                // Step 1 with the carrier 3 moves from its checkpoint gives 520 + 1150 - 174 =
                // 1496.
                dynamic += step * 520 + 1_150 - path(Math.abs(p.board[carrier]))[carrier][target] * 58;
                // The penalty applies when the checkpoint holds one of this side's own pieces
                // above level 1.
                if (p.board[target] * sign > Army.FLAG) dynamic -= 115;
            }
            total += sign * dynamic;
        }
        // total is positive when the positive sign is ahead, and us flips it to the mover's view.
        return total * us;
    }

    private static int[][] path(int level) { return level == Army.ENGINEER ? ENGINEER : FOOT; }

    /**
     * Each square gets one piece of the given level on an otherwise empty board, so blocking by
     * other pieces never counts. The value 60 stands for unreachable. The triple loop then relaxes
     * direct steps into shortest move counts.
     */
    private static int[][] distances(int level) {
        Position temp = new Position(Position.ARMY, Position.STANDARD, 5, 12, -1);
        int[][] result = new int[60][60];
        for (int i = 0; i < result.length; i++) {
            Arrays.fill(result[i], 60);
            result[i][i] = 0;
            temp.board[i] = level;
            for (Position.Move move : Army.movesFrom(temp, i, 1)) result[i][move.to] = 1;
            temp.board[i] = 0;
        }
        // all-pairs shortest move counts
        for (int k = 0; k < 60; k++)
            for (int i = 0; i < 60; i++)
                for (int j = 0; j < 60; j++)
                    result[i][j] = Math.min(result[i][j], result[i][k] + result[k][j]);
        return result;
    }

    /**
     * Keeps a child position with its score so response can sort replies and still expand them.
     */
    private static final class Reply {
        final Position position;
        final double value;

        Reply(Position position, double v) { this.position = position; value = v; }
    }
}

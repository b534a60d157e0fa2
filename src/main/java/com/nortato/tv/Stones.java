/*
 * Implements five-in-a-row restrictions, a placement heuristic and Go rules on Position's flat
 * board, where x is cell % width and y is cell / width, and stones are +1 (counted as black) or
 * -1. The five-in-a-row helpers walk the four AXES with point and run. forbidden places test
 * stones and puts every cell back before returning, so it can be given the live position. Go
 * placement writes captures into whatever position it receives, while dead marking and area
 * scoring build the final result.
 */
package com.nortato.tv;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Gomoku forbidden-move checks and evaluation, and Go rules. */
final class Stones {
    /**
     * These are the horizontal, vertical and two diagonal directions. Each line is scanned both
     * ways by negating the offset.
     */
    private static final int[][] AXES = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    private Stones() { }

    /**
     * Coordinates are stepped in x and y rather than by index, so inside rejects a step that would
     * wrap past an edge. The result is -1 off the board.
     */
    static int point(Position value, int cell, int[] axis, int offset) {
        int x = cell % value.width + axis[0] * offset;
        int y = cell / value.width + axis[1] * offset;
        return value.inside(x, y) ? value.at(x, y) : -1;
    }

    /**
     * Counts the cell itself plus matching stones on both sides without reading board[cell], so it
     * works for a stone that is only assumed. For example, B B [cell] B _ gives 4.
     */
    static int run(Position value, int cell, int[] axis, int color) {
        int count = 1;
        for (int direction : new int[] {-1, 1}) {
            for (int offset = direction; ; offset += direction) {
                int other = point(value, cell, axis, offset);
                if (other < 0 || value.board[other] != color) break;
                count++;
            }
        }
        return count;
    }

    static String forbidden(Position value, int cell, int color) {
        // Restrictions apply only in nonzero variants and only to the positive colour; everything
        // else is always allowed.
        if (value.variant == 0 || color < 0) return "";
        // The stone is placed only for the test, and the finally block empties the cell again.
        // This assumes the cell started empty, which legal and error check.
        value.board[cell] = color;
        try {
            if (overline(value, cell)) return "黑方长连禁手";
            // An exact five is checked before the double-four and double-three tests, so a winning
            // move stays allowed even if it also makes two fours.
            for (int[] axis : AXES) if (run(value, cell, axis, color) == 5) return "";
            if (fours(value, cell) > 1) return "黑方四四禁手";
            Set<String> threats = new HashSet<>();
            for (int axisId = 0; axisId < AXES.length; axisId++) {
                int[] axis = AXES[axisId];
                // Each empty cell within three steps is tried as a black extension. An extension
                // that would itself be an overline or a double four is ignored. addOpenThrees keys
                // each open four by the stones other than the extension. The three at 0,1,2
                // extended at 3 or at -1 gives the key 0,1,2 both times, so it counts as one
                // three.
                for (int offset = -3; offset <= 3; offset++) {
                    int extension = point(value, cell, axis, offset);
                    if (extension < 0 || value.board[extension] != 0) continue;
                    // The test stone is 1, the restricted colour.
                    value.board[extension] = 1;
                    boolean foul = overline(value, extension) || fours(value, extension) > 1;
                    if (!foul) addOpenThrees(value, cell, extension, axis, axisId, threats);
                    value.board[extension] = 0;
                    if (threats.size() > 1) return "黑方三三禁手";
                }
            }
            return "";
        } finally {
            value.board[cell] = 0;
        }
    }

    private static boolean overline(Position value, int cell) {
        for (int[] axis : AXES) if (run(value, cell, axis, 1) > 5) return true;
        return false;
    }

    /**
     * Tests every five-cell window through the cell on each axis. A window with four black stones
     * and one empty cell is a four when filling that cell does not make an overline. Stopping at
     * an edge, a white stone or a second empty cell leaves fewer than four stones. The key is the
     * axis plus the stone cells, so one four seen in two windows counts once.
     */
    private static int fours(Position value, int cell) {
        Set<String> shapes = new HashSet<>();
        for (int axisId = 0; axisId < AXES.length; axisId++) {
            int[] axis = AXES[axisId];
            for (int start = -4; start <= 0; start++) {
                StringBuilder key = new StringBuilder().append(axisId).append(':');
                int empty = -1;
                int stones = 0;
                for (int offset = start; offset < start + 5; offset++) {
                    int other = point(value, cell, axis, offset);
                    if (other < 0 || value.board[other] < 0) break;
                    if (value.board[other] == 1) {
                        stones++;
                        key.append(other).append(',');
                    } else if (empty == -1) {
                        empty = other;
                    } else {
                        break;
                    }
                }
                if (stones == 4 && empty >= 0) {
                    value.board[empty] = 1;
                    boolean five = !overline(value, empty);
                    value.board[empty] = 0;
                    if (five) shapes.add(key.toString());
                }
            }
        }
        return shapes.size();
    }

    /**
     * Takes each four-cell window containing the cell whose two flanking cells are on the board
     * and empty. The window must be all black and include the extension stone. It then counts as
     * open only if each end can be filled without making an overline.
     */
    private static void addOpenThrees(Position value, int cell, int extension,
            int[] axis, int axisId, Set<String> sink) {
        for (int start = -3; start <= 0; start++) {
            int before = point(value, cell, axis, start - 1);
            int after = point(value, cell, axis, start + 4);
            if (before < 0 || after < 0) continue;
            if (value.board[before] != 0
                    || value.board[after] != 0) continue;
            StringBuilder key = new StringBuilder().append(axisId).append(':');
            int stones = 0;
            boolean contains = false;
            for (int offset = start; offset < start + 4; offset++) {
                int other = point(value, cell, axis, offset);
                if (other < 0 || value.board[other] != 1) {
                    break;
                }
                stones++;
                if (other == extension) contains = true;
                else key.append(other).append(',');
            }
            if (stones != 4 || !contains) continue;
            value.board[before] = 1;
            boolean freeBefore = !overline(value, before);
            value.board[before] = 0;
            value.board[after] = 1;
            boolean freeAfter = !overline(value, after);
            value.board[after] = 0;
            if (freeBefore && freeAfter) sink.add(key.toString());
        }
    }

    static boolean five(Position value, int cell, int color) {
        for (int[] axis : AXES) {
            int count = run(value, cell, axis, color);
            // Five exactly always wins, but a longer line wins only in variant 0 or for the
            // negative colour.
            if (count == 5 || count > 5
                    && (value.variant == 0 || color < 0)) return true;
        }
        return false;
    }

    /**
     * Scores the cell as if colour played there. The first part uses the contiguous run: the table
     * value times open ends squared, so an unblocked three gives 105 * 4 = 420. The second part
     * adds a bonus for each five-cell window free of the opponent and the edge, indexed by the
     * stones in it including the cell.
     */
    static int gomokuValue(Position value, int cell, int color) {
        int score = 0;
        for (int[] axis : AXES) {
            int forward = 0;
            while (true) {
                int next = point(value, cell, axis, ++forward);
                if (next < 0 || value.board[next] != color) break;
            }
            int open = 0;
            int end = point(value, cell, axis, forward);
            if (end >= 0 && value.board[end] == 0) open++;
            int backward = 0;
            while (true) {
                int next = point(value, cell, axis, --backward);
                if (next < 0 || value.board[next] != color) break;
            }
            end = point(value, cell, axis, backward);
            if (end >= 0 && value.board[end] == 0) open++;
            // forward and backward stop at the first offsets that are not colour, so forward 2 and
            // backward -1 give a run of 2.
            int length = forward - backward - 1;
            if (length >= 5) score += 100000;
            else if (open > 0) {
                score += new int[] {0, 3, 15, 105, 1300}[length] * open * open;
            }
            for (int start = -4; start <= 0; start++) {
                int used = 1;
                for (int offset = start; offset < start + 5; offset++) {
                    if (offset == 0) continue;
                    int next = point(value, cell, axis, offset);
                    if (next < 0 || value.board[next] == -color) { used = 0; break; }
                    if (value.board[next] == color) used++;
                }
                // A full window (used 5) adds nothing here because the run part already gave
                // 100000.
                if (used > 0) score += new int[] {0, 0, 2, 10, 75, 0}[used];
            }
        }
        return score;
    }

    // ---- Go ----

    static int playGo(Position value, int cell, int color) {
        // Returns -1 for an occupied cell, suicide or a ko repeat, otherwise the number of stones
        // captured. When a placed stone fails, the board stays changed.
        if (value.board[cell] != 0) return -1;
        value.board[cell] = color;
        int captured = 0;
        // Neighbors uses -1 for off-board cells. Enemy captures are resolved before the
        // own-liberty check, so a move that captures is not suicide.
        for (int neighbor : value.neighbors(cell)) {
            if (neighbor >= 0 && value.board[neighbor] == -color) {
                Position.Group enemy = Position.Group.collect(value, neighbor);
                if (enemy.liberties == 0) {
                    captured += enemy.count;
                    enemy.clear(value);
                }
            }
        }
        // The whole board is compared with the snapshot apply stored. A null snapshot never
        // matches.
        if (Position.Group.collect(value, cell).liberties == 0
                || Arrays.equals(value.board, value.ko)) return -1;
        return captured;
    }

    static void toggleDead(Position value, int cell) {
        if (value.board[cell] == 0) return;
        // The whole group takes the negation of the clicked stone's mark, so mixed marks become
        // uniform.
        boolean dead = !value.dead[cell];
        Position.Group group = Position.Group.collect(value, cell);
        for (int index = 0; index < group.count; index++) value.dead[group.cells[index]] = dead;
    }

    /**
     * Dead stones are removed on a copy, then each stone scores for its owner. Each empty region
     * scores its size for whichever single colour region.black and region.white report, and mixed
     * or neutral regions score nothing. White starts with komi: 7.5 when width is 19, otherwise
     * 6.5.
     */
    static double[] area(Position value) {
        Position copy = value.copy();
        for (int index = 0; index < copy.board.length; index++) {
            if (copy.dead[index]) copy.board[index] = 0;
        }
        double[] score = {0, value.width == 19 ? 7.5 : 6.5};
        boolean[] seen = new boolean[copy.board.length];
        for (int index = 0; index < copy.board.length; index++) {
            if (copy.board[index] != 0) {
                score[copy.board[index] > 0 ? 0 : 1]++;
            } else if (!seen[index]) {
                Position.Group region = Position.Group.collect(copy, index);
                for (int i = 0; i < region.count; i++) seen[region.cells[i]] = true;
                if (region.black != region.white) {
                    score[region.black ? 0 : 1] += region.count;
                }
            }
        }
        return score;
    }

    static void score(Position value) {
        double[] result = area(value);
        // The totals are whole numbers plus a half-point komi, so the compare is never zero. Its
        // sign is the winner passed to finish.
        value.finish(Double.compare(result[0], result[1]),
                "黑 " + result[0] + " · 白 " + result[1] + "（含贴点）");
    }
}

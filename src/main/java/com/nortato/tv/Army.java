/*
 * Implements the rules of a two-team army board game on a 5-column, 12-row board stored as a flat
 * array indexed x + 5y. Positive piece values belong to the red team (team 0, rows 6 to 11) and
 * negative values to the blue team (team 1, rows 0 to 5), and the absolute value is the rank.
 * setup fills the board, and legalMoves builds its list by combining the road, rail and
 * destination checks. apply plays one move: it resolves any clash and updates the flag-carrier
 * state shared through Position. A move whose from is -3 flips a hidden piece instead of moving
 * one.
 */
package com.nortato.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

final class Army {
    static final int FLAG = 1;
    static final int MINE = 2;
    static final int BOMB = 3;
    static final int ENGINEER = 4;
    static final int COMMANDER = 12;
    /**
     * Indexed by rank. The counts sum to 25, which equals the 30 cells of one half minus its 5
     * camps.
     */
    private static final int[] COUNTS = {0, 1, 3, 2, 3, 3, 3, 2, 2, 2, 2, 1, 1};
    private static final String[] NAMES = {"", "军旗", "地雷", "炸弹", "工兵", "排长",
            "连长", "营长", "团长", "旅长", "师长", "军长", "司令"};

    private Army() {}

    static String name(int piece) { return NAMES[Math.abs(piece)]; }

    static boolean camp(int x, int y) {
        // edge is the distance to the nearer end row, so camps mirror between halves: rows 2 and 4
        // (and 9 and 7) at columns 1 and 3, plus row 3 (and 8) at column 2.
        int edge = Math.min(y, 11 - y);
        return ((edge == 2 || edge == 4) && (x == 1 || x == 3)) || (edge == 3 && x == 2);
    }

    static boolean headquarters(int x, int y) {
        return (y == 0 || y == 11) && (x == 1 || x == 3);
    }

    static void setup(Position p, Random random) {
        // Variant 2 shuffles all 50 pieces of both teams over the 50 non-camp cells, so a piece
        // may start in either half.
        if (p.variant == Position.FLIP) {
            List<Integer> pieces = allPieces(1);
            pieces.addAll(allPieces(-1));
            Collections.shuffle(pieces, random);
            int i = 0;
            for (int c = 0; c < p.board.length; c++) {
                if (!camp(c % 5, c / 5)) {
                    p.board[c] = pieces.get(i);
                    i++;
                }
            }
        } else {
            formation(p, 1, random);
            formation(p, -1, random);
        }
    }

    private static List<Integer> allPieces(int sign) {
        List<Integer> pieces = new ArrayList<>();
        for (int value = 1; value < COUNTS.length; value++) {
            for (int i = 0; i < COUNTS[value]; i++) {
                pieces.add(value * sign);
            }
        }
        return pieces;
    }

    static boolean allowedInFormation(int piece, int c) {
        int x = c % 5, y = c / 5;
        // The row is counted from the piece's own back row. A red piece at y=11 gets row 0, and a
        // cell in the other half gives a row outside 0..5.
        int row = piece > 0 ? 11 - y : y;
        if (piece == 0 || row < 0 || row > 5 || camp(x, y)) return false;
        // The flag may only stand in a headquarters, mines only in the two back rows, and bombs
        // anywhere except the front row 5.
        switch (Math.abs(piece)) {
            case FLAG: return headquarters(x, y);
            case MINE: return row <= 1;
            case BOMB: return row < 5;
            default: return true;
        }
    }

    static void formation(Position p, int sign, Random random) {
        List<Integer> cells = new ArrayList<>();
        for (int c = 0; c < p.board.length; c++) {
            int y = c / 5;
            if ((sign > 0 ? y >= 6 : y <= 5) && !camp(c % 5, c / 5)) {
                cells.add(c);
                p.board[c] = 0;
            }
        }
        // Ranks are placed in increasing order, so flag, mines and bombs, the most restricted
        // pieces, choose before the free ranks fill what is left. If a rank finds too few allowed
        // cells, the method throws.
        Collections.shuffle(cells, random);
        for (int value = 1; value < COUNTS.length; value++) {
            int count = COUNTS[value];
            for (int c : cells) {
                if (count == 0) break;
                if (p.board[c] != 0) continue;
                int piece = value * sign;
                if (!allowedInFormation(piece, c)) continue;
                p.board[c] = piece;
                count--;
            }
            if (count != 0) throw new IllegalStateException("Formation");
        }
    }

    static boolean rail(int from, int to) {
        int x1 = from % 5, y1 = from / 5, x2 = to % 5, y2 = to / 5;
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        // Only orthogonal steps can be rail. The checks on dx also stop a step from x=4 to the
        // next row's x=0 from counting as adjacent.
        if (dx + dy != 1) return false;
        if (dy == 0) return y1 == 1 || y1 == 5 || y1 == 6 || y1 == 10;
        // Between rows 5 and 6 the rail crosses only at columns 0, 2 and 4. For example, 25 to 30
        // is rail and 26 to 31 is not.
        if (y1 + y2 == 11) return x1 == 0 || x1 == 2 || x1 == 4;
        // The other vertical rail runs only on the outer columns between rows 1 and 10, so 0 to 5
        // is not rail.
        return (x1 == 0 || x1 == 4) && y1 > 0 && y2 > 0 && y1 < 11 && y2 < 11;
    }

    static boolean road(int from, int to) {
        int x1 = from % 5, y1 = from / 5, x2 = to % 5, y2 = to / 5;
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        // The middle can only be crossed where rail crosses it, so columns 1 and 3 never cross.
        // Diagonal steps exist only into or out of a camp.
        if ((y1 == 5 && y2 == 6) || (y1 == 6 && y2 == 5)) return rail(from, to);
        return dx + dy == 1 || (dx == 1 && dy == 1 && (camp(x1, y1) || camp(x2, y2)));
    }

    static int team(int sign) { return sign > 0 ? 0 : 1; }

    static int mines(Position p, int sign) {
        int count = 0;
        for (int piece : p.board) if (piece == sign * MINE) count++;
        return count;
    }

    static int lowest(Position p, int sign) {
        int best = 13;
        for (int piece : p.board) {
            // Only own pieces of engineer rank and above count, so flag, mines and bombs are
            // ignored. The result is 13 when none remain, and no piece matches 13.
            if (piece * sign < ENGINEER) continue;
            best = Math.min(best, Math.abs(piece));
        }
        return best;
    }

    // Headquarters cells the flag carrier has to visit, in order.
    static int[] checkpoints(int sign, int origin) {
        // For red capturing at origin 1: side is 1 and the points are 3, 1, 56, 58. That is the
        // other headquarters of row 0, then the capture cell, then the same-side and then the
        // far-side headquarters of row 11.
        int back = sign > 0 ? 0 : 55;
        int enemy = sign > 0 ? 55 : 0;
        int side = origin % 5 < 2 ? 1 : 3;
        return new int[] {back + 4 - side, back + side, enemy + side, enemy + 4 - side};
    }

    static String baseName(int origin) {
        // Row 0 belongs to the blue side. Column 1 is named the left camp; any other column is the
        // right.
        return (origin < 5 ? "蓝方" : "红方") + (origin % 5 == 1 ? "左营" : "右营");
    }

    private static boolean canCarry(Position p, int piece, int sign) {
        // A piece may carry only if it is of the lowest movable rank, every enemy mine is gone,
        // and its team holds no flag yet.
        return Math.abs(piece) == lowest(p, sign) && mines(p, -sign) == 0
                && p.flagCarrier[team(sign)] < 0;
    }

    private static boolean destination(Position p, int from, int to, int sign) {
        int value = p.board[to];
        // The check looks only at the end cell; the path is checked by the caller.
        if (value == 0) return true;
        // Only the flag carrier may step onto its own flag in a headquarters.
        if (value == sign * FLAG && headquarters(to % 5, to / 5)) {
            return p.flagCarrier[team(sign)] == from && (p.variant != Position.FLIP || p.visible[to]);
        }
        if (value * sign >= 0 || camp(to % 5, to / 5)) return false;
        // In variant 2 a hidden piece must be flipped before it can be attacked. In variant 1 a
        // hidden enemy can be attacked blind, skipping the mine and flag checks.
        if (p.variant == Position.FLIP && !p.visible[to]) return false;
        if (p.variant == Position.DARK && !p.visible[to]) return true;
        if (Math.abs(value) == MINE) return Math.abs(p.board[from]) == ENGINEER;
        return Math.abs(value) != FLAG || canCarry(p, p.board[from], sign);
    }

    static List<Position.Move> movesFrom(Position p, int from, int sign) {
        List<Position.Move> moves = new ArrayList<>();
        int kind = Math.abs(p.board[from]);
        // Bombs can move. Flags, mines, other pieces and, in variant 2, face-down pieces yield no
        // moves.
        if (p.board[from] * sign <= 0 || kind == FLAG || kind == MINE || (p.variant == Position.FLIP && !p.visible[from])) return moves;
        // skip marks cells already added as road steps, so the rail searches do not list them
        // twice.
        boolean[] skip = new boolean[p.board.length], seen = new boolean[p.board.length];
        for (int to = 0; to < p.board.length; to++) {
            if (!road(from, to) || !destination(p, from, to, sign)) continue;
            moves.add(new Position.Move(from, to));
            skip[to] = true;
        }
        seen[from] = true;
        if (kind == ENGINEER) {
            // Engineers may turn corners along the railway.
            int[] queue = new int[p.board.length];
            queue[0] = from;
            int size = 1;
            // Breadth-first search along rail. It continues only through empty cells, so an enemy
            // can be reached but blocks travel beyond it. seen is set before the destination
            // check, so each cell is tested once.
            for (int i = 0; i < size; i++) {
                int here = queue[i];
                for (int way : p.neighbors(here)) {
                    if (way < 0 || seen[way] || !rail(here, way)) continue;
                    seen[way] = true;
                    if (!destination(p, from, way, sign)) continue;
                    if (!skip[way]) moves.add(new Position.Move(from, way));
                    if (p.board[way] == 0) queue[size++] = way;
                }
            }
            return moves;
        }
        for (int step : new int[] {-5, 5, -1, 1}) {
            int to = from + step, prev = from;
            // Each direction follows straight rail until the first occupied cell, which is added
            // if it can be attacked and then ends the line.
            while (to >= 0 && to < p.board.length && rail(prev, to) && destination(p, from, to, sign)) {
                if (!skip[to]) moves.add(new Position.Move(from, to));
                if (p.board[to] != 0) break;
                prev = to;
                to += step;
            }
        }
        return moves;
    }

    static List<Position.Move> legalMoves(Position p, int sign) {
        List<Position.Move> moves = new ArrayList<>();
        for (int i = 0; i < p.board.length; i++) {
            // Flip moves are listed for every face-down piece, whichever team it belongs to.
            if (p.variant == Position.FLIP && p.board[i] != 0 && !p.visible[i]) moves.add(new Position.Move(Position.REVEAL, i));
            else if (p.board[i] * sign > 0) moves.addAll(movesFrom(p, i, sign));
        }
        return moves;
    }

    static int clash(int attackingPiece, int defendingPiece) {
        // Returns 1 if the attacker wins, 0 if both are removed, and -1 if the defender wins. A
        // bomb attacking a mine gets -1, because the mine test comes first; 12 against 11 gives 1.
        int attacker = Math.abs(attackingPiece), defender = Math.abs(defendingPiece);
        if (defender == FLAG) return 1;
        if (defender == MINE) return attacker == ENGINEER ? 1 : -1;
        if (attacker == BOMB || defender == BOMB || attacker == defender) return 0;
        return Integer.compare(attacker, defender);
    }

    static String blockedMessage(Position p, Position.Move move) {
        int defender = p.board[move.to];
        // Any move that is not against a visible enemy gets the generic refusal.
        if (p.turn * defender >= 0 || (p.variant != Position.STANDARD && !p.visible[move.to])) return "此步不能走";
        if (Math.abs(defender) == MINE) return "只有工兵能挖雷";
        if (Math.abs(defender) == FLAG) {
            if (mines(p, -p.turn) > 0) return "先用工兵挖完对方的地雷";
            if (Math.abs(p.board[move.from]) != lowest(p, p.turn)) return "只有本方军衔最低的存活棋子能扛旗";
        }
        return "此步不能走";
    }

    static void apply(Position p, Position.Move move) {
        // A move from -3 turns a hidden piece face up.
        if (move.from == Position.REVEAL) {
            p.visible[move.to] = true;
            int piece = p.board[move.to];
            // The first flip of the game sets both turn and human to the side of the flipped
            // piece.
            if (p.ply == 0) p.turn = p.human = Integer.signum(piece);
            p.reason = "翻开" + (piece > 0 ? "红方" : "蓝方") + "「" + name(piece) + "」";
            p.quiet = 0;
            return;
        }
        int attacker = p.board[move.from], defender = p.board[move.to];
        int sign = p.turn, team = team(sign), enemyTeam = team(-sign);
        // An attack on the enemy flag by a piece that may not carry it only reveals the flag; the
        // board is unchanged.
        if (defender == -sign * FLAG && !canCarry(p, attacker, sign)) {
            p.visible[move.to] = true;
            p.reason = "发现对方军旗。挖完地雷后，只能由本方军衔最低的棋子扛旗。";
            p.quiet = 0;
            return;
        }
        // Carrier status is read before the board changes.
        boolean movingCarrier = p.flagCarrier[team] == move.from, enemyCarrier = p.flagCarrier[enemyTeam] == move.to;
        boolean visibleFrom = p.visible[move.from];
        // A flag lying under the moving piece (1 for red, -1 for blue) is left behind on from, and
        // its flagUnder entry is cleared.
        int under = p.flagUnder[0] == move.from ? 1 : p.flagUnder[1] == move.from ? -1 : 0;
        p.board[move.from] = under;
        p.visible[move.from] = under != 0;
        if (under != 0) p.flagUnder[team(Integer.signum(under))] = -1;
        // The carrier stepping onto its own flag hides the flag under itself, and the step then
        // counts as a plain move.
        if (defender == sign * FLAG) {
            p.flagUnder[team] = move.to;
            defender = 0;
        }
        boolean flagCapture = defender == -sign * FLAG;
        int result = defender == 0 ? 1 : clash(attacker, defender);
        if (result > 0) {
            p.board[move.to] = attacker;
            p.visible[move.to] = visibleFrom || movingCarrier || defender != 0;
        } else if (result == 0) {
            // When both pieces are removed, any flag lying under the target cell reappears.
            under = p.flagUnder[0] == move.to ? 1 : p.flagUnder[1] == move.to ? -1 : 0;
            p.board[move.to] = under;
            p.visible[move.to] = under != 0;
            if (under != 0) p.flagUnder[team(Integer.signum(under))] = -1;
        } else {
            p.visible[move.to] = true;
        }
        if (defender != 0) {
            p.quiet = 0;
            p.reason = name(attacker) + " 遇上 " + name(defender) + " · "
                    + (result > 0 ? "进攻方胜" : result < 0 ? "防守方胜" : "双方同归");
        } else p.quiet++;
        if (flagCapture) {
            p.flagCarrier[team] = move.to;
            p.flagOrigin[team] = move.to;
            p.flagStep[team] = 0;
            p.reason = name(attacker) + " 已扛旗，按标记依次到访四个大本营";
        } else if (movingCarrier) {
            if (result > 0) {
                p.flagCarrier[team] = move.to;
                int[] points = checkpoints(sign, p.flagOrigin[team]);
                // A visit counts only when the move lands exactly on the next checkpoint, so
                // visits out of order are ignored. The fourth visit ends the game.
                if (move.to == points[p.flagStep[team]]) {
                    p.flagStep[team]++;
                    p.quiet = 0;
                    p.reason = "扛旗到访 " + p.flagStep[team] + " / 4";
                    if (p.flagStep[team] == 4) p.finish(sign, "扛旗依次到访四个大本营");
                }
            } else restoreFlag(p, team, move.to);
        }
        // An enemy carrier that is killed or traded returns its flag.
        if (enemyCarrier && result >= 0) restoreFlag(p, enemyTeam, move.to);
        // A side that loses its commander in any outcome has its flag revealed.
        if (Math.abs(attacker) == COMMANDER && result <= 0) revealFlag(p, sign);
        if (Math.abs(defender) == COMMANDER && result >= 0) revealFlag(p, -sign);
    }

    private static void restoreFlag(Position p, int team, int fallen) {
        // Picks the empty non-camp cell nearest to flagOrigin by Manhattan distance, breaking ties
        // by lowest index, so an empty origin itself wins. It runs after apply has updated the
        // board, so cells just emptied count.
        int origin = p.flagOrigin[team], best = -1, bestDistance = Integer.MAX_VALUE;
        for (int c = 0; c < p.board.length; c++) {
            if (p.board[c] != 0 || camp(c % 5, c / 5)) continue;
            int distance = Math.abs(c % 5 - origin % 5) + Math.abs(c / 5 - origin / 5);
            if (distance < bestDistance) {
                best = c;
                bestDistance = distance;
            }
        }
        if (best != -1) fallen = best;
        int enemyTeam = 1 - team;
        if (p.board[fallen] == 0) {
            // enemyTeam is the flag's owner, and team 0 owns the positive flag.
            p.board[fallen] = enemyTeam == 0 ? FLAG : -FLAG;
            p.visible[fallen] = true;
        } else p.flagUnder[enemyTeam] = fallen;
        p.flagCarrier[team] = -1;
        p.flagOrigin[team] = -1;
        p.flagStep[team] = 0;
        p.reason += " · 扛旗棋子阵亡，军旗回到原位或附近，进度清零";
    }

    private static void revealFlag(Position p, int sign) {
        for (int c = 0; c < p.board.length; c++) {
            // If the flag is being carried it is not on the board, so nothing is revealed and no
            // text is appended.
            if (p.board[c] == sign * FLAG) {
                p.visible[c] = true;
                p.reason += " · 司令阵亡，军旗已亮";
                return;
            }
        }
    }
}

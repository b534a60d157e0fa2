/*
 * Represents Xiangqi pieces as signed codes on a 9-column board indexed y * 9 + x. Positive pieces
 * start on rows 7 to 9 and take the red names, and negative pieces start on rows 0 to 2. Legality
 * is layered: pseudo checks geometry and blocking, legal makes the move on the live board, asks
 * inCheck and restores both cells, and legalMoves tries every from/to pair. setup places the
 * opening or a drill, and evaluation scores material and position from the positive side times a
 * sign.
 */
package com.nortato.tv;

import java.util.ArrayList;
import java.util.List;

/** Xiangqi rules, drill definitions, and material evaluation. */
final class Xiangqi {
    static final int KING = 1;
    static final int GUARD = 2;
    static final int ELEPHANT = 3;
    static final int HORSE = 4;
    static final int ROOK = 5;
    static final int CANNON = 6;
    static final int PAWN = 7;
    /**
     * Indexed by piece code, with index 0 for an empty cell.
     */
    private static final int[] VALUES = {0, 20000, 125, 125, 420, 920, 450, 95};
    static final String[] PUZZLES = {
            "双车封门", "车压宫门", "炮打中路", "侧兵逼宫", "马后炮", "跃马入宫"
    };
    /**
     * Holds each drill's move limit, which Rules.apply compares with the human's move number; all
     * are mate in one.
     */
    static final int[] LIMITS = {1, 1, 1, 1, 1, 1};
    /**
     * Each drill is a flat list of (piece, x, y) triples; cells not listed keep their constructed
     * value.
     */
    private static final int[][] PUZZLE_PIECES = {
            {-KING, 4, 0, -ROOK, 3, 0, ROOK, 2, 2, ROOK, 5, 2, CANNON, 3, 5, PAWN, 4, 5, KING, 4, 9},
            {-KING, 4, 0, -ROOK, 5, 0, ROOK, 1, 1, PAWN, 5, 1, HORSE, 3, 4, PAWN, 4, 5, KING, 4, 9},
            {-KING, 4, 0, HORSE, 4, 2, CANNON, 7, 3, CANNON, 0, 5, PAWN, 4, 5, KING, 4, 9},
            {-KING, 4, 0, -ROOK, 3, 0, PAWN, 3, 1, PAWN, 5, 1, PAWN, 4, 5, KING, 4, 9},
            {-KING, 4, 0, CANNON, 7, 1, CANNON, 4, 3, HORSE, 3, 4, PAWN, 4, 5, KING, 4, 9},
            {-KING, 4, 0, HORSE, 2, 3, CANNON, 4, 3, PAWN, 1, 5, PAWN, 4, 5, KING, 4, 9}
    };

    private Xiangqi() { }

    static void setup(Position value) {
        if (value.puzzle >= 0) {
            int[] spec = PUZZLE_PIECES[value.puzzle];
            for (int index = 0; index < spec.length; index += 3) {
                value.board[value.at(spec[index + 1], spec[index + 2])] = spec[index];
            }
            return;
        }
        // The back rank runs rook, horse, elephant, guard, king and mirrors; black's copy on row 0
        // is negated.
        int[] back = {ROOK, HORSE, ELEPHANT, GUARD, KING, GUARD, ELEPHANT, HORSE, ROOK};
        for (int x = 0; x < 9; x++) {
            value.board[value.at(x, 0)] = -back[x];
            value.board[value.at(x, 9)] = back[x];
        }
        for (int x : new int[] {1, 7}) {
            value.board[value.at(x, 2)] = -CANNON;
            value.board[value.at(x, 7)] = CANNON;
        }
        for (int x = 0; x < 9; x += 2) {
            value.board[value.at(x, 3)] = -PAWN;
            value.board[value.at(x, 6)] = PAWN;
        }
    }

    static String name(int piece) {
        String[] red = {"", "帥", "仕", "相", "馬", "車", "炮", "兵"};
        String[] black = {"", "將", "士", "象", "馬", "車", "砲", "卒"};
        return (piece > 0 ? red : black)[Math.abs(piece)];
    }

    /**
     * The palace is columns 3 to 5, on rows 7 to 9 for positive and rows 0 to 2 for negative.
     */
    private static boolean palace(int x, int y, int color) {
        return x >= 3 && x <= 5 && (color > 0 ? y >= 7 : y <= 2);
    }

    private static boolean crossed(int y, int color) {
        // The river lies between rows 4 and 5, and positive pieces advance toward smaller y.
        return color > 0 ? y <= 4 : y >= 5;
    }

    private static boolean pseudo(Position value, int from, int to) {
        // from == to must be rejected here, since between would otherwise never reach its target.
        if (from == to) return false;
        int piece = value.board[from];
        int target = value.board[to];
        int color = Integer.signum(piece);
        if (color == 0 || Integer.signum(target) == color) return false;
        int x0 = from % 9;
        int y0 = from / 9;
        int x1 = to % 9;
        int y1 = to / 9;
        int dx = x1 - x0;
        int dy = y1 - y0;
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        return switch (Math.abs(piece)) {
            // The facing kings rule lets a king reach the enemy king along a clear file, which
            // lets inCheck catch kings facing each other. Otherwise a king takes one orthogonal
            // step inside its palace.
            case KING -> target == -color * KING && dx == 0
                    ? between(value, x0, y0, x1, y1) == 0
                    : ax + ay == 1 && palace(x1, y1, color);
            case GUARD -> ax == 1 && ay == 1 && palace(x1, y1, color);
            case ELEPHANT -> ax == 2 && ay == 2 && !crossed(y1, color)
                    && value.board[value.at(x0 + dx / 2, y0 + dy / 2)] == 0;
            // The blocking point is found by halving dx and dy. For a horse the short component
            // truncates to 0, so dx 1 and dy 2 checks (x0, y0 + 1).
            case HORSE -> ax * ay == 2
                    && value.board[value.at(x0 + dx / 2, y0 + dy / 2)] == 0;
            case ROOK -> (dx == 0 || dy == 0) && between(value, x0, y0, x1, y1) == 0;
            case CANNON -> (dx == 0 || dy == 0)
                    && between(value, x0, y0, x1, y1) == (target == 0 ? 0 : 1);
            // A pawn moves forward by -color. Sideways steps are allowed only once its origin row
            // has crossed the river.
            case PAWN -> dx == 0 && dy == -color
                    || ax == 1 && dy == 0 && crossed(y0, color);
            default -> false;
        };
    }

    /**
     * Counts only the cells strictly between the two points. It is called only for points on one
     * file or rank, so stepping by the compare signs lands on the target.
     */
    private static int between(Position value, int x0, int y0, int x1, int y1) {
        int dx = Integer.compare(x1, x0);
        int dy = Integer.compare(y1, y0);
        int count = 0;
        for (int x = x0 + dx, y = y0 + dy; x != x1 || y != y1; x += dx, y += dy) {
            if (value.board[value.at(x, y)] != 0) count++;
        }
        return count;
    }

    static boolean inCheck(Position value, int color) {
        int king = -1;
        for (int index = 0; index < value.board.length; index++) {
            if (value.board[index] == color * KING) {
                king = index;
                break;
            }
        }
        // A missing king counts as in check, so positions without it reject every move.
        if (king < 0) return true;
        for (int from = 0; from < value.board.length; from++) {
            // Only opposing pieces are tested, since their product with color is negative.
            if (value.board[from] * color >= 0) continue;
            if (pseudo(value, from, king)) return true;
        }
        return false;
    }

    static boolean legal(Position value, int from, int to, int color) {
        // The piece must belong to color, meaning its product with color is positive.
        if (value.board[from] * color <= 0 || !pseudo(value, from, to)) return false;
        int moving = value.board[from];
        int captured = value.board[to];
        value.board[to] = moving;
        value.board[from] = 0;
        boolean ok = !inCheck(value, color);
        // Both cells are restored so callers see the board unchanged.
        value.board[from] = moving;
        value.board[to] = captured;
        return ok;
    }

    /**
     * Tries every destination for each own piece, so 90 cells are tested per piece.
     */
    static List<Position.Move> legalMoves(Position value, int color) {
        List<Position.Move> moves = new ArrayList<>();
        for (int from = 0; from < value.board.length; from++) {
            if (value.board[from] * color <= 0) continue;
            for (int to = 0; to < value.board.length; to++) {
                if (legal(value, from, to, color)) moves.add(new Position.Move(from, to));
            }
        }
        return moves;
    }

    static int value(int piece) {
        return VALUES[Math.abs(piece)];
    }

    /**
     * Adds material plus bonuses for rows advanced from the piece's own side and for nearness to
     * the centre file, then multiplies by side to flip the view. A positive pawn at x 4, y 4 has
     * advance 5 and has crossed, giving 95 + 60 + 32 = 187.
     */
    static int evaluation(Position value, int side) {
        int score = 0;
        for (int index = 0; index < value.board.length; index++) {
            int piece = value.board[index];
            if (piece == 0) continue;
            int color = Integer.signum(piece);
            int x = index % 9;
            int y = index / 9;
            int advance = color > 0 ? 9 - y : y;
            int center = 4 - Math.abs(x - 4);
            int local = switch (Math.abs(piece)) {
                case HORSE -> advance * 3 + center * 9;
                case ROOK, CANNON -> advance * 3 + center * 3;
                case PAWN -> advance * 12 + (crossed(y, color) ? 32 : 0);
                default -> 0;
            };
            score += color * (value(piece) + local);
        }
        return score * side;
    }
}

/*
 * Draws a board game on a custom view and turns remote-control keys and taps into a cursor whose
 * square is reported through Actions.select. The owner pushes each new position, selection, hint
 * and deploy flag through show, which works out the legal destinations for the selected square and
 * repaints. onDraw recomputes the square size and origin on every frame and stores them in step,
 * left and top, which x, y and onTouchEvent then read, so taps map to squares only after a first
 * draw. Rendering branches on position.game: army chess gets its road network, xiangqi its river,
 * palace and bitmap pieces, and other games a plain grid with round stones.
 */
package com.nortato.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class BoardView extends View {
  /**
   * Callbacks to the owner: select receives the board index under the cursor on every click, and
   * controls is called when right is pressed on the last column instead of moving the cursor.
   */
  interface Actions {
    void select(int index);

    void controls();
  }

  /**
   * Order must follow piece codes 1 to 7 in absolute value, because drawPiece indexes the bitmaps
   * with abs(piece) - 1.
   */
  private static final int[] RED_PIECES = {
    R.drawable.xq_red_king,
    R.drawable.xq_red_guard,
    R.drawable.xq_red_elephant,
    R.drawable.xq_red_horse,
    R.drawable.xq_red_rook,
    R.drawable.xq_red_cannon,
    R.drawable.xq_red_pawn
  };
  /**
   * Stored after the red bitmaps in xiangqiPieces, so negative codes add RED_PIECES.length to
   * their index.
   */
  private static final int[] BLACK_PIECES = {
    R.drawable.xq_black_king,
    R.drawable.xq_black_guard,
    R.drawable.xq_black_elephant,
    R.drawable.xq_black_horse,
    R.drawable.xq_black_rook,
    R.drawable.xq_black_cannon,
    R.drawable.xq_black_pawn
  };

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private static final Typeface LABELS = Typeface.create("serif", Typeface.BOLD);
  private final Actions actions;
  /**
   * Decoded only for xiangqi and null for every other game, where drawPiece never reads it.
   */
  private final Bitmap[] xiangqiPieces;
  /**
   * Reused for each piece so onDraw does not allocate a rectangle per bitmap.
   */
  private final RectF pieceBounds = new RectF();
  private Position position;
  /**
   * -1 means nothing is selected, and both destination lookup and the selection outline skip
   * negative values.
   */
  private int selected = -1;
  /**
   * Row-major board index, so column is cursor % width and row is cursor / width.
   */
  private int cursor;
  /**
   * Stays empty unless show finds a selected square in state 0 outside deployment.
   */
  private List<Position.Move> destinations = Collections.emptyList();
  private Position.Move hint;
  private boolean deploying;
  /**
   * Layout cached by onDraw; step stays 0 until a draw with enough room, and onTouchEvent ignores
   * taps while it is 0.
   */
  private float left;
  private float top;
  private float step;

  BoardView(Context context, Position position, Actions actions) {
    super(context);
    this.position = position;
    this.actions = actions;
    if (position.game == Position.XIANGQI) {
      // Red bitmaps fill the first seven slots and black the next seven, matching the index
      // formula in drawPiece.
      xiangqiPieces = new Bitmap[RED_PIECES.length + BLACK_PIECES.length];
      for (int i = 0; i < RED_PIECES.length; i++) {
        xiangqiPieces[i] = BitmapFactory.decodeResource(getResources(), RED_PIECES[i]);
        xiangqiPieces[RED_PIECES.length + i] =
            BitmapFactory.decodeResource(getResources(), BLACK_PIECES[i]);
      }
    } else {
      xiangqiPieces = null;
    }
    // Start square depends on the game: column 2 on row 5 or 6 by variant for army chess, column 4
    // row 9 for xiangqi, otherwise the centre, e.g. a 15 by 15 board starts at (7, 7).
    cursor =
        position.game == Position.ARMY
            ? position.at(2, position.variant == Position.FLIP ? 5 : 6)
            : position.game == Position.XIANGQI
                ? position.at(4, 9)
                : position.at(position.width / 2, position.height / 2);
    // Focusable in touch mode so key events and the focus outline work; clickable so performClick
    // reaches select.
    setFocusableInTouchMode(true);
    setClickable(true);
    describe();
  }

  /**
   * Replaces the displayed state as a whole; -1 means no selection and a null hint draws no hint.
   */
  void show(Position next, int selected, Position.Move hint, boolean deploying) {
    position = next;
    this.selected = selected;
    this.hint = hint;
    this.deploying = deploying;
    destinations = Collections.emptyList();
    // Destinations are computed only with a selection, state 0 and no deployment; games other than
    // 1 and 3 keep the empty list.
    if (selected >= 0 && position.state == Position.PLAY && !deploying) {
      if (position.game == Position.ARMY) destinations = Army.movesFrom(position, selected, position.turn);
      if (position.game == Position.XIANGQI) {
        // Every square is tested as a target with Xiangqi.legal, and each legal one becomes a Move
        // from the selected square.
        destinations = new ArrayList<>();
        for (int i = 0; i < position.board.length; i++)
          if (Xiangqi.legal(position, selected, i, position.turn))
            destinations.add(new Position.Move(selected, i));
      }
    }
    // The piece under the cursor may have changed, so the spoken label is rebuilt.
    describe();
    invalidate();
  }

  /**
   * Builds the accessibility label from a 1-based row and column, so index 0 reads as row 1 column
   * 1, followed by the piece label, which is empty for a vacant square. Army chess swaps the name
   * for a fixed label on hidden pieces and appends a suffix when either side's flag carrier stands
   * there; other non-xiangqi games pick one of two labels by the sign of the piece.
   */
  private void describe() {
    int piece = position.board[cursor];
    String name =
        piece == 0
            ? ""
            : position.game == Position.XIANGQI
                ? Xiangqi.name(piece)
                : position.game == Position.ARMY
                    ? (hidden(cursor) ? "暗子" : Army.name(piece))
                        + (position.flagCarrier[0] == cursor || position.flagCarrier[1] == cursor
                            ? "，扛旗"
                            : "")
                    : piece > 0 ? "黑子" : "白子";
    setContentDescription("棋盘，第 " + (cursor / position.width + 1) + " 行第 " + (cursor % position.width + 1) + " 列 " + name);
  }

  /**
   * In variant 2 every piece not marked visible is hidden, the human's own included. Otherwise
   * only opponent pieces hide: a sign opposite to position.human makes the product negative, e.g.
   * human 1 and piece -3 give -3; the piece must also be not visible, and hiding applies only
   * while deploying or in variant 1.
   */
  private boolean hidden(int index) {
    return position.variant == Position.FLIP
        ? !position.visible[index]
        : position.board[index] * position.human < 0
            && !position.visible[index]
            && (deploying || position.variant == Position.DARK);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Arrow keys work on column and row separately; a step off the board is dropped because inside
    // rejects it, yet the key is still consumed.
    int x = cursor % position.width;
    int y = cursor / position.width;
    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) y--;
    else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) y++;
    else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) x--;
    else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      // At the right edge controls is called and x stays as it is, so the check below only redraws
      // the same square.
      if (x == position.width - 1) actions.controls();
      else x++;
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
      // The repeat count check stops a held select key from firing a click on every repeat.
      if (event.getRepeatCount() == 0) performClick();
      return true;
    } else return super.onKeyDown(keyCode, event);
    // Only arrow keys reach here; select keys returned above and other keys went to super.
    if (position.inside(x, y)) {
      cursor = position.at(x, y);
      describe();
      invalidate();
    }
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Consumes key-up for the range DPAD_UP through DPAD_CENTER, which are consecutive key codes,
    // and both Enter codes, matching the keys handled on key-down.
    return keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER
        || keyCode == KeyEvent.KEYCODE_ENTER
        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        || super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean performClick() {
    // super keeps click listeners and accessibility click events working; keys and taps both end
    // here, so select always gets the current cursor.
    super.performClick();
    actions.select(cursor);
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only the release counts, and only after a draw has set step. Taps snap to the nearest
    // intersection by rounding, e.g. left 40, step 60 and x 125 give round(1.42) = 1, column 1.
    if (event.getAction() == MotionEvent.ACTION_UP && step > 0) {
      int x = Math.round((event.getX() - left) / step);
      int y = Math.round((event.getY() - top) / step);
      if (position.inside(x, y)) {
        cursor = position.at(x, y);
        // Focus is requested because the cursor outline is drawn only while the view has focus.
        requestFocus();
        describe();
        invalidate();
        performClick();
      }
    }
    // Every event is consumed, including ACTION_DOWN, which is what lets the later ACTION_UP
    // arrive here.
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previousRect) {
    super.onFocusChanged(focused, direction, previousRect);
    // Repaint so the cursor outline appears or disappears with focus.
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float density = getResources().getDisplayMetrics().density;
    // Square size leaves a 32 dp total margin and fits both axes, e.g. a 1000 by 800 px view at
    // density 2 with a 9 by 10 board gives min(936 / 9, 736 / 10) = 73.6.
    step =
        Math.min(
            (getWidth() - density * 32) / position.width,
            (getHeight() - density * 32) / position.height);
    // A view smaller than the margin gives step <= 0; drawing stops and taps stay ignored.
    if (step <= 0) return;
    // Pieces sit on intersections, so the grid spans one step fewer than the square count, and
    // left and top centre it in the view.
    float width = (position.width - 1) * step;
    float height = (position.height - 1) * step;
    left = (getWidth() - width) / 2;
    top = (getHeight() - height) / 2;
    // The background reaches 0.62 step past the outer lines so edge pieces, drawn up to half a
    // step wide, stay on the board.
    float m = step * .62f;
    RectF board = new RectF(left - m, top - m, left + width + m, top + height + m);
    paint.setColor(0xFFD2A266);
    paint.setShader(new LinearGradient(board.left, board.top, board.right, board.bottom, 0xFFEAC991, 0xFFC99356, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(board, 14, 14, paint);
    // The paint is shared, so the shader must be cleared or every later shape would be filled with
    // the gradient.
    paint.setShader(null);
    if (position.game == Position.ARMY) armyGrid(canvas);
    else grid(canvas, width, height);
    // The last move is read before drawing so its target can be outlined on top of the pieces.
    Position.Move last = position.moves.isEmpty() ? null : position.moves.get(position.moves.size() - 1);
    for (int i = 0; i < position.board.length; i++) {
      if (position.board[i] != 0) drawPiece(canvas, i);
      // Squares marked dead get a cross drawn over any piece there.
      if (position.dead[i]) {
        line(canvas, x(i) - step * .24f, y(i) - step * .24f, x(i) + step * .24f, y(i) + step * .24f, 0xFFB4394B, 2.5f);
        line(canvas, x(i) + step * .24f, y(i) - step * .24f, x(i) - step * .24f, y(i) + step * .24f, 0xFFB4394B, 2.5f);
      }
    }
    // Flag markers and destination dots come after all pieces so they sit on top.
    if (position.game == Position.ARMY) drawFlagRoute(canvas);
    for (Position.Move move : destinations) {
      circle(canvas, x(move.to), y(move.to), step * .12f, 0xBB126854);
    }
    // Outlines grow in radius from last move to selection to hint to cursor so each stays visible;
    // negative from or to indexes draw nothing.
    if (last != null && last.to >= 0) outline(canvas, last.to, .35f, 0xFFC98511);
    if (selected >= 0) outline(canvas, selected, .44f, 0xFF205168);
    if (hint != null && hint.to >= 0) {
      if (hint.from >= 0) line(canvas, x(hint.from), y(hint.from), x(hint.to), y(hint.to), 0xCC006948, 3);
      outline(canvas, hint.to, .44f, 0xFF007454);
    }
    // The cursor comes last and only with focus.
    if (hasFocus()) outline(canvas, cursor, .49f, 0xFFFAFFED);
  }

  /**
   * Pixel centre of a board index, valid only after onDraw has set left, top and step.
   */
  private float x(int index) {
    return left + index % position.width * step;
  }

  private float y(int index) {
    return top + index / position.width * step;
  }

  /**
   * Draws one horizontal line per row, then vertical lines; for xiangqi the inner columns stop at
   * row 4 and resume at row 5, leaving the river gap, while the two outer columns run the full
   * height.
   */
  private void grid(Canvas canvas, float width, float height) {
    for (int row = 0; row < position.height; row++)
      line(canvas, left, top + row * step, left + width, top + row * step, 0xFF77512D, 1);
    for (int column = 0; column < position.width; column++) {
      float px = left + column * step;
      if (position.game == Position.XIANGQI && column > 0 && column < position.width - 1) {
        line(canvas, px, top, px, top + step * 4, 0xFF77512D, 1);
        line(canvas, px, top + step * 5, px, top + height, 0xFF77512D, 1);
      } else line(canvas, px, top, px, top + height, 0xFF77512D, 1);
    }
    if (position.game == Position.XIANGQI) {
      // Palace diagonals cross between columns 3 and 5 over rows 0 to 2 and 7 to 9.
      for (int row : new int[] {0, 7}) {
        float ax = x(position.at(3, row));
        float ay = y(position.at(3, row));
        line(canvas, ax, ay, x(position.at(5, row + 2)), y(position.at(5, row + 2)), 0xFF77512D, 1);
        line(canvas, x(position.at(5, row)), y(position.at(5, row)), x(position.at(3, row + 2)), y(position.at(3, row + 2)), 0xFF77512D, 1);
      }
      text(canvas, "楚 河", left + step * 2, top + step * 4.5f, step * .39f, 0xFF77512D);
      text(canvas, "漢 界", left + step * 6, top + step * 4.5f, step * .39f, 0xFF77512D);
    } else {
      // Star points form a 3 by 3 pattern of inset, centre and far inset: inset 2 on a 9-wide
      // board and 3 otherwise, e.g. width 19 gives columns 3, 9 and 15, and the same inset applies
      // to rows.
      int mark = position.width == 9 ? 2 : 3;
      for (int column : new int[] {mark, position.width / 2, position.width - 1 - mark})
        for (int row : new int[] {mark, position.height / 2, position.height - 1 - mark})
          circle(canvas, x(position.at(column, row)), y(position.at(column, row)), step * .1f, 0xFF77512D);
    }
  }

  /**
   * For each side holding a flag, badges the carrier and, while flagStep is below 4, outlines the
   * next square from Army.checkpoints with its 1-based step number, coloured by whether the side
   * is the human's. Army.team gives the slot shared by flagCarrier, flagStep and flagOrigin; a
   * negative carrier skips the side.
   */
  private void drawFlagRoute(Canvas canvas) {
    for (int side : new int[] {1, -1}) {
      int team = Army.team(side);
      int carrier = position.flagCarrier[team];
      int progress = position.flagStep[team];
      if (carrier < 0) continue;
      circle(canvas, x(carrier) + step * .32f, y(carrier) - step * .29f, step * .13f, 0xFF3B2A17);
      text(canvas, "旗", x(carrier) + step * .32f, y(carrier) - step * .29f, step * .15f, 0xFFFFDC8C);
      if (progress < 4) {
        int target = Army.checkpoints(side, position.flagOrigin[team])[progress];
        int color = side == position.human ? 0xFFFFE69F : 0xFFD6EDFF;
        outline(canvas, target, .49f, 0xFF463021);
        outline(canvas, target, .43f, color);
        circle(canvas, x(target) - step * .32f, y(target) - step * .31f, step * .14f, 0xFF463021);
        text(canvas, Integer.toString(progress + 1), x(target) - step * .32f, y(target) - step * .31f, step * .19f, color);
      }
    }
  }

  private void armyGrid(Canvas canvas) {
    // Every unordered pair is tested once with Army.road, so 60 squares mean 1770 checks per
    // frame; rail links are drawn thicker.
    for (int a = 0; a < position.board.length; a++) for (int b = a + 1; b < position.board.length; b++)
      if (Army.road(a, b))
        line(canvas, x(a), y(a), x(b), y(b), Army.rail(a, b) ? 0xFF524431 : 0xFF9D7950, Army.rail(a, b) ? 3 : 1);
    for (int i = 0; i < position.board.length; i++) {
      // Column and row assume the fixed width of 5 that army boards load with.
      int col = i % 5;
      int row = i / 5;
      if (Army.camp(col, row)) circle(canvas, x(i), y(i), step * .22f, 0xFF8F9A60);
      else if (Army.headquarters(col, row)) box(canvas, x(i), y(i), .44f, .30f, 0xFFAD783E);
      else circle(canvas, x(i), y(i), step * .085f, 0xFF815937);
    }
  }

  private void drawPiece(Canvas canvas, int index) {
    int piece = position.board[index];
    float px = x(index);
    float py = y(index);
    if (position.game == Position.ARMY) {
      // Hidden army pieces get a neutral face and a placeholder glyph instead of their name.
      boolean faceDown = hidden(index);
      int color = faceDown ? 0xFF545D55 : piece > 0 ? 0xFF952F30 : 0xFF284C65;
      box(canvas, px, py + 1, .45f, .32f, 0x88472B24);
      box(canvas, px, py, .43f, .30f, color);
      text(canvas, faceDown ? "◆" : Army.name(piece), px, py, step * .30f, 0xFFFFEAC5);
    } else if (position.game == Position.XIANGQI) {
      // Positive codes use the red half and negative codes add 7, e.g. piece -5 gives 4 + 7 = 11,
      // the fifth black drawable.
      int slot = Math.abs(piece) - 1 + (piece > 0 ? 0 : RED_PIECES.length);
      float radius = step * .5f;
      pieceBounds.set(px - radius, py - radius, px + radius, py + radius);
      canvas.drawBitmap(xiangqiPieces[slot], null, pieceBounds, bitmapPaint);
    } else {
      circle(canvas, px + 1, py + 2, step * .43f, 0x77462B24);
      circle(canvas, px, py, step * .425f, piece > 0 ? 0xFF202923 : 0xFFF9F3E4);
      circle(canvas, px - step * .11f, py - step * .13f, step * .165f, piece > 0 ? 0xFF36413A : 0xFFFFFCF6);
    }
  }

  /**
   * Strokes a rounded square with half-size radius * step, then restores FILL, which circle and
   * box rely on because they never set a style.
   */
  private void outline(Canvas canvas, int index, float radius, int color) {
    float px = x(index), py = y(index), r = step * radius;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(2, step * .065f));
    // Passing the cursor colour switches to the two-pass style below; any other colour is stroked
    // once as given.
    paint.setColor(color == 0xFFFAFFED ? 0xAA163A31 : color);
    // The focus cursor gets a wide dark halo under its own outline
    if (color == 0xFFFAFFED) {
      paint.setStrokeWidth(Math.max(4, step * .14f));
      canvas.drawRoundRect(px - r, py - r, px + r, py + r, 5, 5, paint);
      paint.setColor(color);
      // Width is reset so the second pass matches the normal outline thickness.
      paint.setStrokeWidth(Math.max(2, step * .065f));
    }
    canvas.drawRoundRect(px - r, py - r, px + r, py + r, 5, 5, paint);
    paint.setStyle(Paint.Style.FILL);
  }

  private void circle(Canvas canvas, float x, float y, float radius, int color) {
    paint.setColor(color);
    canvas.drawCircle(x, y, radius, paint);
  }

  private void box(Canvas canvas, float x, float y, float halfWidth, float halfHeight, int color) {
    paint.setColor(color);
    canvas.drawRoundRect(x - halfWidth * step, y - halfHeight * step, x + halfWidth * step, y + halfHeight * step, 5, 5, paint);
  }

  /**
   * drawLine always strokes, so this works while the shared paint is left in FILL.
   */
  private void line(Canvas canvas, float sx, float sy, float ex, float ey, int color, float width) {
    paint.setColor(color);
    paint.setStrokeWidth(width);
    canvas.drawLine(sx, sy, ex, ey, paint);
  }

  private void text(Canvas canvas, String value, float x, float y, float size, int color) {
    paint.setColor(color);
    paint.setTypeface(LABELS);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(size);
    // Moves the baseline by half of ascent plus descent so the glyphs centre on y; ascent is
    // negative, so the baseline moves down.
    canvas.drawText(value, x, y - (paint.ascent() + paint.descent()) / 2, paint);
  }
}

/*
 * Holds one game: the starting position, the current position, a stack of earlier positions and
 * the level, and converts it to and from JSON. apply copies the current position onto history
 * before Rules.apply changes it in place, and undo rolls back to the newest copy where the human
 * is to move. save stores the start board and move list, and load rebuilds the match by replaying
 * those moves through apply, then sets the end-of-game fields from the file.
 */
package com.nortato.tv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Match {
  /**
   * Copied at construction, so replayed moves never change it; save writes its board.
   */
  final Position initial;
  final List<Position> history = new ArrayList<>();
  final int level;
  Position position;
  /**
   * Set by load for army chess saves older than rule version 2; such matches skip replay and keep
   * only the starting board.
   */
  boolean restartedWithNewArmyRules;

  Match(Position initial, int level) {
    this.initial = initial.copy();
    this.position = initial;
    this.level = level;
  }

  void apply(Position.Move move) {
    // Snapshot first, because Rules.apply mutates position in place.
    history.add(position.copy());
    Rules.apply(position, move);
  }

  boolean undo() {
    // Searching back from the newest copy can remove both the opponent's reply and the human's
    // move; that copy and everything newer are dropped, and with no human-to-move copy nothing
    // changes and false is returned.
    for (int i = history.size() - 1; i >= 0; i--) {
      Position old = history.get(i);
      if (old.turn == old.human) {
        position = old;
        history.subList(i, history.size()).clear();
        return true;
      }
    }
    return false;
  }

  String save() throws JSONException {
    JSONObject data = new JSONObject();
    data.put("game", position.game).put("variant", position.variant).put("size", position.width)
        .put("puzzle", position.puzzle).put("level", level).put("state", position.state)
        .put("winner", position.winner).put("passes", position.passes).put("reason", position.reason);
    // The version tag lets load tell army saves from older ones that lack the key.
    if (position.game == Position.ARMY) data.put("armyRules", 2);
    JSONArray start = new JSONArray();
    for (int piece : initial.board) start.put(piece);
    data.put("start", start);
    JSONArray moves = new JSONArray();
    // Moves are flattened into from, to pairs, e.g. two moves give [from1, to1, from2, to2].
    for (Position.Move move : position.moves) moves.put(move.from).put(move.to);
    data.put("moves", moves);
    JSONArray dead = new JSONArray();
    for (int i = 0; i < position.dead.length; i++) if (position.dead[i]) dead.put(i);
    data.put("dead", dead);
    return data.toString();
  }

  static Match load(String text) throws JSONException {
    JSONObject data = new JSONObject(text);
    int game = data.getInt("game");
    int size = data.getInt("size");
    // Only game codes 0 to 3 pass, and game 2 also needs size 9, 13 or 19.
    if (game < 0
        || game > 3
        || (game == Position.GO
            && size != 9
            && size != 13
            && size != 19)) {
      throw new JSONException("Game");
    }
    // Only game 2 keeps its saved size; the others have fixed boards
    size = game == Position.ARMY ? 5 : game == Position.XIANGQI ? 9
        : game == Position.GOMOKU ? 15 : size;
    // Rows equal size except army chess at 12 and xiangqi at 10, e.g. game 0 becomes 15 by 15.
    int rows = game == Position.ARMY ? 12 : game == Position.XIANGQI ? 10 : size;
    Position position = new Position(game, data.getInt("variant"), size, rows, data.getInt("puzzle"));
    JSONArray start = data.getJSONArray("start");
    // start needs at least one entry per square, otherwise getInt throws.
    for (int i = 0; i < position.board.length; i++) position.board[i] = start.getInt(i);
    Match match = new Match(position, data.getInt("level"));
    // A missing armyRules counts as 1, so such an army save returns the starting board without
    // replay.
    if (game == Position.ARMY && data.optInt("armyRules", 1) < 2) {
      match.restartedWithNewArmyRules = true;
      return match;
    }
    JSONArray moves = data.getJSONArray("moves");
    for (int i = 0; i < moves.length(); i += 2) {
      // A state of 1 left by the previous move is reset to 0 with passes cleared before the next
      // move applies.
      if (position.state == Position.SCORING) {
        position.state = Position.PLAY;
        position.passes = 0;
      }
      match.apply(new Position.Move(moves.getInt(i), moves.getInt(i + 1)));
    }
    int state = data.getInt("state");
    int passes = data.optInt("passes", position.passes);
    // When the file says state 2 but replay ended in state 0, the final position is also pushed
    // onto history.
    if (state == Position.DONE && position.state == Position.PLAY) match.history.add(position.copy());
    position.state = state;
    position.passes = passes;
    position.winner = data.getInt("winner");
    position.reason = data.getString("reason");
    JSONArray dead = data.getJSONArray("dead");
    // Dead indexes are marked on the replayed position; an index outside the board throws.
    for (int i = 0; i < dead.length(); i++) position.dead[dead.getInt(i)] = true;
    return match;
  }
}

/*
 * Tests Match save and load: a Go game round-trips with its captures, counting and dead marks; an
 * army save without the armyRules marker restarts from its first formation; saves with bad fields
 * are refused.
 */
package com.nortato.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class MatchTest {
    static Position.Move drop(int cell) { return new Position.Move(Position.DROP, cell); }

    /** Replaying a Go match restores captures, counting resumed after 继续对弈, and dead marks. */
    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        Match match = new Match(Rules.create(Position.GO, 0, 13, -1, null), 2);
        // Black on 1, white on 0, then black on 13 takes the stone on 0, whose only neighbours on
        // the 13-wide board are 1 and 13.
        for (int cell : new int[] {1, 0, 13}) match.apply(drop(cell));
        match.apply(drop(Position.PASS));
        match.apply(drop(Position.PASS));
        assertEquals(Position.SCORING, match.position.state);
        // Going back to play by hand, as 继续对弈 does.
        match.position.state = Position.PLAY;
        match.position.passes = 0;
        match.apply(drop(50));
        match.apply(drop(Position.PASS));
        match.apply(drop(Position.PASS));
        // The stone on 50 is marked dead, and load must bring the mark back.
        Stones.toggleDead(match.position, 50);
        Match loaded = Match.load(match.save());
        Position p = loaded.position;
        assertEquals(13, p.width);
        assertEquals(2, loaded.level);
        assertArrayEquals(match.position.board, p.board);
        assertEquals(0, p.board[0]);
        assertEquals(Position.SCORING, p.state);
        assertTrue(p.dead[50]);
        assertEquals(match.position.moves, p.moves);
        assertEquals(match.history.size(), loaded.history.size());
    }

    @Test
    public void armySavesBeforeRuleVersionTwoRestartFromTheirFormation() throws Exception {
        Match match = new Match(Rules.create(Position.ARMY, Position.STANDARD, 5, -1, new Random(7)), 1);
        match.apply(Rules.legal(match.position, 1).get(0));
        JSONObject data = new JSONObject(match.save());
        // With the marker the saved move is kept.
        assertEquals(1, Match.load(data.toString()).position.ply);
        data.remove("armyRules");
        Match old = Match.load(data.toString());
        assertTrue(old.restartedWithNewArmyRules);
        assertEquals(0, old.position.ply);
        // The restart uses the match's initial formation, not a new shuffle.
        assertArrayEquals(match.initial.board, old.position.board);
    }

    @Test
    public void brokenSavesAreRefused() throws Exception {
        JSONObject good = new JSONObject(new Match(Rules.create(Position.GO, 0, 9, -1, null), 0).save());
        // Each copy breaks one field: a game number past the four games, a size of 10, a two-cell
        // start, a dead index of 81 on a board of cells 0 to 80.
        String[] broken = {
            new JSONObject(good.toString()).put("game", 4).toString(),
            new JSONObject(good.toString()).put("size", 10).toString(),
            new JSONObject(good.toString()).put("start", new org.json.JSONArray("[0, 0]")).toString(),
            new JSONObject(good.toString()).put("dead", new org.json.JSONArray("[81]")).toString(),
        };
        for (String text : broken) {
            try {
                Match.load(text);
                fail(text);
            } catch (JSONException | RuntimeException expected) {
                // MainActivity drops such a save with 无法恢复棋局.
            }
        }
    }
}

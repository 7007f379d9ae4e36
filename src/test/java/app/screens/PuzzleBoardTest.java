/*
 * Plain JUnit tests of PuzzleBoard without Android. reset(columns, rows) gives a solved board with
 * the blank, the highest tile number, in the last cell; slide moves the blank in a direction by a
 * number of cells and returns whether the board is then solved. getValidMoves is a bitmask of 1 <<
 * direction, and directionTo gives the direction from the blank to a cell in its row or column, or
 * -1.
 */
package app.screens;

import static app.screens.PuzzleBoard.DIR_DOWN;
import static app.screens.PuzzleBoard.DIR_LEFT;
import static app.screens.PuzzleBoard.DIR_RIGHT;
import static app.screens.PuzzleBoard.DIR_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PuzzleBoardTest {

    @Test
    public void validMovesDirectionsAndSlides() {
        PuzzleBoard board = new PuzzleBoard();
        board.reset(4, 3);
        // On 4x3 the blank starts at index 11, the bottom-right corner, so it can only go left or
        // up.
        assertEquals(1 << DIR_LEFT | 1 << DIR_UP, board.getValidMoves());

        // Returns false because the board is no longer solved; the blank ends at index 8 and tiles
        // 8, 9 and 10 shift one cell right.
        assertFalse(board.slide(DIR_LEFT, 3)); // the blank to the row's start, two tiles pass it
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 11, 8, 9, 10}, board.getTiles());
        board.slide(DIR_UP, 1);
        // Up one row moves the blank from index 8 to 4.
        assertEquals(4, board.getBlankIndex());
        assertEquals(1 << DIR_UP | 1 << DIR_RIGHT | 1 << DIR_DOWN, board.getValidMoves());
        // Index 0 is above the blank in column 0, 8 is below it, and 7 ends its row to the right.
        assertEquals(DIR_UP, board.directionTo(0));
        assertEquals(DIR_DOWN, board.directionTo(8));
        assertEquals(DIR_RIGHT, board.directionTo(7));
        assertEquals(-1, board.directionTo(3)); // the end of the row above
        // Index 9 shares neither the blank's row nor its column.
        assertEquals(-1, board.directionTo(9));

        board.slide(DIR_DOWN, 1);
        // Down one and right three bring back the starting order, so slide returns true.
        assertTrue(board.slide(DIR_RIGHT, 3));
        assertTrue(board.isSolved());
        board.slide(DIR_UP, 2);
        // Two cells up from index 11 in the last column is index 3.
        assertEquals(3, board.getBlankIndex());
        assertEquals(-1, board.directionTo(4)); // the start of the row below
        assertEquals(16, board.displacement());

        // setTiles finds the blank where tile 11 lies, here index 2.
        board.setTiles(new int[]{0, 1, 11, 3, 4, 5, 6, 7, 8, 9, 10, 2});
        assertEquals(2, board.getBlankIndex());
        assertEquals(DIR_LEFT, board.directionTo(0));
    }

    @Test
    public void shuffleReachesItsDisplacementWithoutUndoingMoves() {
        PuzzleBoard board = new PuzzleBoard();
        board.reset(3, 4);
        board.shuffle();
        // A shuffle must reach a displacement of at least 3 * 4 * 4 = 48 and keep every tile
        // exactly once.
        assertTrue(board.displacement() >= 3 * 4 * 4);
        int[] sorted = board.getTiles().clone();
        Arrays.sort(sorted);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, sorted);

        board.reset(3, 1);
        board.shuffle();
        assertTrue(board.isSolved());

        // On 2x2 a blank that never steps back circles one way or the other: two possible ends.
        Set<String> ends = new HashSet<>();
        // Forty runs make both ends of the 2x2 circuit show up.
        for (int i = 0; i < 40; i++) {
            board.reset(2, 2);
            board.shuffle();
            ends.add(Arrays.toString(board.getTiles()));
        }
        assertEquals(new HashSet<>(Arrays.asList("[3, 2, 1, 0]", "[2, 3, 1, 0]")), ends);
    }
}

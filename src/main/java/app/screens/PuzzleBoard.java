/*
 * Models a sliding-tile puzzle as a flat array in row-major order, where tiles[i] holds the home
 * index of the tile at position i and the value tiles.length - 1 marks the blank. reset or
 * setTiles must run before anything else, since the other methods read tiles, and most also read
 * width. slide moves the blank and keeps blankIndex in step. shuffle drives slide with random
 * legal moves until displacement() reaches a target based on board size. Directions are indices 0
 * to 3 into the offset tables, and move sets are bitmasks built as 1 << direction.
 */
package app.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PuzzleBoard {
    public static final int DIR_LEFT = 0;
    public static final int DIR_UP = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_DOWN = 3;

    //shift offsets per i 4 arrows
    public static final int rowOffsets[] = { 0, -1, 0, 1 };
    public static final int columnOffsets[] = { -1, 0, 1, 0 };
    private Random random = new Random();

    private int tiles[];
    private int width;
    private int height;
    private int blankIndex;

    // restituisce la maschera della direzione opposta a quella indicata dalla maschera
    private int oppositeDirection(int direction) {
        switch (direction) {
            case 0: return 0;
            case 1 << DIR_LEFT: return 1 << DIR_RIGHT;
            case 1 << DIR_UP: return 1 << DIR_DOWN;
            case 1 << DIR_RIGHT: return 1 << DIR_LEFT;
            case 1 << DIR_DOWN: return 1 << DIR_UP;
        }
        return 0;
    }

    /**
     * Picks uniformly among legal blank moves that are not in the given mask; validList stays
     * non-empty only on boards of at least 2 by 2, which shuffle requires before calling this.
     */
    private int randomMoveExcluding(int move) {
        List<Integer> validList = new ArrayList<>(4);

        int validMoves = getValidMoves() & ~move;

        if ((validMoves & (1 << DIR_LEFT)) > 0) validList.add(DIR_LEFT);
        if ((validMoves & (1 << DIR_UP) ) > 0) validList.add(DIR_UP);
        if ((validMoves & (1 << DIR_RIGHT)) > 0) validList.add(DIR_RIGHT);
        if ((validMoves & (1 << DIR_DOWN)) > 0) validList.add(DIR_DOWN);

        return validList.get(random.nextInt(validList.size()));
    }

    public int displacement() {
        int disp = 0;
        // Sums how far each tile sits from home in flat index terms; on a 2 by 2 board, [0,1,3,2]
        // gives 0+0+1+1 = 2, and a solved board gives 0.
        for(int i = 0; i < tiles.length; i++) {
            disp += Math.abs(i - tiles[i]);
        }
        return disp;
    }

    public int columnOf(int tileIndex) {
        return tileIndex % width;
    }

    public int directionTo(int tileIndex) {
        int blankIdx = getBlankIndex();
        int dir = tileIndex - blankIdx;

        // Width 4, blank at 5: tile 1 gives -4, so DIR_UP; tile 6 gives 1 in the same row, so
        // DIR_RIGHT; tile 8 gives 3 but lies in row 2, so -1.
        if (dir % width == 0) {
            return dir < 0 ? PuzzleBoard.DIR_UP : PuzzleBoard.DIR_DOWN;
        } else if(blankIdx / width == (blankIdx + dir) / width) {
            return dir < 0 ? PuzzleBoard.DIR_LEFT: PuzzleBoard.DIR_RIGHT;
        }
        return -1;
    }

    public int getBlankIndex() {
        return blankIndex;
    }

    public int getHeight() {
        return height;
    }

    public int getValidMoves() {
        int col = columnOf(getBlankIndex());
        int row = rowOf(getBlankIndex());

        boolean movePossibleLeft = col > 0;
        boolean movePossibleRight = col < width - 1;
        boolean movePossibleUp = row > 0;
        boolean movePossibleDown = row < height - 1;

        int validMoves = (movePossibleLeft  ? 1 << DIR_LEFT  : 0) |
                (movePossibleUp    ? 1 << DIR_UP    : 0) |
                (movePossibleRight ? 1 << DIR_RIGHT : 0) |
                (movePossibleDown  ? 1 << DIR_DOWN  : 0);
        return validMoves;
    }

    public int rowOf(int tileIndex) {
        return tileIndex / width;
    }

    public int[] getTiles() {
        return tiles;
    }

    public int getWidth() {
        return width;
    }

    public void reset(int width, int height) {
        this.width = width;
        this.height = height;

        tiles = new int[width * height];
        //orderedly place in a 1D board
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = i;
        }

        //blank tile index is last tile
        blankIndex = tiles.length - 1;
    }

    public boolean isSolved() {
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != i) {
                return false;
            }
        }
        return true;
    }

    /**
     * No bounds check is made, so direction must be legal according to getValidMoves. Returns true
     * if any tile moved into its home position.
     */
    public boolean slide(int direction, int moves) {
        boolean moved = false;
        for (int i = 0; i < moves; i++) {
            int offset = columnOffsets[direction] + rowOffsets[direction] * width;
            int newIndex = blankIndex + offset;

            //swap places
            tiles[blankIndex] = tiles[newIndex];
            moved = moved || tiles[blankIndex] == blankIndex;
            //assign last tile to the new blank tile
            tiles[newIndex] = tiles.length - 1;
            blankIndex = newIndex;
        }
        return moved;
    }

    public void setTiles(int[] tiles) {
        this.tiles = tiles;
        // assign blank Index here, because we don't know size of board (but that equals tiles.length),
        //and we can't tell where the blank tile is
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == tiles.length - 1) {
                blankIndex = i;
                break;
            }
        }
    }

    public void shuffle() {
        if (width < 2 || height < 2) {
            return;
        }

        // For a 3 by 3 board the target is 3*3*3 = 27; excluding the opposite of the previous move
        // stops the walk from undoing its last step.
        int targetDisplacement = width * height * Math.max(width, height);
        int prevMove = DIR_LEFT;

        while(displacement() < targetDisplacement) {
            int move = randomMoveExcluding(oppositeDirection(1 << prevMove));
            slide(move, 1);
            prevMove = move;
        }
    }
}

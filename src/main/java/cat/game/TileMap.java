/*
 * Loads a level from two resources: "/g.b", a table of per-kind sprite info and tile types, and a
 * per-level "/N.b" file. That file holds a 19-byte header, a tile grid packed two tiles per byte
 * and 5-byte sprite records. loadLevel builds these in a fixed order, viewport, tile info, level
 * data, map size, sprites, then images, because createSprites reads tileInfo and spriteData and
 * drawTiles needs the viewport arrays. Rendering uses a scroll position cx,cy; drawSprites also
 * advances sprites, pairs overlapping ones, and sorts by size before drawing. Player spawn and
 * scroll values are written into PuzzleCanvas statics.
 */
package cat.game;

import cat.gameMIDlet;
import cat.screen.GameCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Карта
//ядро игры

public class TileMap {
    //параметры уровня
    private int levelIndex;

    private int tileCols;
    private int tileRows;
    private int spriteCount;
    /**
     * Indexed [col][row]; each value is a 4-bit slot into tileFrames.
     */
    private byte [][] tiles;
    /**
     * Three ints per sprite: kind, x, y.
     */
    private int [] spriteData;
    /**
     * Maps a 4-bit tile value to a frame in the tileset strip.
     */
    private int [] tileFrames = new int[16];
    /**
     * Indexed by tile frame, giving the collision type that isBlocked tests.
     */
    private byte [] tileTypes;
    /**
     * One row per kind: frame count or animation id, size, delay or target, and behaviour kind.
     */
    private byte [][] tileInfo;
    /**
     * Scratch buffer shared by the loaders and readNibble; released after each load.
     */
    private byte [] rawBytes;

    private Sprite [] sprites;

    /**
     * columnX[i] is i*24 and serves both axes; screenX and screenY hold per-frame screen offsets.
     */
    private int [] columnX;
    private int [] screenX;

    private int [] screenY;

    public int halfScreenWidth;
    public int halfScreenHeight;

    public static final int TILE_WIDTH = 24;
    public static final int TILE_HEIGHT = 24;

    private int viewCols;
    private int viewRows;

    public int mapWidth = 0;
    public int mapHeight = 0;

    private Image tileset;
    public Image [] images;

    /**
     * When set, createSprites places the player at spawnX,spawnY with spawnParam instead of the
     * level's data.
     */
    private boolean customSpawn = false;
    private int spawnParam = 0;
    private int spawnX = 0;
    private int spawnY = 0;


    /**
     * Source rectangles {x, y, w, h} within images[1] used by drawBackground.
     */
    private short [][] bandRects = {{0, 20, 132, 33},
                                    {0, 69, 132, 33},
                                    {0, 0, 144, 124}
    };

    public TileMap(int level, int param, int x, int y){
        // Set before loadLevel because createSprites reads them during loading.
        customSpawn = true;
        spawnParam = param;
        spawnX = x;
        spawnY = y;
        loadLevel(level);
    }

    public TileMap(int level){
        loadLevel(level);
    }

    private void loadLevel(int level){
        levelIndex = level;

        // Runs first since the arrays below are sized from viewCols and viewRows.
        initViewport();

        screenX = new int[viewCols];
        screenY = new int[viewRows];
        // Read by drawTiles for both columns and rows, so sized by the larger count. columnX[i] is
        // i*24, the pixel offset of the i-th visible tile.
        columnX = new int[Math.max(viewCols, viewRows)];
        for(int i = 0; i < columnX.length; i++)
            columnX[i] = i * TILE_WIDTH;

        // Tile info must be loaded before createSprites indexes tileInfo by kind.
        loadTileInfo();
        loadLevelData();

        mapWidth = tileCols * TILE_WIDTH;
        mapHeight = tileRows * TILE_HEIGHT;

        sprites = createSprites();

        loadImages(levelIndex);

        PuzzleCanvas.running = true;

    }

    public void loadImages(int index){
        // -1 releases every image; 100 to 400 replace only images[0] and write into the existing
        // array, so a level load must have created it first.
        if(index == -1)
        {
            images = null;
            tileset = null;
            System.gc();
            return;
        }
        if(index == 100)
        {
            try{
            images[0] = Image.createImage("/i.png");
            }catch(Exception e){}
            return;
        }
        if(index == 200)
        {
            try{
            images[0] = Image.createImage("/g.png");
            }catch(Exception e){}
            return;
        }
        if(index == 300)
        {
            try{
            images[0] = Image.createImage("/b.png");
            }catch(Exception e){}
            return;
        }
        if(index == 400)
        {
            try{
            images[0] = Image.createImage("/j.png");
            }catch(Exception e){}
            return;
        }
        
    try{
            if(images == null)
            {
                images = new Image[4];
            }

            // The old background is dropped and collected before new images are loaded.
            images[1] = null;
            System.gc();

            int ind = index;
            String alt = "";
            // Level images are clamped, so index 7 loads "/l6.png". Only levels 0, 1 and 6 get a
            // background, matching drawBackground. The tileset and images[2] and images[3] load
            // once and are kept.
            if(ind > 5) ind = 5;
            if(index <= 1) alt = "/bg.png";
            if(index == 6) alt = "/bg2.png";

            String fname = "/l"+(ind+1)+".png";
            images[0] = Image.createImage(fname);

            if(alt.length() > 0)
                images[1] = Image.createImage(alt);
            
            if(tileset == null)
                tileset = Image.createImage("/tile.png");
            if(images[2] == null)
                images[2] = Image.createImage("/h.png");
            if(images[3] == null)
                images[3] = Image.createImage("/o.png");
        }catch(Exception e){}

    }

    private void initViewport() {
        halfScreenWidth = gameMIDlet.screenWidth/2;
        halfScreenHeight = gameMIDlet.screenHeight/2;

        // Two extra tiles cover partial tiles at both edges: a 176-pixel width gives 7+2 = 9
        // columns.
        viewCols = gameMIDlet.screenWidth / TILE_WIDTH + 2;
        viewRows = gameMIDlet.screenHeight / TILE_HEIGHT + 2;
    }

    private boolean loadLevelData(){
        InputStream stream = null;
        String fname = "/"+(levelIndex+1)+".b";
        try
        {
            stream = getClass().getResourceAsStream(fname);
            if (stream == null)
            {
                return false;
            }
            else
            {
                DataInputStream data = new DataInputStream(stream);
                // Header values are signed bytes, so counts above 127 read as negative.
                byte[] spLayout = new byte[19];
                data.readFully(spLayout);
                // Header: columns, rows, sprite count, then 16 tile-frame entries.
                tileCols = spLayout[0];
                tileRows = spLayout[1];
                spriteCount = spLayout[2];
                
                for(int i=0; i<16; i++)
                    tileFrames[i] = spLayout[i+3];
                
                // Two tiles per byte, read by readNibble while rawBytes holds this grid.
                rawBytes = new byte[tileCols * tileRows / 2];
                data.readFully(rawBytes);

                tiles = new byte[tileCols][tileRows];
                for(int row=0; row<tileRows; row++)
                {
                    for(int col=0; col<tileCols; col++)
                        tiles[col][row] = readNibble(col, row);
                }

                rawBytes = new byte[spriteCount * 5];
                spriteData = new int[spriteCount * 3];
                data.readFully(rawBytes);

                int num = 0;
                // Each 5-byte record is a kind byte, then x and y as a signed high byte times 256
                // plus an unsigned low byte. Example: high 1, low -128 becomes 1*256+128 = 384.
                for (int i = 0; i < spriteCount; i++)
                {
                    spriteData[num++] = rawBytes[i * 5];
                    int l0 = rawBytes[i * 5 + 2];
                    if (l0 < 0)
                        l0 += 256;
                    int l1 = rawBytes[i * 5 + 4];
                    if (l1 < 0)
                        l1 += 256;
                    spriteData[num++] = rawBytes[i * 5 + 1] * 256 + l0;
                    spriteData[num++] = rawBytes[i * 5 + 3] * 256 + l1;
                }

                stream.close();
                
                rawBytes = null;
                return true;
            }
        }
        catch (Exception ex)
        {
            return false;
        }
        finally
        {
            try
            {
                if (stream != null)
                    stream.close();
            }
            catch (IOException ex2)
            {
            }
        }
    }

    /**
     * File layout: kind count, type count, four bytes per kind, then one byte per tile type.
     */
    private boolean loadTileInfo(){
        InputStream stream = null;
        try
        {
            stream = getClass().getResourceAsStream("/g.b");
            if (stream == null)
            {
                return false;
            }
            else
            {
                DataInputStream data = new DataInputStream(stream);
                byte[] spLayout = new byte[2];
                data.readFully(spLayout);
                byte indexCount = spLayout[0];
                byte typeCount = spLayout[1];
                
                rawBytes = new byte[indexCount * 4];
                data.readFully(rawBytes);

                tileInfo = new byte[indexCount][4];
                int num = 0;
                for(int y = 0; y < indexCount; y++)
                {
                    for(int x = 0; x < 4; x++)
                        tileInfo[y][x] = rawBytes[num++];
                }

                tileTypes = new byte[typeCount];

                data.readFully(tileTypes);

                stream.close();
                
                rawBytes = null;
                return true;
            }
        }
        catch (Exception ex)
        {
            return false;
        }
        finally
        {
            try
            {
                if (stream != null)
                    stream.close();
            }
            catch (IOException ex2)
            {
            }
        }
    }

    private byte readNibble(int x, int y)
    {
        // Even grid positions take the high nibble (two passes), odd ones the low nibble (one
        // pass). With byte 0xAB, position 0 gives 10 and position 1 gives 11.
        int index = (y * tileCols + x) / 2;
        int bit = 2-((y * tileCols + x) - index * 2);
        int shifted = rawBytes[index];
        if (shifted < 0)
            shifted += 256;

        byte result = 0;
        for (int i = 0; i < bit; i++)
        {
            byte high = (byte)(shifted / 16);
            result = (byte)(shifted - high * 16);
            shifted = high;
        }
        return result;
    }

    public void drawTiles(Graphics g, int cx, int cy) {
        // bx,by is the first visible tile and offX,offY the part of it scrolled off. Example: cx
        // 50 gives bx 2, offX 2, so columns start at -2, 22 and so on.
        int bx = cx / TILE_WIDTH;
        int by = cy / TILE_HEIGHT;

        int offX = cx - bx * TILE_WIDTH;
        int offY = cy - by * TILE_HEIGHT;

        for (int i = 0; i < viewCols; i++)
            screenX[i] = columnX[i] - offX; // x screen coordinates

        for (int j = 0; j < viewRows; j++)
            screenY[j] = columnX[j] - offY; // y screen coordinates

        short [] animArray = {0, 0, TILE_WIDTH, TILE_HEIGHT};
        int tile;
        for(int x = 0; x < viewCols; x++) {
            for(int y = 0; y < viewRows; y++) {
                // Cells past the map edge throw on the array index and are skipped.
                try{
                    tile = tileFrames[tiles[x+bx][y+by]];
                    // Tiles whose frame is 6 are not drawn.
                    if(tile==0x0006) continue;

                    // The frame's column in the tileset strip starts at 24 times the frame index.
                    animArray[0] = (short) (TILE_WIDTH * tile);
                    if(screenX[x] < gameMIDlet.screenWidth && screenY[y] < gameMIDlet.screenHeight)
                        GameCanvas.drawClippedOffset(g, tileset, 0, screenX[x], screenY[y], animArray);
                }catch(Exception ex){}
            }
        }
    }

    /**
     * Chooses the class and rectangle from behaviour kind in column 3. Kind 1 is the player, and
     * kinds 3 to 11 get a fixed 9x9 rectangle. All others use frameRects[type - 10], so their kind
     * index must be at least 10. Kind 2 gets one frame and a looping animation; animation id 66
     * always loops with a target.
     */
    private Sprite[] createSprites()
    {
        Sprite[] spritesArray = new Sprite[spriteCount];
        
        for (int index = 0; index < spriteCount; index++)
        {
            // Kind 1 is the player sprite. Its spawn point also centres PuzzleCanvas's scroll
            // target on it, and playerIndex records its slot in the sprites array.
            int type = spriteData[index * 3];

            if (tileInfo[type][3] == 1)
            {
                int coordX = spriteData[index * 3 + 1];
                int coordY = spriteData[index * 3 + 2];
                short param = 3;
                if(customSpawn) {
                    coordX = spawnX;
                    coordY = spawnY;
                    param = (short)spawnParam;
                }
                spritesArray[index] = new PlayerSprite((byte)(type + 1), tileInfo[type][0], tileInfo[type][1], tileInfo[type][2], coordX, coordY, this, param);
                
                PuzzleCanvas.playerIndex = (short)index;
                // Example: spawn (200, 300) sets the scroll to (150, 220).
                PuzzleCanvas.targetX = coordX;
                PuzzleCanvas.targetY = coordY;
                PuzzleCanvas.scrollX = PuzzleCanvas.targetX - 50;
                PuzzleCanvas.scrollY = PuzzleCanvas.targetY - 80;

            } else
            if (tileInfo[type][3] == 3 ||
                tileInfo[type][3] == 4 ||
                tileInfo[type][3] == 5 ||
                tileInfo[type][3] == 6 ||
                tileInfo[type][3] == 7 ||
                tileInfo[type][3] == 8 ||
                tileInfo[type][3] == 9 ||
                tileInfo[type][3] == 10 ||
                tileInfo[type][3] == 11)    //ресурс
            {
                spritesArray[index] = new Sprite((byte)(type + 1), tileInfo[type][0], tileInfo[type][1], tileInfo[type][2], spriteData[index * 3 + 1], spriteData[index * 3 + 2], new short[]{10, 10, 9, 9}, this, tileInfo[type][3]);
                spritesArray[index].width = 9;
                spritesArray[index].height = 9;
            } else
            {
                byte anim = tileInfo[type][0];
                if(tileInfo[type][3] == 2) anim = 1;
                spritesArray[index] = new Sprite((byte)(type + 1), anim, tileInfo[type][1], tileInfo[type][2], spriteData[index * 3 + 1], spriteData[index * 3 + 2], AnimationData.frameRects[type - 10], this, tileInfo[type][3]);

                if(tileInfo[type][0] != 66){
                    if(tileInfo[type][3] == 2) {
                        spritesArray[index].setAnimationState(tileInfo[type][0], -1);
                        if(tileInfo[type][2]!=0) spritesArray[index].setTarget(tileInfo[type][2]);
                    }
                } else{ spritesArray[index].setAnimationState(tileInfo[type][0], -1); spritesArray[index].setTarget(tileInfo[type][2]);}
                if(tileInfo[type][3] == 12)
                    spritesArray[index].setTarget(tileInfo[type][0]);
            }
        }

        return spritesArray;
    }

    /**
     * Tile value, then frame, then collision type; coordinates outside the grid throw.
     */
    public byte getTileType(int x, int y){
        return tileTypes[tileFrames[tiles[x][y]]];
    }

    public void drawSprites(Graphics g, int cx, int cy) {
        // Sprite 0 is not advanced here and is left to updateSprite. The index arrays hold 30
        // entries, and an overflow ends this frame's sprite work in the catch.
        try{
        int visibleSprites = 0;
        byte [] visibleSIndexArray = new byte[30];
        int coldetSprites = 0;
        byte [] coldetSIndexArray = new byte[30];
        
        for(int i = 0; i<sprites.length; i++) {
            if(!sprites[i].isRemoved())
            {
                sprites[i].resetRows();
                if (i!=0)
                    sprites[i].advance();
                
                if(sprites[i].isOnScreen(cx, cy)) {
                    visibleSIndexArray[visibleSprites++] = (byte)i;
                }
            }
        }
        for(int j = 0; j < visibleSprites; j++) {
            // Every ordered pair is tested, so a sprite touching two others gets two rows and is
            // listed twice, and its onHit runs twice.
            for(int k = 0; k < visibleSprites; k++) {
                if(sprites[visibleSIndexArray[j]].isAnimated() && sprites[visibleSIndexArray[k]].isAnimated())
                if(j != k && sprites[visibleSIndexArray[j]].overlaps(sprites[visibleSIndexArray[k]])) {
                    sprites[visibleSIndexArray[j]].addFrameRow(sprites[visibleSIndexArray[k]].getTypeInfo());
                    coldetSIndexArray[coldetSprites++] = visibleSIndexArray[j];
                }
            }
        }
        
        // Reset before the onHit calls so handlers start from -1.
        PuzzleCanvas.touchedZone = -1;
        for(int x = 0; x < coldetSprites; x++) {
            sprites[coldetSIndexArray[x]].onHit();
        }
        
        // Bubble sort by descending size, so larger sprites are drawn first and smaller ones on
        // top: sizes 3, 9, 5 end as 9, 5, 3.
        for (int y = 0; y < visibleSprites; y++)
        {
          for (int i1 = visibleSprites - 1; i1 > y; i1--)
          {
            if (sprites[visibleSIndexArray[i1 - 1]].getSize() < sprites[visibleSIndexArray[i1]].getSize())
            {
                  byte temp = visibleSIndexArray[i1 - 1];
                  visibleSIndexArray[i1 - 1] = visibleSIndexArray[i1];
                  visibleSIndexArray[i1] = temp;
            }
          }
        }
        
        
        for(int i=0; i<visibleSprites; i++) {
            Sprite tempSprite = sprites[visibleSIndexArray[i]];
            tempSprite.draw(g, tempSprite.getX() - cx, tempSprite.getY() - cy);
        }
        }catch(Exception e){}
  }
    
    /**
     * Advances one sprite outside drawSprites, such as sprite 0, which drawSprites skips.
     */
    public void updateSprite(short n){
        sprites[n].advance();
    }

    public void setSpriteAnimation(short n, byte animation){
        sprites[n].setAnimation(animation);
    }

    public void drawBackground(Graphics g, int cx, int cy) {
        // Level 0 draws two strips that scroll only vertically; level 6 anchors its image at world
        // x 288.
        if(levelIndex == 0){
            GameCanvas.drawClippedOffset(g, images[1], 0, 0, -cy + 39, bandRects[0]);
            GameCanvas.drawClippedOffset(g, images[1], 0, 0, -cy + 160, bandRects[1]);
        }
        if(levelIndex == 1){
            GameCanvas.drawClippedOffset(g, images[1], 0, 0, -cy, bandRects[2]);
        }
        if(levelIndex == 6){
            GameCanvas.drawClippedOffset(g, images[1], 0, 288 - cx, -cy - 4, bandRects[2]);
        }
    }

}

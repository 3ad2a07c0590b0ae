/*
 * Holds one map object's position, size and source rectangle, and each tick moves it either
 * through a scripted animation or a looping frame counter. A scripted animation comes from
 * AnimationData, where each step gives a frame plus x and y offsets. For each sprite in turn,
 * TileMap's drawSprites calls resetRows, advance (skipped for sprite 0) and isOnScreen; afterwards
 * it runs overlaps, addFrameRow and onHit across visible sprites, and then draw. getDisplayFrame
 * can swap the frame for a value from PuzzleCanvas.flags. isBlocked asks the map for tile types
 * under the sprite's lower edge.
 */
package cat.game;

import cat.screen.GameCanvas;

import javax.microedition.lcdui.Graphics;

public class Sprite {
   
    public byte index                 = 0;      //id спрайта, тип поведения
    protected byte frameCount         = 1;      //кол-во фреймов
    private byte size                 = 9;      //размер спрайта
    protected byte frameDelay         = 1;      //задержка смены анимации
    protected int x                   = 0;      //координаты
    protected int y                   = 0;      
    public  int width                 = 0;      //общие параметры размера
    public  int height                = 0;      
    public  int halfWidth             = 0;      
    public  int halfHeight            = 0;      
    public boolean animated           = false;  //флаг анимирования

    protected byte frame              = 0;      //индекс текущей анимации
    protected byte frameTimer         = 0;      //таймер анимации
    public TileMap map;               //уровень
    /**
     * Rows gathered from overlapping sprites this tick, at most six rows of six values.
     */
    private int [][] frameRows        = new int[6][6];
    private int rowCount              = 0;
    private int delay                 = 0;
    private int savedX, savedY;          // сохранённые данные
    protected boolean removed         = false;
    
    /**
     * Animation id into AnimationData.animData; -1 means none, so advance falls back to the frame
     * counter.
     */
    public int animation              = -1;
    /**
     * Step count of the current animation, reused as the vertical direction (+1 or -1) for
     * animation 66.
     */
    private int animLength            = -1;
    private int animStep              = 0;
    private boolean paused            = false;
    /**
     * 0 makes a scripted animation end after one pass, -1 makes it loop.
     */
    private int animParam             = 0;
    private int target                = -1;

    private short [] frameRect;
    private byte type;
    private boolean visible           = true;

    public Sprite(byte index, byte frames, byte size, byte delay, int x, int y, short[] pics, TileMap  map, byte type) {
        // Stored one lower than passed; TileMap passes kind+1, so passing 13 stores 12.
        this.index       = (byte)(index-1);
        this.frameCount  = frames;
        this.size        = size;
        this.frameDelay  = delay;
        this.x           = x;
        this.y           = y;
        this.frameRect   = pics;
        this.type        = type;

        animated         = false;
        // Types 3 to 11 start hidden but animated, so draw skips them while they still take part
        // in the overlap checks, which need both sprites animated.
        if(type >= 3 && type <= 11) //подсобранные, собранные
        {
            visible      = false;
            animated     = true;
        }

        this.map = map;
        updateSize();
    }

    public void updateSize(){
        try{
            // If frameRect is null or has fewer than four entries the exception is swallowed and
            // width and height keep their current values.
            width  = frameRect[2];   //общие параметры размера
            height = frameRect[3];
        }catch(Exception e){}
        
        // Integer halves: a width of 9 gives halfWidth 4.
        halfWidth  = width/2;
        halfHeight = height/2;
    }

    //геттеры
    public int getIndex(){
        return index;
    }

    public int getX(){
        return x;
    }

    public int getY(){
        return y;
    }

    public int getHalfWidth(){
        return halfWidth;
    }

    public int getHalfHeight(){
        return halfHeight;
    }

    public byte getSize(){
        return size;
    }


    public boolean isOnScreen(int cx, int cy){
        // Compares the screen centre with the sprite centre on each axis; the sprite counts as
        // visible only while the gap is below the sum of half-sizes. Example: halfScreenWidth 88,
        // cx 0, x 180, width 9 gives centre 184, gap 96, limit 92, so it is off screen.
        int deltaX = cx + map.halfScreenWidth - (x + halfWidth);
        if(deltaX < 0) deltaX *= -1;
        
        if(map.halfScreenWidth+halfWidth <= deltaX ) return false;

        int deltaY = cy + map.halfScreenHeight - (y + halfHeight);
        if(deltaY < 0) deltaY *= -1;

        if(map.halfScreenHeight+halfHeight <= deltaY ) return false;

        return true;
    }

    public void advance(){

        if(hasAnimation())
        {
            // Animation 66 ignores animData and bounces y one pixel per tick between 15 and 110;
            // setAnimation starts it at -1, moving up.
            if(animation == 66)
            {
                if(y <= 15) animLength = 1;
                if(y >= 110) animLength = -1;
                y+=animLength;
                return;
            }

            // With animParam -1 the step resets and the animation loops; any other value clears
            // the animation, so hasAnimation turns false.
            if(animStep >= animLength) {
                animStep=0; if(animParam!=-1){animation=-1;return;}
            }
            // Offsets add up, so each pass moves the sprite by the sum of its step offsets.
            frame=AnimationData.animData[animation][animStep][0];
            x += AnimationData.animData[animation][animStep][1];
            y += AnimationData.animData[animation][animStep][2];
            animStep++;
            return;
        }

        // Pausing stops only the frame counter; scripted animations keep running.
        if(paused) return;

        frameTimer++;
        // With frameDelay 3 the frame changes every third tick, then wraps to 0 at frameCount.
        if(frameTimer >= frameDelay){
            frame++;
            frameTimer=0;
        }
        if(frame>=frameCount){
            frame=0;
        }
    }

    public byte getDisplayFrame() {
        // For types other than 2 a set target always overrides the frame. For type 2 it does so
        // only when animParam is -1 and the flag is non-zero. Flag values below 2 become the
        // frame, and anything else becomes 100, which drawClippedOffset skips.
        if (target != -1 && (2!= type || animParam == -1 && PuzzleCanvas.flags[target] != 0))
        {
            return PuzzleCanvas.flags[target] < 2 ? (byte)PuzzleCanvas.flags[target] : 100;
        }
        return frame;
    }

    public void addFrameRow(int [] rowData){
        // rowCount rises once per call whatever the indentation suggests; a seventh row in one
        // tick would overflow frameRows.
        for(int i=0; i<rowData.length; i++)
                frameRows[rowCount][i] = rowData[i];       //topmost row is 0
            rowCount++;
    }

    public void resetRows(){
        rowCount = 0;
    }
    
    /**
     * Gives other sprites this sprite's stored index and type as a frame row.
     */
    public int[] getTypeInfo(){
        if(isAnimated()) {
            return new int[]{index, type};
        }
        return null;
    }

    public boolean isRemoved(){
        return removed;
    }

    public void kill(){
        removed = true;
    }
    
    public boolean isAnimated(){
        return animated;
    }

    /**
     * Same centre-gap test as isOnScreen; sprites whose edges just touch do not overlap.
     */
    public boolean overlaps(Sprite target){
        int deltaX = getX() + getHalfWidth() - (target.getX() + target.getHalfWidth());
        if(deltaX < 0) deltaX *= -1;

        if(getHalfWidth()+target.getHalfWidth() <= deltaX ) return false;
        
        int deltaY = getY() + getHalfHeight() - (target.getY() + target.getHalfHeight());
        if(deltaY < 0) deltaY *= -1;

        if(getHalfHeight()+target.getHalfHeight() <= deltaY ) return false;

        return true;
    }

    /**
     * Called by drawSprites for each overlapping sprite; a subclass can override it to read the
     * rows from getFrameRow.
     */
    public void onHit() {
    }


    
    public int getRowCount(){
        return rowCount;
    }

    public int[] getFrameRow(int rowIndex){
        return frameRows[rowIndex];
    }

    public void savePosition() {
        savedX = x;
        savedY = y;
        // Saving also clears the gathered rows.
        rowCount = 0;
    }

    public void restorePosition() {
        x = savedX;
        y = savedY;
    }


    public int getTileAtPixel(int checkX, int checkY) {
        int tileIndex;
        // Division truncates toward zero, so pixel -5 maps to tile 0; indices beyond the map throw
        // and yield 0.
        try {
            int [] pos = toTileCoords(checkX, checkY);
            tileIndex = map.getTileType(pos[0], pos[1]);
        } catch(Exception ex) {
            return 0;
        }
        return tileIndex;
    }

    private int [] toTileCoords(int absX, int absY){
        int tileX = absX / TileMap.TILE_WIDTH;
        int tileY = absY / TileMap.TILE_HEIGHT;
        return new int[]{tileX, tileY};
    }

    public boolean isBlocked(int targetX, int targetY) {
        // Probes the bottom-left point 7 px above the lower edge and the bottom-right point 3 px
        // below it; tile type 1 blocks. Example: height 9, targetY 100 probes y 102 and y 112.
        if(getTileAtPixel(targetX, targetY + height - 7) == 1)  //bottom left
            return true;
        if(getTileAtPixel(targetX + this.width-1, targetY + height + 3) == 1)  //bottom right
            return true;

        // map bounds
        if(map.mapHeight < targetY + height + 3)
            return true;

        if(targetX < 0)
            return true;
        if(map.mapWidth < targetX + this.width)
            return true;

        return false;
    }

    public void setDelay(int arg){
        delay = arg;
    }

    /**
     * cx and cy here are the sprite's screen position, since drawSprites subtracts the scroll.
     */
    public void draw(Graphics g, int cx, int cy) {
        if(!visible)
            return;

        GameCanvas.drawClippedOffset(g, map.images[0], getDisplayFrame(), cx, cy, frameRect);
    }

    public void setAnimation(byte anim) {
        animation = anim;
        if(anim!=66)
            animLength = AnimationData.animData[anim].length;
        else{
            animLength = -1;
            // Animation 66 also turns the sprite into an animated type 11.
            type = 11;
            animated = true;
        }
        animParam = 0;
        animStep = 0;
    }

    /**
     * Unlike setAnimation this keeps animStep.
     */
    public void setAnimationState(byte anim, int params) {
        animation = anim;
        if(anim!=66)
            animLength = AnimationData.animData[anim].length;
        else{
            animLength = -1;
            type = 11;
            animated = true;
        }
        animParam = params;
    }

    public boolean hasAnimation() {
        if(animation == -1)
            return false;

        return true;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }


    /**
     * Index into PuzzleCanvas.flags; -1 means none.
     */
    public void setTarget(int target) {
        this.target = target;
    }
}

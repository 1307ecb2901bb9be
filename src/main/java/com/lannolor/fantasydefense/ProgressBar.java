/*
 * Draws a tiled frame from three sprites. The body sheet supplies corner and edge tiles, and two
 * cap sprites form the inner left and right edges. A bar has a top row of body tiles, one or more
 * cap rows in the middle, and the same row flipped at the bottom, with the middle filled with a
 * flat colour. Width is given in segments, where 30 means the screen-dependent maxSegments
 * computed by initLayout, and cap picks the middle rows. All geometry reads sprite sizes, so
 * loadSprites must run before painting or measuring.
 */
package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.MessageBox;

public final class ProgressBar {
    
    private Sprite bottomSprite, topSprite, bodySprite;
    /**
     * Body tiles in a full-width bar; 0 until initLayout runs.
     */
    private static int maxSegments;
    private int posX;
    private int posY;
    /**
     * Set by initLayout: a margin of one fourteenth of the inner width, plus the first and last
     * inner x columns inside it, both inclusive.
     */
    public static int tileMargin;
    public static int leftBound;
    public static int rightBound;
    
    /**
     * Uses a throwaway instance to fill the layout statics. maxSegments must be set before
     * centerOnScreen, because getFullWidth resolves 30 through it.
     */
    public static void initLayout() {
    	ProgressBar progbar = new ProgressBar();
    	progbar.loadSprites();
    	
    	// shrink the full-width bar so that it fits on narrow screens
		if (com.lannolor.agave.Engine.screenWidth < progbar.bodySprite.getWidth() * 32) {
			// 32 tiles are the 30 segments plus two corner tiles, and each tile of overflow,
			// rounded up, drops one segment. With tile 8 on a 236-wide screen the overflow is 20,
			// which is 2 tiles plus a remainder, so 3 go and maxSegments is 27.
			int overflow = progbar.bodySprite.getWidth() * 32 - com.lannolor.agave.Engine.screenWidth;
			int overflowSegments = overflow / progbar.bodySprite.getWidth();
			maxSegments = 30 - (overflow % progbar.bodySprite.getWidth() == 0 ? overflowSegments : overflowSegments + 1);
		} else {
			maxSegments = 30;
		}
		progbar.centerOnScreen();
		// With tile 8, cap 4 and a 240 screen: 28 segments, posX 0, inner left 12, inner width 216
		// and margin 15, so leftBound is 27 and rightBound 212.
		tileMargin = progbar.getInnerWidth() / 14;
		leftBound	= progbar.getInnerLeft() + tileMargin;
		rightBound	= progbar.getInnerLeft() + progbar.getInnerWidth() - tileMargin - 1;
    	progbar.releaseSprites();   	
    }
    
    public final void loadSprites(){
    	topSprite = GameView.createSprite(117);
    	bottomSprite  = GameView.createSprite(123);
        bodySprite    = GameView.createSprite(135);
    }
    
    public final void setPosition(int x, int y){
    	posX = x;
    	posY = y;
    }
    
    public final void centerOnScreen() {
    	setPosition((com.lannolor.agave.Engine.screenWidth - getFullWidth()) / 2, 
    			(com.lannolor.agave.Engine.screenHeight - com.lannolor.agave.Engine.softKeys.getHeight() - getFullHeight()) / 2 );
    }
    
    /**
     * Frees the engine's sprites by id and drops the references; this instance needs loadSprites
     * again before painting or measuring.
     */
    public final void releaseSprites(){
    	com.lannolor.agave.Engine.releaseSprite(135);
    	com.lannolor.agave.Engine.releaseSprite(123);
    	com.lannolor.agave.Engine.releaseSprite(117);    	
    	topSprite = null;
    	bottomSprite = null;
    	bodySprite = null;
    }
    
    public final void paintFull(Graphics g) {
    	paintBar(g, 30, 4);
    }
    
    public final void paintWithCaps(Graphics g) {
    	paintBar(g, 30, 3);
    }
    
    public final void paintTopOnly(Graphics g) {
    	paintBar(g, 30, 1);
    }
    
    public final void paintShort(Graphics g) {
    	paintBar(g, 20 - 1, 2);
    }
    
    /**
     * Segment count 1 is a marker: paintBar draws the short width but with the full bar's left
     * corner tiles.
     */
    public final void paintMinimal(Graphics g) {
    	paintBar(g, 1, 2);
    }
    
    /**
     * Drawing order is fill, top row (left corner, body tiles, right corner), left caps, right
     * caps, then the bottom row at yAt(cap). Only 30, 19 and the marker 1 get a left corner tile.
     */
    private void paintBar(Graphics g, int segments, int cap) {
    	boolean fullLeftCorners = false;
    	if (segments == 1) {
    		fullLeftCorners = true;
    		segments = 20 - 1;
    	}
    	final int count = resolveCount(segments);
    	g.setColor(0xfffaf4bf);
    	// The fill spans between the left caps and the mirrored right caps: count tiles minus two
    	// cap widths wide, and as tall as the cap rows.
    	g.fillRect(getInnerLeft(), bodyTopY(), this.innerWidth(count), this.segmentsHeight(cap));
    	
    	// Full and marker bars use frame 2 mirrored, the right corner's tile, while the short bar
    	// uses frame 0.
    	switch (fullLeftCorners ? 1 : segments) {
    	case 1:
    	case 30:
	    	bodySprite.setTransform(Sprite.TRANS_MIRROR);
	    	bodySprite.setFrame(2);
	    	bodySprite.setPosition(posX, posY);
	    	bodySprite.paint(g);
    		break;
    	case 20 - 1:
	    	bodySprite.setTransform(Sprite.TRANS_NONE);
	    	bodySprite.setFrame(0);
	    	bodySprite.setPosition(posX, posY);
	    	bodySprite.paint(g);
    		break;
    	}
    	for (int i = 0, s = resolveCount(segments); i < s; ++i ){
    		bodySprite.setTransform(Sprite.TRANS_NONE);
	    	bodySprite.setFrame(1);
	    	bodySprite.setPosition(bodyStartX() + i * bodySprite.getWidth(), posY);
	    	bodySprite.paint(g);
    	}
    	bodySprite.setTransform(Sprite.TRANS_NONE);
    	bodySprite.setFrame(2);
    	bodySprite.setPosition(xAt(resolveCount(segments)), posY);
    	bodySprite.paint(g);
    	
    	// Cap 1 is one bottomSprite row, 2 one topSprite row, 3 topSprite over bottomSprite, and 4
    	// two topSprite rows, each starting just right of the left corner tile.
    	switch (cap){
    	case 1:
    		bottomSprite.setTransform(Sprite.TRANS_NONE);
    		bottomSprite.setPosition(posX + bodySprite.getWidth(), bodyTopY());
    		bottomSprite.paint(g);
        	break;
    	case 2:
    		topSprite.setTransform(Sprite.TRANS_NONE);
    		topSprite.setPosition(posX + bodySprite.getWidth(), bodyTopY());
    		topSprite.paint(g);
    		break;
    	case 3:
    		topSprite.setTransform(Sprite.TRANS_NONE);
    		topSprite.setPosition(posX + bodySprite.getWidth(), bodyTopY());
    		topSprite.paint(g);
    		bottomSprite.setTransform(Sprite.TRANS_NONE);
    		bottomSprite.setPosition(posX + bodySprite.getWidth(), bodyTopY() + topSprite.getHeight());
    		bottomSprite.paint(g);
    		break;
    	case 4:
    		topSprite.setTransform(Sprite.TRANS_NONE);
    		topSprite.setPosition(posX + bodySprite.getWidth(), bodyTopY());
    		topSprite.paint(g);
    		topSprite.setTransform(Sprite.TRANS_NONE);
    		topSprite.setPosition(posX + bodySprite.getWidth(), bodyTopY() + topSprite.getHeight());
    		topSprite.paint(g);
    		break;
    	}
    	
    	// Right caps are mirrored and placed so their right edge meets the corner tile at
    	// xAt(count).
    	switch (cap){
    	case 1:
    		bottomSprite.setTransform(Sprite.TRANS_MIRROR);
    		bottomSprite.setPosition(xAt(resolveCount(segments)) - bottomSprite.getWidth(), bodyTopY());
    		bottomSprite.paint(g);
        	break;
    	case 2:
    		topSprite.setTransform(Sprite.TRANS_MIRROR);
    		topSprite.setPosition(xAt(resolveCount(segments)) - topSprite.getWidth(), bodyTopY());
    		topSprite.paint(g);
    		break;
    	case 3:
    		topSprite.setTransform(Sprite.TRANS_MIRROR);
    		topSprite.setPosition(xAt(resolveCount(segments)) - topSprite.getWidth(), bodyTopY());
    		topSprite.paint(g);
    		bottomSprite.setTransform(Sprite.TRANS_MIRROR);
    		bottomSprite.setPosition(xAt(resolveCount(segments)) - bottomSprite.getWidth(), bodyTopY() + topSprite.getHeight());
    		bottomSprite.paint(g);
    		break;
    	case 4:
    		topSprite.setTransform(Sprite.TRANS_MIRROR);
    		topSprite.setPosition(xAt(resolveCount(segments)) - topSprite.getWidth(), bodyTopY());
    		topSprite.paint(g);
    		topSprite.setTransform(Sprite.TRANS_MIRROR);
    		topSprite.setPosition(xAt(resolveCount(segments)) - topSprite.getWidth(), bodyTopY() + topSprite.getHeight());
    		topSprite.paint(g);
    		break;
    	}
    	
    	// The bottom edge repeats the top edge flipped: TRANS_MIRROR_ROT180 flips vertically,
    	// TRANS_ROT180 rotates 180 degrees.
    	switch (fullLeftCorners ? 1 : segments) {
    	case 1:
    	case 30:
	    	bodySprite.setTransform(Sprite.TRANS_ROT180);
	    	bodySprite.setFrame(2);
	    	bodySprite.setPosition(posX, yAt(cap));
	    	bodySprite.paint(g);
    		break;
    	case 20 - 1:
	    	bodySprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
	    	bodySprite.setFrame(0);
	    	bodySprite.setPosition(posX, yAt(cap));
	    	bodySprite.paint(g);
    		break;
    	}
    	for (int i = 0, s = resolveCount(segments); i < s; ++i ){
    		bodySprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
	    	bodySprite.setFrame(1);
	    	bodySprite.setPosition(bodyStartX() + i * bodySprite.getWidth(), yAt(cap));
	    	bodySprite.paint(g);
    	}
    	bodySprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
    	bodySprite.setFrame(2);
    	bodySprite.setPosition(xAt(resolveCount(segments)), yAt(cap));
    	bodySprite.paint(g);
    }
    
    private int bodyStartX(){
    	return posX + bodySprite.getWidth();
    }
    
    private int bodyTopY(){
    	return posY + bodySprite.getHeight();
    }
    
    private int segmentsWidth(int segments){
    	return bodySprite.getWidth() * segments;
    }
    
    private int innerWidth(int segments){
    	return segmentsWidth(segments) - topSprite.getWidth() * 2;
    }
    
    private int segmentsHeight(int cap){
    	switch (cap){
    	case 1:
    		return bottomSprite.getHeight();
    	case 2:
    		return topSprite.getHeight();
    	case 3:
    		return topSprite.getHeight() + bottomSprite.getHeight();
    	case 4:
    		return topSprite.getHeight() * 2;
    	}
		return 0;
    }
    
    private int xAt(int segments){
    	return bodyStartX() + segmentsWidth(segments);
    }
    
    private int yAt(int cap){
    	return bodyTopY() + segmentsHeight(cap);
    }

    public final int getPosX(){
    	return posX;
    }
    
    public final int getPosY(){
    	return posY;
    }

    /**
     * Distance from the left edge to the inner fill: the corner tile plus one cap.
     */
    public final int getPaddingX(){
    	return getInnerLeft() - posX;
    }

    /**
     * Distance from the top edge to the inner fill: one body row.
     */
    public final int getPaddingY(){
    	return bodyTopY() - posY;
    }

    public final int getInnerLeft(){
    	return bodyStartX() + topSprite.getWidth();
    }
    
    public final int getBodyTop(){    	
    	return bodyTopY();
    }
    
    public final int getFullWidth(){
    	// Corner tiles on both sides plus the resolved full count, e.g. 8 * 2 + 28 * 8 = 240.
    	return bodySprite.getWidth() * 2 + segmentsWidth(resolveCount(30));
    }
    
    public final int getShortWidth() {
    	return bodySprite.getWidth() * 2 + segmentsWidth(20 - 1);
    }

    public final int getInnerWidth(){
    	return innerWidth(resolveCount(30));
    }
    
    public final int getShortInnerWidth() {
    	return innerWidth(20 - 1);
    }

    public final int getFullHeight(){
    	// The top and bottom body rows plus the cap rows; the three height getters below follow
    	// the same sum for caps 3, 2 and 1.
    	return bodySprite.getHeight() * 2 + segmentsHeight(4);
    }
    
    public final int getThreeQuarterHeight() {
    	return bodySprite.getHeight() * 2 + segmentsHeight(3);
    }
    
    public final int getHalfHeight() {
    	return bodySprite.getHeight() * 2 + segmentsHeight(2);
    }
    
    public final int getShortHeight() {
    	return bodySprite.getHeight() * 2 + segmentsHeight(1);
    }
    
    public final int getFourSegmentHeight() {
    	return segmentsHeight(4);
    }
    
    public final int getThreeSegmentHeight() {
    	return segmentsHeight(3);
    }
    
    public final int getTwoSegmentHeight() {
    	return segmentsHeight(2);
    }
    
    public final int getOneSegmentHeight() {
    	return segmentsHeight(1);
    }
    
    public final int getBodyHeight(){
    	return bodySprite.getHeight();
    }
    
    public final int getCapWidth(){
    	return topSprite.getWidth();
    }
    
    public static void applyStyle(MessageBox messageBox) {
		messageBox.setFrameSprites(139, 138, 140);
		messageBox.setPadding(0);
		// The same colour that BitmapFont uses for plain-mode text.
		messageBox.setColors(0xff8f4400, 0xff8f4400);
	}
 
    // 30 stands for the full width, which depends on the screen
    private static int resolveCount(int segments) {
		// Before initLayout, maxSegments is 0, so a full width resolves to no segments.
		if (segments == 30) return ProgressBar.maxSegments;
		return segments;
	}
}

/*
 * Draws a mosaic of square bitmap tiles fetched from a Protocol source, then lets registered
 * overlay items paint on top of it in two passes. setSource and setPosition set a centre point in
 * world pixels. onSizeChanged, setPosTop, setImageZoom and setRotacion size two rectangles,
 * baseRect and visibleRect, that follow that point. onDraw turns visibleRect into a range of tile
 * indices. Only when that range changes does it pick up to maxTiles tiles in spiral order from a
 * central tile and ask the source for them. Each tile is then clipped to visibleRect and scaled by
 * zoom onto the canvas, with a placeholder where a bitmap is absent or recycled.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.util.TreeSet;

import unnamed.OverlayItem;
import unnamed.ViewHelper;
import unnamed.Tile;
import unnamed.Protocol;

public class MosaicView2 extends View {
	/**
	 * Spiral of 625 cells over a 25 by 25 grid, starting at the centre cell (12,12) and winding
	 * outward. computeVisibleTiles shifts it so that its first cell lands on the chosen central
	 * tile.
	 */
	private static int[][] spiralOffsets = buildSpiral(25);

	private int posX, posY; // posición central de referencia
	private int angle;		// rotación en grados
	private int posTop; 	// posición de la cámara (en pixels)
	/**
	 * diffM is posTop minus half the view height. For an 800 px view with posTop 600 it is 200.
	 */
	private int diffM; 		// distancia de visión (en pixels)
	/**
	 * scaledDiff is diffM divided by zoom and is used for visibleRect. diffM 200 at zoom 2 gives
	 * 100.
	 */
	private int scaledDiff;	// distancia escalada
	private float zoom = 1;
	
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Rect baseRect = new Rect();
	private Rect visibleRect = new Rect();
	private Rect overlapRect = new Rect();
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	private Rect tileRect = new Rect();
	
	private boolean dirty = true;
	private boolean paused;
	
	/**
	 * These tiles are index-aligned with visibleTiles.coords: onDraw pairs tiles[i] with
	 * coords[0][i] and coords[1][i].
	 */
	private Tile[] tiles = new Tile[0];
	private int tileSize = 512;
	
	private int maxTileX;
	private int maxTileY;
	private int viewWidth, viewHeight;
	private int centerX, centerY;
	private float offsetX, offsetY; // base rect offset
	/**
	 * These fields hold the tile range of the last request. Setting lastRight to -1 makes the next
	 * range check see a change and request again.
	 */
	private int lastRight = -1;
	private int lastBottom;
	private int lastLeft, lastTop;
	
	private Bitmap placeholder;
	private Protocol tileSource;
	private int sourceId;
	
	private int halfBaseW, halfBaseH;
	private int halfVisW, halfVisH;
	
	private boolean rotating;
	private boolean hidden;
	
	private TileBuffer visibleTiles;
	private int cachedLeft;
	private int cachedTop;
	private int maxTiles = 3;

	private TreeSet<OverlayItem> overlays = new TreeSet<OverlayItem>();
	
	enum Direction { UP, DOWN, LEFT, RIGHT }
	
	private OnChangeSizeListener sizeListener;
	private final double degToRad = 0.017453293;
	
	class TileBuffer {
		/**
		 * Row 0 holds tile columns and row 1 holds tile rows, and only the first count entries are
		 * valid. The single tileBuffer instance is reused by every computeVisibleTiles call, so
		 * visibleTiles always points at it.
		 */
		public int[][] coords;
		public int count;

		private TileBuffer() {}
	}
	
	private TileBuffer tileBuffer = new TileBuffer();
	
	public interface OnChangeSizeListener {
		public void onChangeSize();
	}

	public MosaicView2(Context context) {
		super(context);
		init(context);
	}
	
	public MosaicView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MosaicView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		if (Aplicacion.instance.settings.sdkVersion >= 11) ViewHelper.setSoftwareLayer(this);
		// 576 slots per axis bound how many tiles one request can list.
		tileBuffer.coords = new int[2][576];
		
		placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_refresh);
	}
	
	public void setSource(Protocol source, int tileSourceId, int maxTileX, int maxTileY, int[] centerTile, int maxTiles, int tileSize) {
		paused = false;
		this.tileSource = source;
		this.sourceId = tileSourceId;
		this.maxTileX = maxTileX;
		this.maxTileY = maxTileY;
		this.tileSize = tileSize;
		this.maxTiles = maxTiles;
		// The previous range is forgotten so that the first onDraw after a source change fetches
		// tiles.
		lastBottom = lastRight = -1;
		lastLeft = lastTop = 0;
		setPosition(centerTile[0], centerTile[1]);
	}
	
	private void updatePosition(int x, int y) {
		dirty = true;
		posX = x;
		posY = y;
		
		// baseRect is centred on posX and on posY shifted up by diffM. visibleRect uses its own
		// half sizes and scaledDiff, so after a zoom it is the smaller rectangle around the same
		// point.
		baseRect.offsetTo(posX-halfBaseW,posY-diffM-halfBaseH);
		visibleRect.offsetTo(posX-halfVisW,posY-scaledDiff-halfVisH);
	}
	
	public void setPosition(int x, int y) {
		updatePosition(x, y);
	}
	
	public int getDiffM() {
		return diffM;		
	}
	
	private int computeDiffM() {
		// With the ratio 0.5 from onSizeChanged, posTop equals viewHeight / 2, so diffM is 0.
		diffM = posTop - viewHeight / 2;
		scaledDiff = (int)(diffM / zoom);
		return diffM;		
	}
	
	/** posTop puede cambiarse en caliente **/
	public void setPosTop(float posTopRatio) {
		posTop = (int)(viewHeight * posTopRatio);
		computeDiffM(); // cálculo de posicion efectiva
		// The rectangles are rebuilt because diffM feeds both the rotated square size and
		// visibleRect.
		updateLayout(viewWidth, viewHeight);
	}
	
	public void pause() {
		paused = true;
	}
	
	public void resume() {
		paused = false;
	}
	
	public void hide() {
		hidden = true;
	}
	
	public void show() {
		hidden = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (hidden || tileSource == null) return;
		
		if (rotating) {
			// The canvas rotates about the camera point, centerY plus diffM, not about the view
			// centre.
			canvas.rotate(-angle, centerX, centerY + diffM); // rotar sobre centro del view
		}
		
		// This shift keeps the base rectangle centred on the view, even when rotation makes it
		// larger than the view.
		canvas.translate(offsetX, offsetY);
		
		// While paused, dirty stays set, so the first draw after resume recomputes the range.
		if (dirty && !paused) {
			// This is the tile index range covering visibleRect, clamped to the source grid. For
			// visibleRect 700..1800 and tileSize 512, left is 1 and right is 3.
			int left = Math.max(0, visibleRect.left / tileSize);
			int right = Math.min(visibleRect.right / tileSize, maxTileX);
			int top = Math.max(0, visibleRect.top / tileSize);
			int bottom = Math.min(maxTileY, visibleRect.bottom / tileSize);
			
			if (left == cachedLeft || top == cachedTop) {
			} else {
				cachedLeft = left;
				cachedTop = top;
			}
			
			// Tiles are requested again only when the index range moves; panning within the same
			// tiles just redraws.
			if (left != lastLeft || top != lastTop || right != lastRight || bottom != lastBottom) {
				// conjunto de tiles susceptibles de cargar > 0
				tileSource.pause();
				// The request is capped at maxTiles. A 3 by 2 range gives 6 candidates, cut to 3
				// when maxTiles is 3, so only the tiles nearest the spiral centre are fetched.
				int numTiles = Math.min(maxTiles, (right - left + 1)  * (bottom - top + 1)); 
				visibleTiles = computeVisibleTiles(numTiles, left, right, top, bottom);

				tiles = tileSource.getTiles(sourceId, visibleTiles.coords, visibleTiles.count);
				
				lastRight  = right;
				lastBottom = bottom;
				lastLeft = left;
				lastTop = top;
			}
			dirty = false;
		}
		
		if (tiles.length > 0) {
			Bitmap tileBitmap;
			for (int i = 0; i < visibleTiles.count; i++) {
				tileRect.left = visibleTiles.coords[0][i] * tileSize;
				tileRect.right = tileRect.left + tileSize;
				tileRect.top = visibleTiles.coords[1][i] * tileSize;
				tileRect.bottom = tileRect.top + tileSize;
				
				// Tiles that don't reach visibleRect are skipped. Otherwise overlapRect holds the
				// shared part in world pixels.
				if (overlapRect.setIntersect(tileRect, visibleRect)) {
					tileBitmap = tiles[i] != null && tiles[i].bitmap != null? tiles[i].bitmap : null;
					if (tileBitmap == null || tileBitmap.isRecycled()) {
						// For a missing or recycled bitmap, the placeholder is drawn with its
						// top-left corner at the tile centre, in zoomed view coordinates.
						canvas.drawBitmap(placeholder, (tileSize / 2 + tileRect.left - visibleRect.left) * zoom, (tileSize / 2 + tileRect.top - visibleRect.top) * zoom, null);
					} else {
						// src is the overlap in the tile's own pixels, and dst is the overlap
						// relative to visibleRect, times zoom. Tile column 1 at size 512 spans
						// 512..1024. With visibleRect.left 700 the overlap is 700..1024, src is
						// 188..512, and at zoom 2 dst is 0..648.
						srcRect.set(overlapRect);
						srcRect.offset(
							-visibleTiles.coords[0][i] * tileSize,
							-visibleTiles.coords[1][i] * tileSize);
						dstRect.set(overlapRect);
						dstRect.offset(-visibleRect.left, -visibleRect.top);
						dstRect.set((int)(dstRect.left * zoom),
									(int)(dstRect.top * zoom),
									(int)(dstRect.right * zoom),
									(int)(dstRect.bottom * zoom));
						canvas.drawBitmap(tileBitmap, srcRect, dstRect, paint);
					}
				}
			}			
		}

		// Overlays draw after all tiles, on a canvas scaled by zoom.
		canvas.scale(zoom, zoom);
		
				
		// There are two passes, layer 1 then layer 2, each over every overlay in TreeSet order. So
		// whatever an item paints in pass 2 lies above every item's pass 1.
		for (int layer = 1; layer<3;layer++) {
			for (OverlayItem item : overlays) {
				item.draw(canvas, layer, visibleRect.left, visibleRect.top, offsetX, offsetY, angle);
			}
		}
		
	}

	private TileBuffer computeVisibleTiles(int numTiles, int left, int right, int top, int bottom) {
		int posSpiralX, posSpiralY;
		// When rotating with a shifted camera, the spiral starts at the tile under the camera
		// point: posX and posY are moved diffM along the heading, then divided by tileSize.
		// Otherwise it starts at the middle of the index range.
		if (rotating && diffM != 0) {
			posSpiralX = (int)(posX + diffM * Math.sin(angle * degToRad)) / tileSize;
			posSpiralY = (int)(posY - diffM * Math.cos(angle * degToRad)) / tileSize;
		} else {
			posSpiralX = (right + left) / 2; 
			posSpiralY = (bottom + top) / 2; 
		}
		// This offset maps the spiral's first cell, its grid centre, onto the central tile.
		int mY = posSpiralY - spiralOffsets[1][0];
		int mX = posSpiralX - spiralOffsets[0][0];
		
		int count = 0; 
		int x;
		int y;
		for (int i = 0; i < spiralOffsets[0].length; i++) {
			x = mX + spiralOffsets[0][i];
			y = mY + spiralOffsets[1][i];
			// Cells inside the clamped range are kept in spiral order until numTiles are found or
			// the 625 cells run out.
			if ( (x >= left && x <= right) &&  (y >= top && y <= bottom)) {
				tileBuffer.coords[0][count] = x; 
				tileBuffer.coords[1][count] = y;
				count++;
				if (count == numTiles)
					break;
			}
		}
		tileBuffer.count = count;
		return tileBuffer;
	}

	private static int[][] buildSpiral(int side) {
		boolean [][] mark = new boolean[side][side];

		for (int i = 0; i < side; i++)
			for (int j = 0; j < side; j++) {
				mark[j][i] = false;
			}
		int sx = side / 2;
		int sy = side / 2;

		// Each step turns when the cell on the turning side is still free and otherwise goes
		// straight, which winds the path outward ring by ring.
		Direction dir = Direction.LEFT;

		int[][] data = new int[2][side * side];
		int count = 0;
		data[1][count] = sx;
		data[0][count] = sy;
		mark[sy][sx] = true;
		count++;

		while (count < side * side) {
			switch (dir) {
			case LEFT:
				if (!mark[sy][sx - 1]) {
					sx = sx - 1;
					dir = Direction.UP;
				} else {
					sy = sy - 1;
				}
				break;
			case RIGHT:
				if (!mark[sy][sx + 1]) {
					sx = sx + 1;
					dir = Direction.DOWN;
				} else {
					sy = sy + 1;
				}
				break;
			case DOWN:
				if (!mark[sy - 1][sx]) {
					sy = sy - 1;
					dir = Direction.LEFT;
				} else {
					sx = sx + 1;
				}
				break;
			case UP:
				if (!mark[sy + 1][sx]) {
					sy = sy + 1;
					dir = Direction.RIGHT;
				} else {
					sx = sx - 1;
				}
				break;
			}
			data[1][count] = sx;
			data[0][count] = sy;
			count++;
			mark[sy][sx] = true;
		}
		return data;
	}

	/***** listener para cambio de tamaño *****/
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;
		centerX = w / 2;
		centerY = h / 2;
		updateLayout(viewWidth,viewHeight);
		// setPosTop recomputes diffM for the new height and runs updateLayout a second time with
		// it.
		setPosTop(0.5f); // cambio el offsetY para posicionar el baseRect
		// Listeners are told only about a real size; a zero width or height is skipped.
		if (w!=0 && h!=0) notifyListener();
	}
	
	public void setOnChangeSizeListener(OnChangeSizeListener l) {
		sizeListener = l;
	}

	private void notifyListener() {
		if (sizeListener != null) sizeListener.onChangeSize();
	}
	
	/***** actualiza offsetY
	 * según la base visible 
	 ***/
	private void updateLayout(int w, int h) {
		if (rotating) {
			// When rotating, both sides become one length derived from the view size and diffM, so
			// the base is a square.
			h = (int)Math.sqrt( w * w / 4 + h * h / 4 +  diffM * diffM + diffM * h) * 2;
			w = h;
		} else { // retornar al angulo 0
			angle = 0;
		}
		halfBaseW = w / 2;
		halfVisW = halfBaseW;
		halfBaseH = h / 2;
		halfVisH = halfBaseH;
		baseRect.set(baseRect.left, baseRect.top, baseRect.left + w, baseRect.top + h);
		visibleRect.set(baseRect.left, baseRect.top, baseRect.right, baseRect.bottom+ scaledDiff);
		
		// This centres the base on the view: a 1000 px square over a 600 by 800 view gives offsetX
		// -200 and offsetY -100.
		offsetX = -(halfBaseW * 2  - viewWidth)/ 2;
		offsetY = -(halfBaseH * 2 - viewHeight)/ 2;
		
		// The layout is rebuilt at zoom 1 and the saved zoom is then reapplied. Any zoom between
		// 0.9 and 1.1 is left at 1.
		float tmpZoom = zoom;
		zoom = 1;
		scaledDiff = diffM;
		updatePosition(posX, posY);
		if (tmpZoom > 1.1f || tmpZoom < 0.9f){
			setImageZoom(tmpZoom);
		}
	}
	
	public void setImageZoom(float z) {
		scaledDiff = (int)(diffM / z);
		// Each side of baseRect is trimmed by ratio of its size, leaving the size divided by z. At
		// z 2 the ratio is 0.25, so a 1000 px base loses 250 per side and becomes 500.
		float ratio = (z - 1f) / (2f * z);
		int w, h;
		w = (int) (baseRect.width() * ratio);
		h = (int) (ratio * baseRect.height());
		visibleRect.set(baseRect.left + w, baseRect.top + h,	baseRect.right - w, baseRect.bottom - h);
		// The half sizes are taken before the bottom is extended by scaledDiff.
		halfVisW = visibleRect.width()/2;
		halfVisH = visibleRect.height()/2;
		visibleRect.set(baseRect.left + w, baseRect.top + h,	baseRect.right - w, baseRect.bottom - h + scaledDiff);
		zoom = z;
		updatePosition(posX, posY);
		dirty = true;
	}
	
	public void setRotacion(boolean on) {
		if (on!=rotating) {
			rotating = on;
			// The size logic is re-run so the rectangles switch between the view shape and the
			// rotated square.
			onSizeChanged(viewWidth, viewHeight, viewWidth, viewHeight);
			angle = 0;
		}
	}

	public void setAngulo(int angle) {
		// The angle is stored only while rotating; setPosition still marks the view dirty.
		if (rotating) this.angle = angle;
		setPosition(posX,posY);
	}
	
	public void addOverlay(OverlayItem overlay) { overlays.add(overlay); }
	public void removeOverlay(OverlayItem overlay) { overlays.remove(overlay); }
	public void clearOverlays() { overlays.clear(); }
	public void reset() { 
		lastRight = lastBottom = -1;
		lastLeft = lastTop = 0;
		// Dropping the tiles and the last range, as well as the cache, forces a full refetch on
		// the next draw.
		if (tileSource != null) tileSource.clearCache();
		dirty = true; 
		tiles = new Tile[0];
	}
	public void invalidateTiles() { dirty = true; lastRight = -1;}

}

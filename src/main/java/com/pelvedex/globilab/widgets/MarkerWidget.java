/*
 * Draws a speech-bubble label for an Androidplot plot: a rounded box holding text and/or a bitmap,
 * tied to a tip point by a triangle (annotations), by a line plus an X mark (markers), or by a
 * bare line (curve-fit text). pack() measures the content and rebuilds bubbleRect, imgRect and tip
 * in the widget's own coordinates, then resizes the widget to cover them; it must run after any
 * change to text, image or offset. position() and moveTo() place the widget so that tip lands on a
 * given point. doOnDraw() and isTouching() both read the rectangles cached by the last pack(). The
 * inner LineF segment test chooses which bubble side the triangle leaves from.
 */
package com.pelvedex.globilab.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.androidplot.exception.PlotRenderException;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.LayoutManager;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.ui.widget.Widget;

public class MarkerWidget extends Widget {

  private Paint textPaint;
  private Paint framePaint;
  private Paint triPaint;
  private Paint fillPaint;
  /**
   * Read only in the constructor, so it must be set before widgets are built to take effect.
   */
  public  static boolean isXlarge = true;
  /**
   * Indexed by the TYPE_ constants, which is why slot 0 is empty.
   */
  public static final String[] names = {"", "Annotation", "Derivative", "Marker", "Fitted curve"};
  public static final int TOUCH_NONE = 0;
  public static final int TOUCH_BUBBLE = 1;
  public static final int TOUCH_TIP = 2;
  public static final int TYPE_ANNOTATION = 1;
  public static final int TYPE_DERIVATIVE = 2;
  public static final int TYPE_X_MARKER = 3;
  public static final int TYPE_CURVEFIT_TEXT = 4;
  /**
   * Vector from the bubble center to the tip, defaulting to (120, 90).
   */
  private PointF offsetToTip;
  private int roundRadius;
  private int pad, topPad, imgDim;
  private int margin;
  private int XMarkDim;
  private RectF imgRect, bubbleRect;
  private PointF tip, bubbleRectCenter;
  private float textLeft;
  /**
   * textU holds the user's text and textH the hint shown when there is neither text nor image.
   */
  private String textU = "", textH = "<your text here>";
  /**
   * Set by pack() to textU, to the hint, or to null when only the image is shown.
   */
  private String textS = null; //Actual text
  private Bitmap img = null;
  private float lastX, lastY;
  public int curveIndex;
  public double xVal;
  public double yVal;
  public int type;



  /**
   * pack() may then replace textS with the hint or with null if the text is empty.
   */
  public void setText(String text) {
    textU = text;
    textS = text;
    pack();
  }

  public String getText() {
    return textU;
  }

  public String getTextHint() {
    return textH;
  }

  public PointF getOffset() {
    return offsetToTip;
  }

  public void setImage(Bitmap img) {
    this.img = img;
    pack();
  }

  public boolean hasImage() {
    return (img != null);
  }

  public Bitmap getImage() {
    return img;
  }

  /**
   * Subtracting the local tip coordinates places the widget so that the tip lands on (x, y) in
   * plot coordinates.
   */
  public void position(float x, float y) {
    // With respect to TOP_LEFT
    lastX = x;
    lastY = y;
    position(x - tip.x, XLayoutStyle.ABSOLUTE_FROM_LEFT,
             y - tip.y, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP);
    pack();
  }

  /**
   * Same placement as position() but without pack(), so it relies on the tip from the last pack.
   */
  public void moveTo(float x, float y) { // With respect to TOP_LEFT
    lastX = x;
    lastY = y;
    PositionMetrics nextPos = new PositionMetrics(x - tip.x, XLayoutStyle.ABSOLUTE_FROM_LEFT,
                                                  y - tip.y, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP);
    setPositionMetrics(nextPos);
  }

  /**
   * Shifts the bubble relative to the tip, and pack() then grows the widget to hold both.
   */
  public void moveBubbleBy(float x, float y) {
    offsetToTip.offset(x, y);
    pack();
  }

  public void setOffsetTo(float x, float y) {
    offsetToTip.x = x;
    offsetToTip.y = y;
    pack();
  }


  /**
   * Example with xlarge defaults, text 100x12 and offset (120,90): w=120, h=42, textLeft=10,
   * bubbleRect=(10,10,130,52), center (70,31), tip (190,121), size 212x143.
   */
  public void pack() {
    Rect textRect = new Rect();
    if ((textU == null) || (textU.length() == 0)) {
      if (img == null) {
        textS = textH;
      } else {
        textS = null;
      }
    }
    if (textS != null) {
      textPaint.getTextBounds(textS, 0, textS.length(), textRect);
    }
    float w = textRect.width() + pad * 2;
    float h = textRect.height() + pad + topPad;
    if (img != null) {
      h += (pad + imgDim);
      w = java.lang.Math.max(w, imgDim + pad * 2);
    }
    textLeft = (w - textRect.width()) / 2;
    float bubbleLeft;
    float bubbleTop;

    // The if branch applies when the tip sits more than XMarkDim right of the bubble's left edge;
    // otherwise the bubble is pushed right so that, without an image, tip.x becomes margin +
    // XMarkDim and the X mark stays inside the widget.
    if (textRect.width()/2 + pad + offsetToTip.x - XMarkDim > 0) {
      bubbleLeft = margin;
    } else {
      bubbleLeft = margin + XMarkDim - offsetToTip.x - textRect.width()/2 - pad;
    }

    // Same for the vertical: without an image, the else branch puts tip.y at about margin +
    // XMarkDim.
    if (textRect.height()/2 + topPad + offsetToTip.y - XMarkDim > 0) {
      bubbleTop = margin;
    } else {
      bubbleTop = margin + XMarkDim - offsetToTip.y - (textRect.height() + pad + topPad)/2;
    }

    if (img != null) {
      imgRect = new RectF(bubbleLeft + (w - imgDim) / 2, bubbleTop + pad,
                          bubbleLeft + (w + imgDim) / 2, bubbleTop + pad + imgDim);
    }
    bubbleRect = new RectF(bubbleLeft, bubbleTop, bubbleLeft + w, bubbleTop + h);
    bubbleRectCenter = new PointF(bubbleRect.centerX(), bubbleRect.centerY());
    tip = new PointF(bubbleRectCenter.x + offsetToTip.x, bubbleRectCenter.y + offsetToTip.y);
    // The size spans from the local origin to whichever lies further, the bubble or the tip's X
    // mark, plus the margin.
    float fillWidth = java.lang.Math.max(tip.x + XMarkDim + margin, bubbleRect.right + margin);
    float fillHeight = java.lang.Math.max(tip.y + XMarkDim + margin, bubbleRect.bottom + margin);
    setSize(new SizeMetrics(fillHeight, SizeLayoutType.ABSOLUTE, fillWidth, SizeLayoutType.ABSOLUTE));
    refreshLayout();
  }

  /**
   * Subtracting the widget's absolute position turns the touch into local coordinates, since
   * position() and moveTo() always use absolute left/top offsets. The bubble is tested first, so
   * it wins where it overlaps the 40-pixel tip radius, and curve-fit text has no draggable tip.
   */
  public int isTouching(PointF point) {
    PositionMetrics posMetrics = getPositionMetrics();
    float posX = posMetrics.getXPositionMetric().getValue();
    float posY = posMetrics.getYPositionMetric().getValue();
    if (bubbleRect.contains(point.x - posX, point.y - posY)) {
      return TOUCH_BUBBLE;
    }
    if (type != TYPE_CURVEFIT_TEXT && java.lang.Math.pow(tip.x - (point.x - posX), 2) + java.lang.Math.pow(tip.y - (point.y - posY), 2) < 40*40) {

      return TOUCH_TIP;
    }
    return TOUCH_NONE;

  }

  /**
   * Sides are tried top, bottom, left, right, taking the first that the tip-to-center segment
   * crosses; with a tip inside the bubble none cross and the path stays empty. Example: tip
   * (190,121) to center (70,31) crosses bottom y=52 at x=98, so the base runs from 70-15 to 70+15
   * on the bottom.
   */
  private Path trigPath(boolean isFill) { // Triangle from the bubble edge facing the tip to the tip
    Path path = new Path();
    LineF tipToBubbleLine = new LineF(tip, bubbleRectCenter);
    float left, right, top, bottom;
    left = bubbleRect.left;
    right = bubbleRect.right;
    top = bubbleRect.top;
    bottom = bubbleRect.bottom;
    float widthPiece = bubbleRect.width()/8;
    float heightPiece = bubbleRect.height()/8;
    int fillPad = 0;
    // Moving the fill's base 2 pixels inward lets the white fill cover the frame stroke under the
    // triangle's base.
    if (isFill) {
      fillPad = 2;
    }
    if (tipToBubbleLine.intersect(new LineF(bubbleRect, LineF.TOP))) {
      path.moveTo(bubbleRectCenter.x - widthPiece, top + fillPad);
      path.lineTo(tip.x, tip.y);
      path.lineTo(bubbleRectCenter.x + widthPiece, top + fillPad);
    } else if (tipToBubbleLine.intersect(new LineF(bubbleRect, LineF.BOTTOM))) {
      path.moveTo(bubbleRectCenter.x - widthPiece, bottom - fillPad);
      path.lineTo(tip.x, tip.y);
      path.lineTo(bubbleRectCenter.x + widthPiece, bottom - fillPad);
    } else if (tipToBubbleLine.intersect(new LineF(bubbleRect, LineF.LEFT))) {
      path.moveTo(left + fillPad, bubbleRectCenter.y - heightPiece);
      path.lineTo(tip.x, tip.y);
      path.lineTo(left + fillPad, bubbleRectCenter.y + heightPiece);
    } else if (tipToBubbleLine.intersect(new LineF(bubbleRect, LineF.RIGHT))) {
      path.moveTo(right - fillPad, bubbleRectCenter.y - heightPiece);
      path.lineTo(tip.x, tip.y);
      path.lineTo(right - fillPad, bubbleRectCenter.y + heightPiece);
    }
    return path;
  }

  /**
   * The connector and X mark are drawn before the bubble fill so that the fill hides the part of
   * the line inside the box. The text baseline is at topPad plus the font's descent below the
   * bubble's top.
   */
  @Override
  protected void doOnDraw(Canvas canvas, RectF widgetRect) throws PlotRenderException {
    Paint.FontMetrics fm = textPaint.getFontMetrics();
    float vOffset = fm.descent;
    PointF p = getAnchorCoordinates(widgetRect, AnchorPosition.LEFT_TOP);
    // Paired with restore() at the end so that the translate does not leak into other widgets'
    // drawing.
    canvas.save(Canvas.MATRIX_SAVE_FLAG |
        Canvas.CLIP_SAVE_FLAG |
        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
        Canvas.CLIP_TO_LAYER_SAVE_FLAG);
    canvas.translate(p.x, p.y);
    if ((type == TYPE_X_MARKER) || (type == TYPE_CURVEFIT_TEXT)) {
      canvas.drawLine(bubbleRectCenter.x, bubbleRectCenter.y, tip.x, tip.y, textPaint); // Plot a line from center to tip
    }
    if (type == TYPE_X_MARKER) {
      canvas.drawLine(tip.x - XMarkDim, tip.y - XMarkDim, tip.x + XMarkDim, tip.y + XMarkDim, framePaint);
      canvas.drawLine(tip.x - XMarkDim, tip.y + XMarkDim, tip.x + XMarkDim, tip.y - XMarkDim, framePaint);
    }
    canvas.drawRoundRect(bubbleRect, roundRadius, roundRadius, fillPaint);
    canvas.drawRoundRect(bubbleRect, roundRadius, roundRadius, framePaint);
    // Fill first, then the outline, so the triangle's base merges with the bubble.
    if (type == TYPE_ANNOTATION) { // Draw tip
      canvas.drawPath(trigPath(true), fillPaint);
      canvas.drawPath(trigPath(false), triPaint);
    }
    // pack() leaves textS non-null whenever there is no image, using the hint if no text is set.
    if (img == null) {
      canvas.drawText(textS, bubbleRect.left + textLeft, bubbleRect.top + topPad + vOffset, textPaint);
    } else {
      canvas.drawBitmap(img, null, imgRect, null);
      if (textS != null) {
        // The text sits below the image, shifted down by pad + imgDim.
        canvas.drawText(textS, bubbleRect.left + textLeft, bubbleRect.top + pad + imgDim + topPad + vOffset, textPaint);
      }
    }
    canvas.restore();
  }


  /**
   * Paints and dimensions must be set before the final pack(), which measures with textPaint and
   * replaces the passed sizeMetrics.
   */
  public MarkerWidget(LayoutManager layoutManager, SizeMetrics sizeMetrics, int curveIndex, int type) {
    super(layoutManager, sizeMetrics);
    textPaint = new Paint();
    textPaint.setColor(Color.BLACK);
    textPaint.setAntiAlias(true);
    textPaint.setTextAlign(Paint.Align.LEFT);
    textPaint.setTextSize(16);

    framePaint = new Paint();
    framePaint.setColor(Color.BLACK);
    framePaint.setStyle(Paint.Style.STROKE);
    framePaint.setAntiAlias(true);
    framePaint.setStrokeWidth(3);

    triPaint = new Paint();
    triPaint.setColor(Color.BLACK);
    triPaint.setStyle(Paint.Style.STROKE);
    triPaint.setAntiAlias(true);
    triPaint.setStrokeWidth(2);

    fillPaint = new Paint();
    fillPaint.setColor(Color.WHITE);
    fillPaint.setStyle(Paint.Style.FILL);

    framePaint.setAntiAlias(true);
    offsetToTip = new PointF(120, 90);
    roundRadius = 10;
    pad = 10;
    topPad = 20;
    imgDim = 100;
    margin = 10;
    XMarkDim = 12;
    this.curveIndex = 0;
    this.xVal = 0;
    this.yVal = 0;
    // Smaller spacing and image size keep the bubble compact when isXlarge is false.
    if (!isXlarge) { // Smaller dimensions on non-xlarge screens
      imgDim = 70;
      margin = 7;
      pad = 7;
      topPad = 14;

    }
    Paint bgPaint = new Paint();
    this.curveIndex = curveIndex;
    this.type = type;

    // A transparent background leaves only the bubble and marker visible over the plot.
    bgPaint.setColor(Color.TRANSPARENT);
    setBackgroundPaint(bgPaint);
    pack();
  }

  /**
   * Line segment between p1 and p2, used only to find which bubble side faces the tip.
   */
  private class LineF {
    public static final int TOP = 1;
    public static final int BOTTOM = 2;
    public static final int RIGHT = 3;
    public static final int LEFT = 4;
    PointF p1, p2;


    private LineF(PointF p1, PointF p2) {
      this.p1 = p1;
      this.p2 = p2;
    }

    /**
     * The side constants pick one edge of rect; any other value leaves both points null.
     */
    private LineF(RectF rect, int side) {
      switch (side) {
      case TOP:
        p1 = new PointF(rect.left, rect.top);
        p2 = new PointF(rect.right, rect.top);
        break;
      case BOTTOM:
        p1 = new PointF(rect.left, rect.bottom);
        p2 = new PointF(rect.right, rect.bottom);
        break;
      case RIGHT:
        p1 = new PointF(rect.right, rect.top);
        p2 = new PointF(rect.right, rect.bottom);
        break;
      case LEFT:
        p1 = new PointF(rect.left, rect.top);
        p2 = new PointF(rect.left, rect.bottom);
        break;

      }
    }

    private float dotMul(PointF p1, PointF p2) {
      return p1.x * p2.x + p1.y * p2.y;
    }

    private PointF diff(PointF p1, PointF p2) {
      return new PointF(p1.x - p2.x, p1.y - p2.y);
    }


    /**
     * h is the crossing's parameter along lineB and g its parameter along this segment, both found
     * by dotting with perpendicular vectors. Parallel segments give a zero denominator and return
     * false. The strict bounds exclude endpoints, so a crossing exactly at a corner counts for
     * neither side.
     */
    boolean intersect(LineF lineB) {
      PointF E = diff(p2, p1);
      PointF F = diff(lineB.p2, lineB.p1);
      PointF P = new PointF(-E.y, E.x);
      PointF Q = new PointF(-F.y, F.x);
      float FP = dotMul(F, P);
      float QE = dotMul(E, Q);
      if (FP == 0 || QE == 0) return false;
      float h = dotMul(diff(p1, lineB.p1), P) / FP;
      float g = dotMul(diff(lineB.p1, p1), Q) / QE;

      return h > 0 && h < 1 && g > 0 && g < 1;
    }
  }
}

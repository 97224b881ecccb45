/*
 * A floating action button that the user drags within its parent view and that snaps to the
 * nearest edge when released, while a tap that moves less than a small tolerance still counts as a
 * click. A main button can head a chain of sub buttons built with addSubFab. Every time the main
 * button moves (dragging, snapping or resetPosition), moveFab places the first sub button, which
 * then places its own sub button, so the chain stacks above or below the main button. onTouch
 * records the grab offset on down, clamps moves to the parent, and on up either clicks or calls
 * backToSide. The context must be a MainActivity, because the touch and reset paths cast it to
 * reach hideSubFab, setFabAlpha and mFabLayout.
 */
package com.application.mps.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.application.mps.MainActivity;
import com.application.mps.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

    private Context mContext;
    /**
     * Next button in the chain, or null for the last one; moveFab forwards positions down these
     * links.
     */
    private MovableFloatingActionButton mSubFab;
    private MovableFloatingActionButton mFab;

    /**
     * Offset from the finger's raw position to the view's top-left corner, taken at ACTION_DOWN so
     * the button keeps its grab point: with the view at x=100 and the finger at raw x=130, dX is
     * -30, so a finger at 200 puts the view at 170.
     */
    private float dX, dY;
    /**
     * Read once in init and used as both width and height in the edge and stacking math.
     */
    private int mFabSize = 0;
    /**
     * Raw position at ACTION_DOWN, compared with the ACTION_UP position to tell a tap from a drag.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Set by addSubFab; such buttons skip drag handling and only follow moveFab.
     */
    private boolean isSubFab;
    /**
     * True from the first ACTION_MOVE of a drag until ACTION_UP or ACTION_CANCEL.
     */
    private boolean isActionMoving;

    /**
     * Snap-to-edge animation length in milliseconds; every other move uses 0 so the view jumps at
     * once.
     */
    private static final int DURATION = 300;
    private static final float CLICK_DRAG_TOLERANCE = 10; // A small drag while tapping still counts as a click.

    public MovableFloatingActionButton(Context context) {
        super(context);
        init(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mFabSize = getCustomSize();
        setOnTouchListener(this);
    }

    /**
     * A second call replaces the link; to chain further, call addSubFab on the sub button as well.
     */
    public void addSubFab(MovableFloatingActionButton subFab) {
        mSubFab = subFab;
        mSubFab.setIsSubFab(true);
    }

    private void setIsSubFab(boolean isSubFab) {
        this.isSubFab = isSubFab;
    }

    /**
     * Hides the sub buttons, then jumps to the parent's bottom-right corner: with a 1080x1920
     * parent and a size of 168, the button lands at (912, 1752). The parent must already be laid
     * out, since a zero size would give negative positions.
     */
    public void resetPosition() {
        ((MainActivity) mContext).hideSubFab();

        View parentLayout = ((View) this.getParent());
        int parentW = parentLayout.getWidth();
        int parentH = parentLayout.getHeight();
        float moveX = parentW - mFabSize;
        float moveY = parentH - mFabSize;
        animate().x(moveX).y(moveY).setDuration(0).start();

        if (mSubFab != null) {
            mSubFab.moveFab(moveX, moveY, false, mFabSize, mFabSize);
        }
    }

    /**
     * Compares the release point's distance to each edge of the parent and picks the smallest,
     * with ties going to left, then top, then right, then bottom. It measures raw screen
     * coordinates against the parent's size.
     */
    private void backToSide(View view, MotionEvent event) {
        float moveX = 0;
        float moveY = 0;
        // Get container size
        int containerW = 0;
        int containerH = 0;
        View parentView = (View) view.getParent();
        containerW = parentView.getWidth();
        containerH = parentView.getHeight();

        float rawX = event.getRawX();
        float rawY = event.getRawY();
        float leftX = rawX;
        float rightX = containerW - rawX;
        float topY = rawY;
        float bottomY = containerH - rawY;

        // Example with a 1080x1920 parent, size 168 and release at (200, 900): the distances are
        // left 200, right 880, top 900 and bottom 1020, so the left edge wins and y = 900 - 84 =
        // 816.
        if (leftX <= topY && leftX <= rightX && leftX <= bottomY) { // Left edge
            // Centres the button on the finger along the edge, then clamps it into [0, containerH
            // - size] so it stays fully inside.
            moveY = rawY - mFabSize / 2;
            if (moveY < 0) {
                moveY = 0;
            } else if (moveY + mFabSize > containerH) {
                moveY = containerH - mFabSize;
            }
            moveX = 0;
        } else if (topY <= rightX && topY <= bottomY) { // Top edge
            moveX = rawX - mFabSize / 2;
            if (moveX < 0) {
                moveX = 0;
            } else if (moveX + mFabSize > containerW) {
                moveX = containerW - mFabSize;
            }

            moveY = 0;
        } else if (rightX <= bottomY) { // Right edge
            moveY = rawY - mFabSize / 2;
            moveX = containerW - mFabSize;

            if (moveX < 0) {
                moveX = 0;
            } else if (moveX + mFabSize > containerW) {
                moveX = containerW - mFabSize;
            }

            if (moveY < 0) {
                moveY = 0;
            } else if (moveY + mFabSize > containerH) {
                moveY = containerH - mFabSize;
            }
        } else { // Bottom edge
            moveX = rawX - mFabSize / 2;
            moveY = containerH - mFabSize;

            if (moveX < 0) {
                moveX = 0;
            } else if (moveX + mFabSize > containerW) {
                moveX = containerW - mFabSize;
            }

            if (moveY < 0) {
                moveY = 0;
            } else if (moveY + mFabSize > containerH) {
                moveY = containerH - mFabSize;
            }
        }

        // The chain is told to expand downward when the button sits within three button heights of
        // the top, so the stack does not run off the top of the parent.
        view.animate().x(moveX).y(moveY).setDuration(DURATION).start();

        if (mSubFab != null) {
            mSubFab.moveFab(moveX, moveY, moveY < mFabSize * 3, mFabSize, mFabSize);
        }
    }

    /**
     * Does nothing on a main button. Sub buttons are right-aligned with the main button. When
     * expanding down, a sub button goes below the previous button by that button's size plus the
     * margin; when expanding up, it goes above by its own size plus the margin. Example with the
     * main button at y=500, size 168, margin 48 and a sub button of size 120: expanding up gives
     * 500-168=332, and expanding down gives 500+216=716. It passes the main button's x, its own y
     * and its own size down the chain.
     */
    private void moveFab(float moveX, float moveY, boolean isExpandDown, int mainFabSize, int subFabSize) {
        if (!isSubFab) {
            return;
        }

        float fabMargin = getResources().getDimension(R.dimen.fab_margin);
        // Align the right edge with the main button
        float subMoveX = mainFabSize - mFabSize + moveX;
        float subMoveY;
        if (isExpandDown) {
            subMoveY = moveY + (subFabSize + fabMargin);
        } else {
            subMoveY = moveY - (mFabSize + fabMargin);
        }

        this.animate().x(subMoveX).y(subMoveY).setDuration(0).start();

        if (mSubFab != null) {
            mSubFab.moveFab(moveX, subMoveY, isExpandDown, mainFabSize, mFabSize);
        }
    }

    @Override
    public boolean onTouch(View mainView, MotionEvent event) {
        // While the activity's mFabLayout is shown, and for sub buttons, standard button handling
        // applies and no dragging happens.
        if(((MainActivity)mContext).mFabLayout.isShown()) {
            return super.onTouchEvent(event);
        }

        if (isSubFab) {
            return super.onTouchEvent(event);
        }

        mFab = (MovableFloatingActionButton) mainView;
        // Every handled event restores the menu icon and the activity's alpha before dispatching
        // on the action.
        mFab.setImageResource(R.mipmap.icon_menu_fab);
        ((MainActivity) mContext).setFabAlpha();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();

                dX = mainView.getX() - downRawX;
                dY = mainView.getY() - downRawY;

                return true;
            case MotionEvent.ACTION_MOVE:

                int mainViewW = mainView.getWidth();
                int mainViewH = mainView.getHeight();

                View parentView = (View) mainView.getParent();

                int parentW = parentView.getWidth();
                int parentH = parentView.getHeight();

                float moveX = event.getRawX() + dX;
                moveX = Math.max(0f, moveX);
                // Clamps x into [0, parentW - width]; y is clamped the same way below, so the
                // button never leaves the parent.
                moveX = Math.min(parentW - mainViewW, moveX);

                float moveY = event.getRawY() + dY;
                moveY = Math.max(0f, moveY);
                moveY = Math.min(parentH - mainViewH, moveY);

                mainView.animate().x(moveX).y(moveY).setDuration(0).start();

                // Call sub fab move
                if (mSubFab != null) {
                    // Sub buttons follow each move with no animation delay.
                    mSubFab.moveFab(moveX, moveY, moveY < mFabSize * 3, mFabSize, mFabSize);

                    // Sub buttons are hidden once, on the first move of a drag. The flag is
                    // cleared on ACTION_UP or ACTION_CANCEL.
                    if (!isActionMoving) {
                        ((MainActivity) mContext).hideSubFab();
                    }
                }

                isActionMoving = true;
                return true;
            case MotionEvent.ACTION_UP:

                isActionMoving = false;

                float upRawX = event.getRawX();
                float upRawY = event.getRawY();

                float upDX = upRawX - downRawX;
                float upDY = upRawY - downRawY;

                // Both axes must move less than 10 px: a release 6 px right and 9 px down is a
                // click, while 12 px right is a drag.
                boolean isOnClick = (Math.abs(upDX) < CLICK_DRAG_TOLERANCE && Math.abs(upDY) < CLICK_DRAG_TOLERANCE);

                if (isOnClick) {
                    // Fires the registered click listener and returns its result.
                    return performClick();
                } else {
                    // Calc and animate to side and call sub fab move
                    backToSide(mainView, event);
                    return true;
                }
            case MotionEvent.ACTION_CANCEL:
                // A drag taken over by the parent still ends at an edge
                if (isActionMoving) {
                    backToSide(mainView, event);
                }
                isActionMoving = false;
                return true;
            default:
                // Any other action falls back to standard button handling.
                return super.onTouchEvent(event);
        }
    }
}

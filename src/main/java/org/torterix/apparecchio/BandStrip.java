/*
 * A horizontal scroll strip that decides each gesture's direction itself. Vertical drags pass
 * through unchanged. Once a drag is judged horizontal and the strip can scroll, children get a
 * cancel, the parent is told not to intercept, and the strip scrolls by the finger's movement
 * until the gesture ends.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

final class BandStrip extends HorizontalScrollView {
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private boolean horizontal;
    private boolean vertical;

    BandStrip(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        var action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
            downY = event.getY();
            vertical = false;
            horizontal = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            var movedX = event.getX() - downX;
            var movedY = event.getY() - downY;
            // Direction is settled once per gesture, after movement passes the touch slop. A
            // horizontal drag on a strip that cannot scroll sets neither flag, so later moves are
            // checked again.
            if (!horizontal && !vertical
                    && Math.max(Math.abs(movedX), Math.abs(movedY)) > touchSlop) {
                // Ties go vertical, so a diagonal drag at exactly 45 degrees is left to the normal
                // path.
                vertical = Math.abs(movedY) >= Math.abs(movedX);
                // A horizontal drag takes over: cancel the children's gesture and scroll here.
                if (!vertical && (canScrollHorizontally(-1)
                        || canScrollHorizontally(1))) {
                    var cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    horizontal = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            if (horizontal) {
                // Content follows the finger one to one; returning true keeps children from seeing
                // the move.
                scrollBy(Math.round(lastX - event.getX()), 0);
                lastX = event.getX();
                return true;
            }
        } else if (horizontal && (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL)) {
            // Lets the parent intercept again and consumes the up or cancel, since children
            // already got a cancel.
            horizontal = false;
            getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}

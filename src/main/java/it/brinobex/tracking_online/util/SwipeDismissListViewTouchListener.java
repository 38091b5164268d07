/*
 * Lets the user drag a ListView row sideways and reports it as dismissed. ACTION_DOWN finds the
 * child row under the finger and asks canDismiss about its adapter position. MOVE shifts that row
 * by the horizontal distance. UP snaps the row back and calls onDismiss with a one-element
 * position array when the drag went past half the list width. CANCEL only snaps back. The three
 * fields carry one gesture from DOWN to UP, so a DOWN must come first. Every path returns false
 * except a dismissing UP, so the list keeps its own scrolling and clicks.
 */
package it.brinobex.tracking_online.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Fa scorrere in orizzontale la riga toccata di una ListView: oltre meta' larghezza la riga e'
 * scartata e DismissCallbacks.onDismiss riceve la sua posizione, se canDismiss la consente.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Raw screen X of the DOWN event; it is the origin for both the translation and the final
     * deltaX.
     */
    private float mDownX;
    private int mDownPosition = ListView.INVALID_POSITION;
    /**
     * Row being dragged; null means no drag is in progress, so MOVE, UP and CANCEL leave every row
     * alone.
     */
    private View mDownView;

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // cerca la riga sotto il dito
                Rect rect = new Rect();
                int[] listViewCoords = new int[2];
                mListView.getLocationOnScreen(listViewCoords);
                // Raw coordinates are on the screen, while getHitRect is relative to the list. So
                // the list's screen origin is subtracted: with the list at x=100 and a raw x of
                // 250, the test point is 150.
                int x = (int) motionEvent.getRawX() - listViewCoords[0];
                int y = (int) motionEvent.getRawY() - listViewCoords[1];
                mDownView = null;
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }
                if (mDownView != null) {
                    mDownX = motionEvent.getRawX();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    // A refused row is dropped so later events ignore it; mDownPosition keeps its
                    // value, but it is only read when mDownView is set.
                    if (!mCallbacks.canDismiss(mDownPosition)) mDownView = null;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDownView != null) {
                    mDownView.setTranslationX(motionEvent.getRawX() - mDownX);
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (mDownView != null) {
                    float deltaX = motionEvent.getRawX() - mDownX;
                    // The row is put back before onDismiss runs, so a view that the list recycles
                    // does not stay shifted.
                    mDownView.setTranslationX(0);
                    // Integer halving: a width of 1080 gives 540, so a drag of 541 pixels either
                    // way dismisses the row, and exactly 540 does not.
                    if (Math.abs(deltaX) > mListView.getWidth() / 2) {
                        mCallbacks.onDismiss(mListView, new int[]{mDownPosition});
                        mDownView = null;
                        return true;
                    }
                }
                mDownView = null;
                return false;
            case MotionEvent.ACTION_CANCEL:
                if (mDownView != null) mDownView.setTranslationX(0);
                mDownView = null;
                return false;
        }
        return false;
    }
}

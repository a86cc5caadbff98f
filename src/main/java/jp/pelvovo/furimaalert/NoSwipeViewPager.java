package jp.pelvovo.furimaalert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 指のスワイプではページを切り替えない ViewPager。
 * Pages change only through setCurrentItem, which TabLayout calls when a tab is selected. Touches
 * are neither intercepted nor consumed here, so they still reach the page's own views (lists,
 * buttons).
 */
public class NoSwipeViewPager extends ViewPager {

    public NoSwipeViewPager(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from a layout (activity_main).
     */
    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // 子ビューのタッチを横取りしない
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // スワイプによるページ移動をしない
        return false;
    }
}

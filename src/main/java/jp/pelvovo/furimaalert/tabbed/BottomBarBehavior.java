package jp.pelvovo.furimaalert.tabbed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BottomBarBehavior extends CoordinatorLayout.Behavior<Toolbar> {


    // 依存 View の初期 top 位置（-1 は未取得）。相対スクロール量の基準とする。
    private int defaultDependencyTop = -1;

    /**
     * CoordinatorLayout needs this two-argument constructor to create the behavior from a
     * layout_behavior attribute in XML.
     */
    public BottomBarBehavior(
            Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * 依存する View かどうかを判定する。
     * @param parent 親（CoordinatorLayout）
     * @param child 子（本クラスのクラス）
     * @param dependency 自身が依存する View（検知対象）
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, Toolbar child, View dependency) {
        // 検知対象が AppBarLayout の場合のみ依存する
        if (dependency instanceof AppBarLayout) {
            return true;
        }
        return false;
    }

    /**
     * 子View自身の変化処理。
     * @param parent 親（CoordinatorLayout）
     * @param child 子（本クラスのクラス）
     * @param dependency 自身が依存する View（検知対象）
     */
    @Override
    public boolean onDependentViewChanged(
            CoordinatorLayout parent, Toolbar child, View dependency) {
        // The first top seen is kept as the baseline, and every later shift is measured from it.
        if(defaultDependencyTop == -1) {
            defaultDependencyTop = dependency.getTop();
        }
        int top = dependency.getTop();
        // 親の依存部位に応じて、子のY座標を変更する（スクロールする）
        float translationY = (float) (defaultDependencyTop - top) / dependency.getHeight() * child.getHeight();// Y軸上の変化量 追従するためは、依存部位の変化割合と同値
        child.setTranslationY(translationY);
        return true;
    }
}

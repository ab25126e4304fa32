/*
 * Places a popup next to an anchor view. It measures the popup's content, then turns one vertical
 * and one horizontal constant into offsets for showAsDropDown. An unknown constant falls back to
 * centering on that axis, the same as the CENTER constants.
 */
package com.evrelio.android.sdk.popup;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 相对于锚点View显示的PopupWindow，位置由竖直、水平两个方向的常量组合而成
 */
public class RelativePopupWindow extends PopupWindow {

    /** 竖直方向：与锚点竖直居中 */
    public static final int VERTICAL_CENTER = 0;
    /** 竖直方向：在锚点上方 */
    public static final int VERTICAL_ABOVE = 1;
    /** 竖直方向：在锚点下方 */
    public static final int VERTICAL_BELOW = 2;
    /** 竖直方向：与锚点顶部对齐 */
    public static final int VERTICAL_ALIGN_TOP = 3;
    /** 竖直方向：与锚点底部对齐 */
    public static final int VERTICAL_ALIGN_BOTTOM = 4;

    /** 水平方向：与锚点水平居中 */
    public static final int HORIZONTAL_CENTER = 0;
    /** 水平方向：在锚点左侧 */
    public static final int HORIZONTAL_LEFT = 1;
    /** 水平方向：在锚点右侧 */
    public static final int HORIZONTAL_RIGHT = 2;
    /** 水平方向：与锚点左边对齐 */
    public static final int HORIZONTAL_ALIGN_LEFT = 3;
    /** 水平方向：与锚点右边对齐 */
    public static final int HORIZONTAL_ALIGN_RIGHT = 4;

    public RelativePopupWindow(Context context) {
        super(context);
    }

    /**
     * 在锚点的相对位置显示
     *
     * @param anchor   锚点
     * @param vertPos  竖直方向位置 VERTICAL_*
     * @param horizPos 水平方向位置 HORIZONTAL_*
     */
    public void showOnAnchor(View anchor, int vertPos, int horizPos) {
        // A content view must be set before this call; its measured size is what the offsets below
        // use.
        View contentView = getContentView();
        // getWidth and getHeight return the sizes set on the popup, so a fixed size is measured
        // exactly and a non-positive one lets the content choose its own size.
        contentView.measure(makeMeasureSpec(getWidth()), makeMeasureSpec(getHeight()));
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();

        // showAsDropDown 的偏移以锚点左下角为原点
        int y;
        switch (vertPos) {
            case VERTICAL_ABOVE:
                y = -anchorHeight - height;
                break;
            case VERTICAL_ALIGN_TOP:
                y = -anchorHeight;
                break;
            case VERTICAL_ALIGN_BOTTOM:
                y = -height;
                break;
            case VERTICAL_BELOW:
                y = 0;
                break;
            default:
                // Example: an anchor 40 high and a popup 30 high give y = -35, so the popup's
                // middle sits 20 above the anchor's bottom, level with the anchor's middle.
                // Integer division rounds odd sums toward zero.
                y = -(anchorHeight + height) / 2;
                break;
        }

        int x;
        switch (horizPos) {
            case HORIZONTAL_LEFT:
                x = -width;
                break;
            case HORIZONTAL_RIGHT:
                x = anchorWidth;
                break;
            case HORIZONTAL_ALIGN_LEFT:
                x = 0;
                break;
            case HORIZONTAL_ALIGN_RIGHT:
                x = anchorWidth - width;
                break;
            default:
                // Example: an anchor 100 wide and a popup 60 wide give x = 20, leaving 20 on each
                // side.
                x = (anchorWidth - width) / 2;
                break;
        }

        showAsDropDown(anchor, x, y);
    }

    /**
     * 设置了固定尺寸时按该尺寸测量，否则按内容测量
     */
    private static int makeMeasureSpec(int size) {
        // WRAP_CONTENT and MATCH_PARENT are negative, so a popup sized with them takes the
        // UNSPECIFIED branch with size 0.
        if (size > 0) {
            return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}

/*
 * Builds video grids of Monitor views inside the caller's root LinearLayout, with one method per
 * arrangement, and returns the created Monitors so the caller can bind them. Each multi-view
 * method first makes the root vertical and match_parent through matchParent. It then appends
 * horizontal row containers. Rows share the root height by weight 1 with zero height, or take
 * fixed pixel heights derived from a height argument. Children are only appended, never removed,
 * so a second call adds its rows after those of the first.
 */
package com.solberel.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.device.custom.Monitor;

import java.util.ArrayList;
import java.util.List;

public class VideoLayout {

    /**
     * Pixel width read by getLinearLayout to size the container it creates; screenHeight is stored
     * beside it.
     */
    private int screenWidth;
    private int screenHeight;
    private Context context;
    /**
     * Root that every layout method appends into; the grid methods also overwrite its orientation
     * and its width and height.
     */
    private LinearLayout layoutContent;

    public VideoLayout(int screenWidth, int screenHeight, Context context, LinearLayout
            layoutContent){
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.context = context;
        this.layoutContent = layoutContent;
    }

    /**
     * Adds a placeholder label meaning "no video channel" after any existing children; no Monitor
     * is created.
     */
    public void defaultLayout(){
        TextView textView = new TextView(context);
        textView.setText("无视频通道");
        layoutContent.addView(textView);
    }

    /**
     * Leaves the root's orientation and params untouched; the single Monitor fills the root via
     * MATCH_PARENT and is returned directly rather than in a list.
     */
    public Monitor getOneChannelLayout(){
        //单通道：一个铺满根布局的视频窗口
        Monitor mMonitor = new Monitor(context);
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mMonitor.setLayoutParams(mParams);
        layoutContent.addView(mMonitor);
        return mMonitor;
    }


    /**
     * Two stacked rows, one Monitor each; list position i holds the Monitor given channel i, so
     * index 0 is the top row.
     */
    public List<Monitor> getTwoChannelLalyout(){
        layoutContent.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams contentp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);//根view

        // Reuses the root's existing params object when it has one, so any parent-specific fields
        // survive and only width and height change.
        layoutContent.setLayoutParams(matchParent(contentp));

        List<Monitor> windows = new ArrayList<>();

        for (int i = 0; i < 2; i++){
            LinearLayout layout1 = new LinearLayout(context);
            layout1.setOrientation(LinearLayout.HORIZONTAL);
            // Zero height plus weight 1 makes LinearLayout split the root's height by weight: two
            // rows in a 1000 px root get 500 px each.
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    0 );
            p1.weight = 1;
            layout1.setLayoutParams(p1);


            Monitor mMonitor = new Monitor(context);
            mMonitor.setMchannel(i);
            // WRAP_CONTENT inside the row, so the Monitor's size comes from its own measuring
            // rather than from the row's share.
            ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);//显示的动态 矩阵的大小

            layout1.addView(mMonitor,p);
            windows.add(mMonitor);
            layoutContent.addView(layout1);//将这个添加到 根layout 里面
        }

        return windows;
    }

    /**
     * Same structure as the two-channel grid with three rows, each a third of the root height;
     * channels 0, 1 and 2 top to bottom.
     */
    public List<Monitor> getThreeChannelLayout(){
        layoutContent.setOrientation(LinearLayout.VERTICAL);//显示的方向
        ViewGroup.LayoutParams contentp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);//根view

        layoutContent.setLayoutParams(matchParent(contentp));
        List<Monitor> windows = new ArrayList<>();
        for (int i = 0; i < 3; i++){
            LinearLayout layout1 = new LinearLayout(context);
            layout1.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    0);//相对于 他的父类 占的 一个布局
            p1.weight = 1;
            layout1.setLayoutParams(p1);


            Monitor mMonitor = new Monitor(context);
            mMonitor.setMchannel(i);
            ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);//显示的动态 矩阵的大小

            layout1.addView(mMonitor,p);
            windows.add(mMonitor);
            layoutContent.addView(layout1);//将这个添加到 根layout 里面


        }

        return windows;
    }

    /**
     * Two equal-height rows: two Monitors side by side on top and one full-width Monitor below.
     * List order is top-left, top-right, bottom, and no channel index is set.
     */
    public List<Monitor> getTwoRowsLayouts(){
        layoutContent.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams contentp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);//根view

        layoutContent.setLayoutParams(matchParent(contentp));
        List<Monitor> windows = new ArrayList<>();


        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0 );
        p1.weight = 1;
        layout1.setLayoutParams(p1);

        Monitor mMonitor = new Monitor(context);
        // Zero width with weight 1 on both top Monitors gives each half of the row width, e.g. 540
        // px each in a 1080 px row.
        LinearLayout.LayoutParams p11 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);//显示的动态 矩阵的大小
        p11.weight = 1;
        layout1.addView(mMonitor, p11);
        windows.add(mMonitor);


        Monitor mMonitor2 = new Monitor(context);
        LinearLayout.LayoutParams p12 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);//显示的动态 矩阵的大小
        p12.weight = 1;
        layout1.addView(mMonitor2,p12);
        windows.add(mMonitor2);

        layoutContent.addView(layout1);

        //第二行的layout
        LinearLayout layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0 );
        p2.weight = 1;
        layout2.setLayoutParams(p2);


        Monitor mMonitor3 = new Monitor(context);
        ViewGroup.LayoutParams p21 = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);//显示的动态 矩阵的大小
        layout2.addView(mMonitor3,p21);
        windows.add(mMonitor3);

        layoutContent.addView(layout2);
        return windows;
    }

    /**
     * Rows get fixed pixel heights from height rather than weights: one full-width Monitor on a
     * row of height/4, then two side by side on a row of height/8. For height 800 that is 200 px
     * and 100 px, so the rows fill only 300 px of the root.
     */
    public List<Monitor> getTwoRowsThreeLayouts(int height){
        layoutContent.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams contentp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);//根view

        layoutContent.setLayoutParams(matchParent(contentp));

        // Integer division truncates: height 803 gives 200 here and 100 for the second row.
        int h = height / 4;
        List<Monitor> windows = new ArrayList<>();
        //第一行的1个
        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                h);
        layout1.setLayoutParams(p1);

        Monitor mMonitor = new Monitor(context);
        ViewGroup.LayoutParams p11 = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);//显示的动态 矩阵的大小
        layout1.addView(mMonitor, p11);
        windows.add(mMonitor);
        layoutContent.addView(layout1);


        //创建 第二行的两个
        LinearLayout layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                h / 2);
        layout2.setLayoutParams(p2);


        Monitor mMonitor2 = new Monitor(context);
        LinearLayout.LayoutParams p12 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT);
        p12.weight = 1;
        layout2.addView(mMonitor2,p12);
        windows.add(mMonitor2);


        Monitor mMonitor3 = new Monitor(context);
        LinearLayout.LayoutParams p21 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT);
        p21.weight =1;
        layout2.addView(mMonitor3,p21);
        windows.add(mMonitor3);

        layoutContent.addView(layout2);
        return windows;

    }

    /**
     * Two rows of two Monitors, each row (height/4)/2 px tall; for height 800 both rows are 100
     * px. Monitors are listed row by row, left to right.
     */
    public List<Monitor> getTwoRowsFourLayouts(int height){
        layoutContent.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams contentp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);//根view

        layoutContent.setLayoutParams(matchParent(contentp));

        // Divides twice with truncation: 803 / 4 = 200, then 200 / 2 = 100.
        int h = (height / 4) / 2;
        List<Monitor> windows = new ArrayList<>();

        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                h );
        layout1.setLayoutParams(p1);

        Monitor mMonitor = new Monitor(context);
        LinearLayout.LayoutParams p12 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);//显示的动态 矩阵的大小
        p12.weight = 1;
        layout1.addView(mMonitor,p12);
        windows.add(mMonitor);


        Monitor mMonitor2 = new Monitor(context);
        LinearLayout.LayoutParams p13 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);//显示的动态 矩阵的大小
        p13.weight = 1;
        layout1.addView(mMonitor2,p13);
        windows.add(mMonitor2);

        layoutContent.addView(layout1);

        //第二行的layout
        LinearLayout layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                h );
        layout2.setLayoutParams(p2);


        Monitor mMonitor3 = new Monitor(context);
        LinearLayout.LayoutParams p21 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);//显示的动态 矩阵的大小
        p21.weight = 1;
        layout2.addView(mMonitor3,p21);
        windows.add(mMonitor3);


        Monitor mMonitor4 = new Monitor(context);
        LinearLayout.LayoutParams p22 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);//显示的动态 矩阵的大小
        p22.weight = 1;
        layout2.addView(mMonitor4,p22);
        windows.add(mMonitor4);

        layoutContent.addView(layout2);

        return windows;

    }

    /**
     * Four equal rows, one Monitor each, each a quarter of the root height; list order is top to
     * bottom.
     */
    public List<Monitor> getFourChannelLayout(){
        layoutContent.setOrientation(LinearLayout.VERTICAL);//显示的方向
        ViewGroup.LayoutParams contentp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);//根view

        layoutContent.setLayoutParams(matchParent(contentp));
        List<Monitor> windows = new ArrayList<>();
        for (int i = 0; i < 4; i++){
            LinearLayout layout1 = new LinearLayout(context);
            layout1.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    0);//相对于 他的父类 占的 一个布局
            p1.weight = 1;
            layout1.setLayoutParams(p1);


            Monitor mMonitor = new Monitor(context);
            ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);//显示的动态 矩阵的大小

            layout1.addView(mMonitor,p);
            windows.add(mMonitor);
            layoutContent.addView(layout1);//将这个添加到 根layout 里面...
        }

        return windows;
    }

    /**
     * Returns a new vertical container that is screenWidth wide and 3/8 of that tall, e.g. 1080 ×
     * 405. It is not attached here, so the caller must add it to a parent.
     */
    public LinearLayout getLinearLayout(){
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(screenWidth,
                        screenWidth * 3 / 8);//高为宽的 3/8
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Returns size itself when the root has no params yet. Otherwise it copies width and height
     * into the root's current params and returns that same object, so setLayoutParams keeps the
     * parent-specific subclass.
     */
    private ViewGroup.LayoutParams matchParent(ViewGroup.LayoutParams size){
        ViewGroup.LayoutParams current = layoutContent.getLayoutParams();
        if (current == null) {
            return size;
        }
        current.width = size.width;
        current.height = size.height;
        return current;
    }
}

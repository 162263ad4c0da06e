// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout): ClassicsHeader, a text line
// shown at the top while refreshing, optionally with the time the last refresh ended.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClassicsHeader extends TextView implements RefreshHeader {
    private boolean enableLastTime = true;
    private Date lastTime;
    private boolean shown;

    public ClassicsHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(0, pad, 0, pad);
        setText("正在刷新...");
    }

    public ClassicsHeader setEnableLastTime(boolean enable) {
        enableLastTime = enable;
        return this;
    }

    @Override
    public void setVisibility(int visibility) {
        // The layout shows the header when a refresh starts and hides it when the refresh ends.
        if (visibility == VISIBLE) {
            shown = true;
            String text = "正在刷新...";
            if (enableLastTime && lastTime != null) {
                text += "\n上次更新 " + new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(lastTime);
            }
            setText(text);
        } else if (shown) {
            shown = false;
            lastTime = new Date();
        }
        super.setVisibility(visibility);
    }

    @Override
    public android.view.View getView() {
        return this;
    }
}

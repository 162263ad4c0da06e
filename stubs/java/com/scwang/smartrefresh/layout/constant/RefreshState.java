// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout): the layout's state, idle,
// refreshing (pulled down) or loading more (pulled up).
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    None,
    Refreshing,
    Loading
}

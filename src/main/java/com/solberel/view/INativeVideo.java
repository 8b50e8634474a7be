/*
 * Extends a Flutter platform view with one entry point for event maps and one query for video
 * state.
 */
package com.solberel.view;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public interface INativeVideo  extends PlatformView{

    /**
     * 事件处理
     * @param param
     */
    void eventProcess(Map<String,Object> param);

    /**
     * 获取实时视频的状态
     */
    Map<String,Object> getVideoState();

}

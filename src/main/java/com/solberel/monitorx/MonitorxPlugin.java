/*
 * Bridges Flutter and the native monitoring SDK. On attach it gives the MonitorxWrapper singleton
 * an event channel and a main-thread handler, opens the "monitorx" method channel, initializes the
 * device SDK, and registers three platform view factories, broadcast filters, a cache and push
 * subscription. Each Dart call first runs a device-type check on its "did" argument and is then
 * delegated to the wrapper with the stored binding. On detach the wrapper, broadcasts and SDK are
 * torn down and pending handler messages are dropped.
 */
package com.solberel.monitorx;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solberel.common.Constants.Constants;
import com.solberel.common.cache.MxCache;
import com.solberel.common.push.PushSubscribeTools;
import com.solberel.device.xrs.RegisterBoradcastFilter;
import com.solberel.utils.InitDeviceOperation;
import com.solberel.view.NativeVideoFactory;
import com.solberel.view.NativeViewFactory;
import com.solberel.view.PlayBackNativeVideoFactory;
import com.solberel.wrapper.MonitorxWrapper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

/** MonitorxPlugin */
public class MonitorxPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
  private boolean viewFlag;
  private boolean isInit;
  /**
   * The plugin hands this handler to the wrapper singleton, and the handler holds the plugin only
   * weakly, so the handler does not keep the plugin reachable.
   */
  private final SafeHandler handler = new SafeHandler(this);

  @Override
  public void onAttachedToEngine( final FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>开始注册_>项目通用消息通道......");
    MonitorxWrapper.getInstance().setEventChannel(new EventChannel(flutterPluginBinding.getBinaryMessenger(),Constants.CHANNEL.EVENT_GENERAL_CHANNEL));
    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>完成注册->项目通用消息通道......");

    MonitorxWrapper.getInstance().setHttpHander(handler);

    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>开始注册->方法>插件.......");
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "monitorx");
    channel.setMethodCallHandler(this);
    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>完成注册->方法>插件.......");

    //加载设备驱动
    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>初始化--SDK--加载设备驱动.......");
    // The binding is stored here because onMethodCall passes it to the wrapper on every call.
    this.flutterPluginBinding = flutterPluginBinding;
    // On Android the application context is an Application, which extends ContextWrapper, so this
    // cast holds. The result, always true from MonitorInit, is published on the wrapper's isInit
    // field.
    MonitorxWrapper.getInstance().isInit = MonitorInit.init((ContextWrapper) flutterPluginBinding.getApplicationContext());
    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>初始化--SDK--加载设备驱动.......");
    MonitorxWrapper.getInstance().setApplicationContext(flutterPluginBinding.getApplicationContext());
    RegisterBoradcastFilter.getInstance().setApplicationContext(flutterPluginBinding.getApplicationContext());


    //加载通用视图
    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>开始加载->平台视图");
    // Each factory gets its own view type id, and Dart picks a generic view, live video or
    // playback by that id.
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
            Constants.CHANNEL.PLATFOR_VIEW_TYPE,new NativeViewFactory());
    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>完成加载->平台视图"+viewFlag);

    //加载视频流
    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>开始加载平台视图->视频流");
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
            Constants.CHANNEL.PLATFOR_VIDEO_TYPE,new NativeVideoFactory());
    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>完成加载平台视图->视频流");

    //加载回放
    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>开始加载平台视图->回放");
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
            Constants.CHANNEL.PLATFOR_PLAYBACK_VIDEO_TYPE,new PlayBackNativeVideoFactory());
    Log.i(Constants.TAG.TAG_INIT, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>完成加载平台视图->回放");

    //注册广播
    Log.i(Constants.TAG.TAG_INIT, "******************************开始->注册广播事件");
    // Registration follows setApplicationContext on the same singleton, so the filter already has
    // its context.
    RegisterBoradcastFilter.getInstance().regBaseFilter();
    Log.i(Constants.TAG.TAG_INIT, "******************************完成->注册广播事件");
    //初始化缓存
    Log.i(Constants.TAG.TAG_INIT, "******************************初始化缓存-> 开始");
    MonitorxWrapper.getInstance().setMxCache(new MxCache(flutterPluginBinding.getApplicationContext()));
    Log.i(Constants.TAG.TAG_INIT, "******************************初始化缓存->结束");
    //初始化消息推送
    Log.i(Constants.TAG.TAG_INIT, "******************************初始化消息推送-> 开始");

    PushSubscribeTools.getInstance(flutterPluginBinding.getApplicationContext()).init();
    Log.i(Constants.TAG.TAG_INIT, "******************************初始化消息推送-> 开始");
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // A missing "did" yields null, which is passed on unchanged. The return value of isDeviceType
    // is discarded, so the call matters only for its effects before the wrapper handles the
    // request.
    String did = call.argument("did");
    InitDeviceOperation.isDeviceType(did);
    MonitorxWrapper.getInstance().onFlutterMethodCall(call,result,flutterPluginBinding);

  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    Log.i(Constants.TAG.TAG_INIT, "*****************开始销毁************************");
    // Wrapper state is released first, then broadcast receivers, then the SDK devices, and the
    // channel handler is cleared afterwards.
    MonitorxWrapper.getInstance().destroy();
    RegisterBoradcastFilter.getInstance().onDestroyAll();
    MonitorInit.deinit();
    channel.setMethodCallHandler(null);
    // A null token removes every pending callback and message on the handler set through
    // setHttpHander, so none reach the wrapper after teardown.
    MonitorxWrapper.getInstance().httpHander.removeCallbacksAndMessages(null);

  }

  private static class SafeHandler extends Handler {
    private final WeakReference<MonitorxPlugin> pluginRef;

    SafeHandler(MonitorxPlugin plugin) {
      // Bound to the main looper, so handleMessage runs on the UI thread whichever thread posts.
      super(Looper.getMainLooper());
      pluginRef = new WeakReference<>(plugin);
    }

    @Override
    public void handleMessage(Message msg) {
      Log.i(Constants.TAG.TAG_INIT, "*****************解决内容泄漏问题************************ 当前值："+msg.what);
      MonitorxPlugin pluginInstance = pluginRef.get();
      // Once the plugin has been garbage collected, messages are dropped instead of being
      // forwarded to the wrapper.
      if (pluginInstance == null) return;

      MonitorxWrapper.getInstance().handleMessage(msg);
    }
  }
}

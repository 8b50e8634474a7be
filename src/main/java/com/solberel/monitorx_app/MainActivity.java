/*
 * Registers three native platform view factories with the Flutter engine, each under its own view
 * type string that the Dart side uses to create the matching native view. Each registration has
 * its own try block, so if one throws, the error is logged and the remaining factories are still
 * registered.
 */
package com.solberel.monitorx_app;

import com.solberel.view.NativeVideoFactory;
import com.solberel.view.NativeViewFactory;
import com.solberel.view.PlayBackNativeVideoFactory;

import io.flutter.Log;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Runs the default engine setup before the custom view types are added.
        super.configureFlutterEngine(flutterEngine);
        try{
            Log.d("registerView"," ===mx=== 开始注册  com.yywso.app/mx-view");
            // The returned flag is logged as the registration result; it is false when this view
            // type string is already registered in the registry.
            final boolean result =   flutterEngine.getPlatformViewsController().getRegistry()
                    .registerViewFactory("com.yywso.app/mx-view",new NativeViewFactory());
            Log.d("registerView"," ====== 开始注册  com.yywso.app/mx-view 注册结果："+result);
        }catch (Exception e){
            Log.e("MainActivity", "Error registering plugin mx-view com.solberel.view.NativeViewFactory",e );
        }

        // A separate try block keeps a failure in the earlier registration from skipping this one.
        try{
            Log.d("registerView"," ===vo=== 开始注册  mx-video");
            final boolean result =   flutterEngine.getPlatformViewsController().getRegistry()
                    .registerViewFactory("mx-video",new NativeVideoFactory());
            Log.d("registerView"," ====== 开始注册  mx-view 注册结果："+result);
        }catch (Exception e){
            Log.e("MainActivity", "Error registering plugin mx-view com.solberel.view.NativeViewFactory",e );
        }
        try{
            Log.d("registerView"," ===vo=== 开始注册 com.yywso.app/playback-mx-video");
            final boolean result =   flutterEngine.getPlatformViewsController().getRegistry()
                    .registerViewFactory("com.yywso.app/playback-mx-video",new PlayBackNativeVideoFactory());
            Log.d("registerView"," ====== 开始注册  mx-view 注册结果："+result);
        }catch (Exception e){
            Log.e("MainActivity", "Error registering plugin mx-view com.solberel.view.NativeViewFactory",e );
        }
    }
}

// Stand-in for Flutter's io.flutter.embedding.android.FlutterSurfaceView (field type only, in NativeVideo).
package io.flutter.embedding.android;

/**
 * Not a View, unlike Flutter's.
 */
public class FlutterSurfaceView {
}

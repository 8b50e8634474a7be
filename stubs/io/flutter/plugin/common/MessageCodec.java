// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec (type only: the in-process messenger
// passes Java objects and encodes nothing).
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}

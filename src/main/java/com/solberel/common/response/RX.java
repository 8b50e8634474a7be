/*
 * Builds API responses holding a status code, an optional message and an optional payload, only
 * through static factories since all constructors are private. isSuccess compares only the code
 * with ResponseCode.SUCCESS, so factories taking an arbitrary code can produce either outcome.
 */
package com.solberel.common.response;

import java.io.Serializable;
import java.util.Objects;

/**
 * 接口返回的格式
 */
public class RX<T> implements Serializable {
    private int code;
    private String message;
    private T data;

    /**
     * Integer arguments are unboxed into the int field, so a null code throws NullPointerException
     * in every constructor.
     */
    private RX(Integer code) {
        this.code = code;
    }

    private RX(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    private RX(Integer code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * The int code is boxed before Objects.equals, so matching is by value.
     */
    public boolean isSuccess() {
        return Objects.equals(this.code, ResponseCode.SUCCESS.getCode());
    }

    public static <T> RX<T> success() {
        return new RX<>(ResponseCode.SUCCESS.getCode());
    }

    public static <T> RX<T> success(String message) {
        return new RX<>(ResponseCode.SUCCESS.getCode(), message);
    }

    public static <T> RX<T> success(Integer code, String message) {
        return new RX<>(code, message);
    }

    public static <T> RX<T> data(Integer code, T data) {
        return new RX<T>(code, "返回数据完成", data);
    }

    /**
     * Uses the enum constant's name as message, whereas fail(ResponseCode) uses its description.
     */
    public static <T> RX<T> data(T data) {
        return new RX<T>(ResponseCode.SUCCESS.getCode(), ResponseCode.SUCCESS.name(), data);
    }

    /**
     * Parameters arrive as code, data, message and are reordered for the constructor.
     */
    public static <T> RX<T> customResponse(Integer code, T data, String message) {
        return new RX<>(code, message, data);

    }

    public static <T> RX<T> fail() {
        return new RX<>(ResponseCode.ERROR.getCode(), ResponseCode.ERROR.getDesc());
    }

    public static <T> RX<T> fail(String message) {
        return new RX<>(ResponseCode.ERROR.getCode(), message);
    }

    public static <T> RX<T> fail(int code, String message) {
        return new RX<>(code, message);
    }

    public static <T> RX<T> fail(ResponseCode code) {
        return new RX<>(code.getCode(), code.getDesc());
    }
}

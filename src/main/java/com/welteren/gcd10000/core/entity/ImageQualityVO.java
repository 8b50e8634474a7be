/*
 * Nested to mirror the response shape, so getVideo().getQuality() reads the quality string;
 * neither class has setters or constructors.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * 通道的画质配置，由设备应答的 "video":{"quality"} 按字段名填入。
 */
public class ImageQualityVO implements Serializable {
    private Video video;

    public Video getVideo() {
        return video;
    }

    public static class Video implements Serializable {
        private String quality;

        public String getQuality() {
            return quality;
        }
    }
}

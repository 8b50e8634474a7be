package com.solberel.utils;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Builds names from one random adjective and one random noun, and does not repeat a name in a
 * process until every combination has been used.
 */
public class DeviceNameGenerator {
    private static final int MAX_NAME_LENGTH = 10;
    private static final String[] ADJECTIVES = {
            "灵动小巧的", "呆萌可爱的", "机智萌萌的", "温柔小巧的", "憨态可掬的",
            "聪颖萌萌的", "甜美小巧的", "迷糊萌萌的", "俏皮小巧的", "稚气呆萌的"
    };
    private static final String[] NOUNS = {
            "守护星", "小侦探", "智多星", "安心宝", "小卫士",
            "聪明眼", "乖乖仔", "机灵鬼", "小哨兵", "萌管家"
    };
    private static Set<String> generatedNames = new HashSet<>();
    private static final Random random = new Random();

    public static String generateDeviceName() {
        String name;
        if (generatedNames.size() >= ADJECTIVES.length * NOUNS.length) {
            generatedNames.clear();
        }
        do {
            String adjective = ADJECTIVES[random.nextInt(ADJECTIVES.length)];
            String noun = NOUNS[random.nextInt(NOUNS.length)];
            name = adjective + noun;
        } while (name.length() > MAX_NAME_LENGTH || generatedNames.contains(name));

        generatedNames.add(name);
        return name;
    }
}

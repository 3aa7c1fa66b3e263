package com.garbetra.aliol;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** What reached the Flutter channel stand-in, and other logged lines, for the tests. */
final class Logs {
    static List<String> of(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static List<String> flutter() {
        return of("FlutterChannel");
    }
}

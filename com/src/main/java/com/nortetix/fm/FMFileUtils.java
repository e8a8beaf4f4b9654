package com.nortetix.fm;

import com.nortetix.infrastructure.Platform;

public class FMFileUtils {
    /** The host application's form of a file path: filewin:/C:/..., filemac:/... or filelinux:/... */
    public static String convertToFileMaker(String path) {
        switch (Platform.current) {
            case windows:
                return "filewin:/" + path.replace('\\', '/');
            case mac:
                return "filemac:" + path;
            default:
                return "filelinux:" + path;
        }
    }
}

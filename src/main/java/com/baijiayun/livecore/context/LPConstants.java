/*
 * Groups the SDK's enums for user, quiz, message, room, link and view kinds, media sources and
 * states. Some constants carry an int code. VideoDefinition and LPResolutionType map a code back
 * to a constant, LPResolutionType also picks the definition that fits a height, and VolumeLevel
 * buckets a 0 to 100 volume.
 */
package com.baijiayun.livecore.context;

public class LPConstants {

    /**
     * Each role carries a fixed int code from 0 to 3, read through getType, and the declaration
     * order matches the codes.
     */
    public enum LPUserType {
        Student(0), Teacher(1), Assistant(2), Visitor(3);

        private final int type;

        LPUserType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public enum LPExamQuizType {
        Quiz(0), Exam(1);

        private final int type;

        LPExamQuizType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public enum MessageType {
        Text, Image
    }

    public enum LPDeployType {
        Product, Test
    }

    public enum LPFileType {
        Doc, H5
    }

    public enum ZXYBConnectType {
        TYPE_BLE, TYPE_USB, TYPE_SERIALPORT
    }

    public enum ZXYBConnectStatus {
        CONNECT_STATUS_UNKOWN, CONNECT_STATUS_CONNECTING, CONNECT_STATUS_SUCCESS, CONNECT_STATUS_SLEEP, CONNECT_STATUS_FAIL
    }

    public enum MediaSourceType {
        MainCamera, ExtCamera, Media
    }

    /**
     * Codes 0 to 3 match those of LPResolutionType's LOW, HIGH, _720 and _1080. No getter exposes
     * the code; only from maps a code back to a constant.
     */
    public enum VideoDefinition {
        Low(0), High(1), _720(2), _1080(3);

        private final int type;

        VideoDefinition(int type) {
            this.type = type;
        }

        /** Null for a value that names no definition. */
        public static VideoDefinition from(int type) {
            // A linear scan over the four constants. For example, from(2) returns _720, and
            // from(4) returns null because code 4 exists only in LPResolutionType.
            for (VideoDefinition definition : values()) {
                if (definition.type == type) {
                    return definition;
                }
            }
            return null;
        }
    }

    /** A capture definition: its type value, and its width and height. */
    public enum LPResolutionType {
        /**
         * _360 has code 4 and is declared last, so the order of the codes does not follow height
         * order: the heights run 240, 480, 720, 1080, then 360.
         */
        LOW(0, 320, 240), HIGH(1, 640, 480), _720(2, 1280, 720), _1080(3, 1920, 1080), _360(4, 640, 360);

        private final int type;
        private final int width;
        private final int height;

        LPResolutionType(int type, int width, int height) {
            this.type = type;
            this.width = width;
            this.height = height;
        }

        public int getResolutionWidth() {
            return width;
        }

        public int getResolutionHeight() {
            return height;
        }

        /** The type value of the highest definition not above the height; LOW's below them all. */
        public static int getTypeValue(int height) {
            // Starts from LOW and keeps any constant whose height fits and is taller than the best
            // so far, so declaration order does not matter. For 400, HIGH (480) and _720 are too
            // tall and _360 (360) beats LOW (240), giving 4. For 700 the result is HIGH's 1, and
            // any height under 240 still gives LOW's 0.
            LPResolutionType found = LOW;
            for (LPResolutionType definition : values()) {
                if (definition.height <= height && definition.height > found.height) {
                    found = definition;
                }
            }
            return found.type;
        }

        /** Null for a value that names no definition. */
        public static LPResolutionType from(int type) {
            for (LPResolutionType definition : values()) {
                if (definition.type == type) {
                    return definition;
                }
            }
            return null;
        }
    }

    public enum VolumeLevel {
        Silent, Low, Middle, High;

        /** The level of a volume from 0 to 100. */
        public static VolumeLevel from(int volume) {
            // The thresholds are: 0 and below is Silent, 1 to 33 is Low, 34 to 66 is Middle, and
            // 67 and up is High, so values above 100 are High too.
            return volume <= 0 ? Silent : volume < 34 ? Low : volume < 67 ? Middle : High;
        }
    }

    public enum LPScreenShareState {
        INIT, START, PAUSE, RESUME, STOP, ERROR
    }

    public enum LPRoomType {
        DoubleTeachers, NewSmallGroup
    }

    public enum LPLinkType {
        UDP
    }

    public enum LPCDNResolution {
        ORIGINAL, LOW
    }

    public enum LPVideoViewType {
        SURFACE_VIEW, TEXTURE_VIEW
    }

    public enum LPAspectRatio {
        Fit, Fill
    }
}

package com.baijiayun.livecore.context;

public class LPConstants {

    public enum LPUserType {
        Student(0), Teacher(1), Assistant(2);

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

    public enum VideoDefinition {
        Low(0), High(1), _720(2), _1080(3);

        private final int type;

        VideoDefinition(int type) {
            this.type = type;
        }

        /** Null for a value that names no definition. */
        public static VideoDefinition from(int type) {
            for (VideoDefinition definition : values()) {
                if (definition.type == type) {
                    return definition;
                }
            }
            return null;
        }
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

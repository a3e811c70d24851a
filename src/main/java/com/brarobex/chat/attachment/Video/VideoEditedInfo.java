package com.brarobex.chat.attachment.Video;

/**
 * What the video editor chose for one outgoing video: the source file, the part kept (startTime
 * to endTime, in milliseconds; endTime 0 means to the end) and the file the cut is written to.
 */
public class VideoEditedInfo {
    public String originalPath;
    public String attachPath;
    public long startTime;
    public long endTime;
    public long estimatedDuration;
    public long estimatedSize;
    public int resultWidth;
    public int resultHeight;
    public int rotationValue;
    public int originalWidth;
    public int originalHeight;
    public int bitrate;
}

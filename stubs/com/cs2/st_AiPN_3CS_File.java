// Stand-in for CS2's AiPN 3CS event file structure (com.cs2).
package com.cs2;

public class st_AiPN_3CS_File {
    long eventID, fileSize;
    String fileExt = "";
    int fileIndex;

    public long getEventID() {
        return eventID;
    }

    public String getFileExt() {
        return fileExt;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public long getFileSize() {
        return fileSize;
    }
}

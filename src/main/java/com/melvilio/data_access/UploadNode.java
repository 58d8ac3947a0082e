package com.melvilio.data_access;

import java.util.Date;

/**
 * One call record in the upload queue. audioTime, audioAliUrl and audioUrl are 0 until the call
 * record is saved by JS, the recording is uploaded, and its URL is saved by JS.
 */
public class UploadNode {
    public long id;
    public String sid = "";
    public int durationTime;
    public Date startTime;
    public int isBack;
    public int audioTime;
    public int audioAliUrl;
    public int audioUrl;
    public String recordUrl = "";
    public String fileName = "";
    public int uploadFailCount;

    public String getSid() {
        return sid;
    }

    public String getFileName() {
        return fileName;
    }
}

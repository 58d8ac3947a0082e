/*
 * Process-wide state shared as public static fields, plus storage for today's missed calls. Missed
 * calls live in missedCallMap under a key for the current day. addOneMissedCall and
 * deleteOneMissedCall edit today's list and then call saveMissedCall, which rewrites call_log.txt
 * in the log folder as Gson JSON of the whole map; loadMissedCall reads that file back and keeps
 * only today's entry. getConfig and saveConfig store strings in SharedPreferences, and
 * calledScheme and schemeData carry a URL-scheme launch from ShadowActivity to MainActivity.
 */
package com.melvilio.app_global;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.melvilio.common.MyUtil;
import com.melvilio.data_access.DataHelper;
import com.melvilio.data_access.MissedCallNode;
import com.melvilio.net.CommandMessage;
import com.melvilio.net.ShopWebSocketClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopAppData {
    //酷派A8-930，特定渠道标记
    public static boolean isCoolpad_A8_930 = false;

    public static boolean isDebug = false;

    //用于记录sid
    public static String sid = "";

    //登录后的号码
    public static String mobile = "";

    //webSocket连接实例
    public static ShopWebSocketClient client = null;

    //Server地址
    public static URI serverAddress = null;

    //服务是否在运行
    public static boolean isRunning = false;

    //工号
    public static String employeeNum = "";

    //数据库
    public static DataHelper dataHelper = null;

    //通话状态
    public static int callState = 0;

    //录音文件路径
    public static String destAudioFile = "";

    //日志文件名称
    public static String uploadLogName = "";

    //是否上传日志
    public static int nNotifyNRUpload = 1;

    // websocket连接成功，则检测是否拨号标志置为true
    public static boolean isWebSocketDial = false;

    //是否空闲
    public static boolean isCallIdle = false;

    //最后收到的命令
    public static CommandMessage lastCommandMessage = null;

    //通话录音存储路径
    public static String preAudioPath = "";

    //引用锁
    public static String objSync = new String();


    public enum HbState {
        hb_state_common,
        hb_state_offhook,
        hb_state_idle
    }

    public static HbState hb_state = HbState.hb_state_common;

    public static boolean isEffeciveCome = false;

    /**
     * When today's list is missing, both the add and delete paths clear every other key first, so
     * after a change of day the map holds only the new day's entry.
     */
    public static Map<String, List<MissedCallNode>> missedCallMap = new HashMap<String, List<MissedCallNode>>();

    public static String getMissedCallKey() {
        // The yyyyMMdd pattern gives one key per calendar day.
        return MyUtil.getDateTimeStr("yyyyMMdd");
    }

    //持久化漏接来电列表
    public static void saveMissedCall() {
        Gson gson = new Gson();
        // The whole map is written, including any older keys still held in memory.
        String json = gson.toJson(missedCallMap);

        String dir = ShopAppConfig.logPath;
        File f = new File(dir);
        if (!f.exists())
            f.mkdirs();

        // logPath already ends with a separator, so this yields ".../log//call_log.txt";
        // java.io.File collapses the doubled separator, so save and load refer to the same file.
        String fdir = dir + "/call_log.txt";

        // Without append mode the stream truncates the file, so every save replaces the earlier
        // content; errors are only printed and the map in memory stays as it is.
        try (FileOutputStream outputStream = new FileOutputStream(fdir)) {
            // Encoded with the platform default charset, the same one that new String(buffer) in
            // loadMissedCall uses to decode.
            outputStream.write(json.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    //读取漏接来电列表
    public static boolean loadMissedCall() {
        // Returns true whenever the file exists, even if today's key is absent. A missing file
        // resets the map to an empty list for today and returns false. A read error or a file that
        // is not valid JSON returns false and leaves the map as it was.
        FileInputStream fis = null;

        String key = getMissedCallKey();

        try {
            String dir = ShopAppConfig.logPath;
            File f = new File(dir);
            if (!f.exists())
                f.mkdirs();

            String fdir = dir + "/call_log.txt";

            File file = new File(fdir);
            if (file.exists()) {
                fis = new FileInputStream(file);
                // The buffer is sized from available(), which for a local file normally gives the
                // remaining length, and the file is read in a single call.
                int length = fis.available();

                byte[] buffer = new byte[length];
                fis.read(buffer);

                String res = new String(buffer);
                Gson gson = new Gson();

                // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
                // MissedCallNode lists instead of untyped maps; an empty file parses to null,
                // which the next check handles.
                Map<String, List<MissedCallNode>> mp = gson.fromJson(res, new TypeToken<Map<String, List<MissedCallNode>>>() {
                }.getType());

                if (mp != null && mp.containsKey(key))//仅读取当天的漏接来电记录，历史记录被丢弃
                {
                    // Only today's key is set, so keys already in memory for other days are
                    // neither removed nor replaced.
                    missedCallMap.put(key, mp.get(key));
                }

                return true;
            } else {
                // Replaces the whole map, dropping anything added in memory before the load.
                missedCallMap = new HashMap<String, List<MissedCallNode>>();
                missedCallMap.put(key, new ArrayList<MissedCallNode>());
            }
        } catch (IOException | JsonSyntaxException ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every exit, including the early return true, so the stream is always closed
            // once opened.
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    //删除客单对应的漏接来电
    public static void deleteOneMissedCall(String sid) {
        String key = getMissedCallKey();
        List<MissedCallNode> missedCallList = missedCallMap.get(key);
        if (missedCallList == null) {
            missedCallList = new ArrayList<MissedCallNode>();
            missedCallMap.clear();
            missedCallMap.put(key, missedCallList);
        } else {
            // Stepping i back after a removal revisits the element that shifted into that slot.
            // For example, deleting B from [A, B, B, C] removes both B nodes and leaves [A, C].
            for (int i = 0; i < missedCallList.size(); i++) {
                MissedCallNode node = missedCallList.get(i);
                if (node.getSid().equals(sid)) {
                    missedCallList.remove(i);
                    i--;
                }
            }
        }

        // The file is rewritten even when nothing matched.
        saveMissedCall();
    }

    //增加一个漏接电话
    public static void addOneMissedCall(String number, String sid) {
        String key = getMissedCallKey();

        // An empty sid adds nothing and skips the save; a repeated sid adds another node, and the
        // delete method removes all of them.
        if (!sid.equals("")) {
            MissedCallNode data = new MissedCallNode();
            data.setSid(sid);
            data.setNumber(number);

            List<MissedCallNode> missedCallList = missedCallMap.get(key);
            if (missedCallList == null) {
                List<MissedCallNode> newMissedCallList = new ArrayList<MissedCallNode>();
                newMissedCallList.add(data);
                missedCallMap.clear();
                missedCallMap.put(key, newMissedCallList);

            } else {
                missedCallList.add(data);
            }

            saveMissedCall();
        }
    }

    public static String getConfig(Context context, String key) {
        // getConfig and saveConfig use the same preferences file, so getConfig reads back what
        // saveConfig wrote.
        SharedPreferences share = context.getSharedPreferences("", Context.MODE_PRIVATE);
        return share.getString(key, "");
    }

    public static boolean saveConfig(Context context, String key, String value) {

        SharedPreferences share = context.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = share.edit();
        ed.putString(key, value);
        // commit writes to disk before returning and reports whether the write succeeded.
        return ed.commit();
    }

    public static String calledScheme = "";//标识通过哪个URL Scheme呼起了应用

    /**
     * Set by ShadowActivity to the full data URI; MainActivity.onResume passes it to React and
     * then resets it.
     */
    public static String schemeData = "";

}

/*
 * Shows live video from one P2P camera device as an Android view and handles that view's control
 * events. A single requested channel gets one tile, and "all channels" gets a grid sized to the
 * channel count. The constructor reads its open parameters, registers a broadcast receiver and
 * builds the layout. It then pairs each Monitor tile with a channel in playList, opens the streams
 * on the device manager's thread pool and applies the initial talk and audio state. eventProcess
 * then handles stream toggles, quality, talk, audio, snapshots and recording, and dispose tears
 * everything down. Results go out through MonitorxWrapper.sendMessage, some of them via
 * reciveHander.
 */
package com.solberel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.model.MonitorInfo;
import com.welteren.gcd10000.core.model.P2PDevice;
import com.solberel.common.Constants.Constants;
import com.solberel.common.response.RX;
import com.solberel.common.response.ResponseCode;
import com.solberel.device.xrs.RegisterBoradcastFilter;
import com.solberel.utils.StorageUtils;
import com.solberel.wrapper.MonitorxWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the INativeVideo contract: getView, dispose, eventProcess and getVideoState are its
 * whole public surface besides the recording toggles.
 */
public class MoreNativeVideo implements INativeVideo {

    private Context currentContext;
    private List<MonitorInfo> playList = new ArrayList<>();
    private int curChanel = 0;
    private Map<String, Object> openParams;
    /**
     * -1 means every channel of the device is shown; any other value is the one channel index to
     * show. It is parsed from openParams only partway through the constructor, so the first two
     * constructor log lines always print -1.
     */
    int openChannel = -1;
    private int channelTotal = 0;
    /**
     * canRecord tracks whether a stream open has been dispatched. It is set true after opening and
     * false after closing, and eventProcess uses it as the open/close toggle. isRecording is the
     * toggle state for liveRecord and liveDualRecord.
     */
    private boolean isRecording = false,
            isPlayAudio = false,
            isSpeak = false,
            fullDuplex = false,
            canRecord = false;

    private LinearLayout monitorContent;
    /**
     * One Monitor per tile from VideoLayout. It stays null when the constructor stops early on an
     * out-of-range channel.
     */
    private List<Monitor> monitors;
    /**
     * Always portrait values: width is the shorter side of the display.
     */
    private int screenWidth = 0, screenHeight = 0;
    private Monitor mMonitor;
    private P2PDevice dev;
    private String curDid;

    /**
     * Sent as a string to openVideoStream. Replaced by a non-blank "qualityLevel" open parameter
     * and by the isOpen_video_stream event.
     */
    private int qualityLevel = 5;

    private int viewId;

    /**
     * The steps are ordered: context and receiver first, then screen size, because VideoLayout
     * needs the dimensions. Next the container exists before openChannel is checked, so an error
     * view can be shown in it. Only after that are monitors, playList, streams and audio set up.
     * On the error path playList stays an empty list, so dispose and the snapshot methods just
     * loop over nothing.
     */
    MoreNativeVideo(final Context currentContext, int viewId, Map<String, Object> openParams) {
        this.openParams = openParams;
        this.viewId = viewId;
        Log.i(Constants.TAG.TAG_INIT, "【初始化开流】  ->  通道DID " + openChannel + "  画质->：" + openParams.get("qualityLevel"));

        // A "dev" entry is required; if it is absent, the dev.channel read in the log below throws
        // NullPointerException.
        this.dev = (P2PDevice) openParams.get("dev");
        // A missing or blank value keeps the default 5; a non-numeric value throws
        // NumberFormatException.
        if (openParams.get("qualityLevel") != null && !openParams.get("qualityLevel").toString().trim().equals(""))
            qualityLevel = Integer.parseInt(openParams.get("qualityLevel").toString());

        Log.i(Constants.TAG.TAG_INIT, "【初始化开流】  ->  通道DID " + openChannel + "  画质：" + qualityLevel + "总通道数：" + dev.channel);

        this.curDid = dev.did;
        this.currentContext = currentContext;
        regFileter();
        getScreenWidth();
        monitorContent = new LinearLayout(currentContext);
        // Example on a 4-channel device: "2" shows only channel 2, a missing value shows all four,
        // and "4" fails the check below.
        openChannel = openParams.get("openChannel") == null ? -1 : Integer.parseInt(openParams.get("openChannel").toString());

        // Channels are zero-based, so any index equal to or above dev.channel shows only an error
        // text and opens no stream.
        if (openChannel >= dev.channel) {
            TextView textView = errorView(dev);
            monitorContent.addView(textView);
            return;
        }

        channelTotal = dev.channel;
        monitors = createMoreMonitors(monitorContent);
        playList = initPlayLists();
        startPlay();
        initAudioAndSpeak();
    }

    @Override
    public View getView() {
        return monitorContent;
    }

    /**
     * Builds the text shown in place of video when the requested channel is out of range; it names
     * the device, the requested channel and the real channel count.
     */
    private TextView errorView(final P2PDevice dev) {
        TextView tv = new TextView(currentContext);
        tv.setTextSize(14);
        tv.setBackgroundColor(Color.red(100));
        String errMsg = "设备：" + dev.alias + "(" + dev.did + ") ,打开异常！ 开启通过为：" + openChannel + " 大于当前设备的总通道数,当前设备通道数为：" + dev.channel + " 请刷新！";
        tv.setText(errMsg);
        return tv;
    }

    /**
     * Each key is acted on only when present and non-blank. Boolean.parseBoolean turns anything
     * other than "true" into false, which stops talk or audio. Both flags are false right after
     * construction, so "true" always starts them. Both use channel "0" whatever openChannel is.
     */
    private void initAudioAndSpeak() {
        if (openParams.get("isSpeak") != null && !openParams.get("isSpeak").toString().trim().equals("")) {
            boolean isonSpeak = Boolean.parseBoolean(openParams.get("isSpeak").toString());
            Log.i(Constants.TAG.TAG_INIT, "【初始化开流 - 对讲】  ->  通道DID " + openChannel + "  当前状态 ->：" + isSpeak + " 需要处理状态： " + isonSpeak + "  源数据：" + openParams.get("isSpeak").toString());
            // Talk is started only when it is not already on; every other case goes to stopTalk.
            if (isonSpeak && !isSpeak) {
                Log.i(Constants.TAG.TAG_INIT, "【初始化开流 - 对讲】  ->  需要开启对讲 ");
                startTalk(curDid, "0");

            } else
                stopTalk(curDid, "0");
        }

        if (openParams.get("isPlayAudio") != null && !openParams.get("isPlayAudio").toString().trim().equals("")) {
            boolean isonPlayAudio = Boolean.parseBoolean(openParams.get("isPlayAudio").toString());
            Log.i(Constants.TAG.TAG_INIT, "【初始化开流 - 语音】  ->  通道DID " + openChannel + "  当前状态 ->：" + isonPlayAudio + " 需要处理状态： " + isPlayAudio + "  源数据：" + openParams.get("isPlayAudio").toString());
            if (isonPlayAudio && !isPlayAudio) {
                Log.i(Constants.TAG.TAG_INIT, "【初始化开流 - 语音】  ->  需要开启语音 ");
                startAudio(curDid, "0");
            } else
                stopAudio(curDid, "0");
        }
    }

    /**
     * Clears the container and stacks tiles vertically. In all-channels mode the tile set depends
     * on channelTotal. Counts 1 to 4 get a matching layout; any other count only calls
     * defaultLayout and adds no Monitor, so playList ends up empty and no stream is opened.
     */
    private List<Monitor> createMoreMonitors(final LinearLayout monitorContent) {
        monitorContent.removeAllViews();
        monitorContent.setOrientation(LinearLayout.VERTICAL);
        List<Monitor> monitorList = new ArrayList<>();
        VideoLayout videoLayout = new VideoLayout(this.screenWidth, this.screenHeight, this.currentContext, monitorContent);
        // In single-channel mode exactly one tile is made, whatever the device's channel count.
        if (openChannel == -1) {
            switch (channelTotal) {
                case 1:
                    monitorList.add(videoLayout.getOneChannelLayout());
                    break;
                case 2:
                    monitorList.addAll(videoLayout.getTwoChannelLalyout());
                    break;
                case 3:
                    monitorList.addAll(videoLayout.getTwoRowsThreeLayouts(this.screenHeight));
                    break;
                case 4:
                    monitorList.addAll(videoLayout.getTwoRowsFourLayouts(this.screenHeight));
                    break;
                default:
                    videoLayout.defaultLayout();
                    break;
            }

        } else {
            Log.i(Constants.TAG.TAG_INIT, "【需要开单流】  ->  通道DID " + openChannel);
            monitorList.add(videoLayout.getOneChannelLayout());
        }

        return monitorList;
    }

    /**
     * Pairs each Monitor with a channel. In all-channels mode tile i gets channel i; in single
     * mode the lone tile gets openChannel. Every entry uses the current device DID.
     */
    private List<MonitorInfo> initPlayLists() {
        List<MonitorInfo> monitorInfoList = new ArrayList<>();
        for (int i = 0; i < monitors.size(); i++) {
            Monitor monitor = monitors.get(i);
            monitor.setDID(curDid);
            MonitorInfo monitorInfo = new MonitorInfo();
            monitorInfo.did = curDid;
            if (openChannel == -1) {
                monitor.setMchannel(i);//设置通道
                monitorInfo.channel = i;
                Log.i(Constants.TAG.TAG_INIT, "【初始化通道】  ....->  通道DID: " + monitorInfo.channel);
            } else {
                monitor.setMchannel(openChannel);//设置通道
                monitorInfo.channel = openChannel;
            }
            monitorInfo.monitor = monitor;
            monitorInfoList.add(monitorInfo);
        }
        for (MonitorInfo i : monitorInfoList) {
            Log.i(Constants.TAG.TAG_INIT, "【初始化通道】 排序前 ....->  通道DID: " + i.channel);
        }
        // Sorts by channel from highest to lowest, e.g. 0,1,2,3 becomes 3,2,1,0. Each monitor
        // keeps the channel already set on it, so only the order of playList, and therefore of
        // stream opening and snapshots, changes.
        Collections.sort(monitorInfoList, new Comparator<MonitorInfo>() {
            @Override
            public int compare(MonitorInfo m1, MonitorInfo m2) {
                return Integer.compare(m2.channel, m1.channel);
            }
        });

        for (MonitorInfo i : monitorInfoList) {
            Log.i(Constants.TAG.TAG_INIT, "【初始化通道】 排序后 ....->  通道DID: " + i.channel);
        }

        return monitorInfoList;
    }

    /**
     * Registers each monitor as the frame listener on the calling thread, then opens the stream on
     * cachedThreadPool. Each open runs in parallel and sets canRecord as soon as its call returns.
     * The offline listener registered afterwards only logs.
     */
    private void startPlay() {
        for (final MonitorInfo info : playList) {//播放
            DevicesManage.getInstance().regAVListener(info.did, info.channel, info.monitor);
            DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    DevicesManage.getInstance().openVideoStream(info.did, info.channel + "", qualityLevel + "", null);
                    canRecord = true;
                    // 监听视频流离线
                    DevicesManage.getInstance().regStreamOfflineListener(info.did, new P2POfflineListener() {
                        @Override
                        public void onOffline(int chan) {
                            Log.i(Constants.TAG.TAG_INIT, "【regStreamOfflineListener】 *.*.*.*.***..... " + " 通道DID: " + info.did);
                        }
                    });
                    // The OPENSTREAM response is posted through reciveHander, so it is sent on the
                    // handler's looper thread, not the pool thread. obj has the form
                    // "<did>:<channel>", e.g. "X:1".
                    Message message = Message.obtain();
                    message.obj = info.did + ":" + info.channel;
                    message.what = 2024;
                    reciveHander.sendMessage(message);
                }
            });
        }
    }

    /**
     * Stores each monitor's last frame in MxCache under "<did>_<channel>", where the thumbnail view
     * (mx-view) reads it.
     */
    private void currentBitmap() {
        for (MonitorInfo info : playList) {
            Monitor mm = info.monitor;
            Bitmap bitmap = Monitor.convertBitmap(info.monitor.m_yuvDatas, info.monitor.m_width, info.monitor.m_height);
            MonitorxWrapper.getInstance().getMxCache().cacheBitmap(bitmap, info.did + "_" + info.channel);
        }
    }

    /**
     * Saves the named channel's current frame as "<did>_<channel>_<preset>.jpg" in getFileDir(),
     * e.g. channel 1, preset 3 gives "X_1_3.jpg". Returns the full path, or "" when no playList
     * entry has that channel or saving throws IOException.
     */
    private String getPresetBitMap(int channel, int preset) {
        String path = "";
        for (MonitorInfo info : playList) {
            if (info.channel == channel) {
                Monitor mm = info.monitor;
                Bitmap bitmap = Monitor.convertBitmap(info.monitor.m_yuvDatas, info.monitor.m_width, info.monitor.m_height);
                StringBuffer stringBuffer = new StringBuffer(info.did).append("_").append(channel).append("_").append(preset).append(".jpg");
                String dir = getFileDir();
                try {
                    StorageUtils.savebitmap(bitmap, dir, stringBuffer.toString());
                    path = dir + "/" + stringBuffer.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * Saves the channel's current frame and reports one SCREENSHOT response, or a failure, per
     * call. On API 29 and above the file is then moved into the "监控相册" gallery album, and the
     * result of that move is what is reported.
     */
    private void getBitmapToChannel(int channel) {
        String gallery = "";
        for (MonitorInfo info : playList) {
            Log.i(Constants.TAG.TAG_INIT, "【抓图】 通道ID：" + info.channel + " 参数通道：" + channel);
            if (info.channel == channel) {
                Monitor mm = info.monitor;
                Bitmap bitmap = Monitor.convertBitmap(info.monitor.m_yuvDatas, info.monitor.m_width, info.monitor.m_height);
                // Channel and timestamp are joined with no separator, e.g. channel 1 at time 1234
                // gives "<did>_11234.jpg".
                String fileName = info.did + "_" + channel + System.currentTimeMillis() + ".jpg";
                String dir = getFileDir();
                try {
                    StorageUtils.savebitmap(bitmap, dir, fileName);
                    String path = dir + "/" + fileName;
                    // Before API 29 no gallery copy is made, and the saved file's path is reported
                    // instead.
                    if (Build.VERSION.SDK_INT >= 29) {
                        gallery = StorageUtils.moveVideoToGallery(currentContext, path, "监控相册");
                    } else {
                        gallery = path;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(Constants.TAG.TAG_INIT, " 照片路径---> " + gallery);
        // Success is judged only by the path being longer than 3 characters. The "" left by a
        // missing channel or an IOException counts as failure.
        if (gallery.length() > 3) {
            MonitorxWrapper.getInstance().sendMessage(RX.customResponse(ResponseCode.SCREENSHOT.getCode(), gallery, ResponseCode.SCREENSHOT.getDesc()));
        } else {
            MonitorxWrapper.getInstance().sendMessage(RX.fail("拍照失败！"));
        }
    }

    /**
     * App-private files directory on API 29 and above, root of external storage below that.
     */
    private String getFileDir() {
        return Build.VERSION.SDK_INT >= 29
                ? currentContext.getFilesDir().getAbsolutePath()
                : Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Unregisters each frame listener before closing its stream, so the monitors stop receiving
     * frames. It only resets the recording flag; dispose stops an active recording before calling
     * this.
     */
    private void closePlay() {
        for (MonitorInfo info : playList) {
            DevicesManage.getInstance().unregAVListener(info.did, info.channel, info.monitor);
            DevicesManage.getInstance().closeVideoStream(info.did, info.channel + "");
        }

        canRecord = false;
        isRecording = false;
    }

    /**
     * The channel argument is used only in logs. The openChannel argument decides the scope: -1
     * closes every stream, and any other value closes only entries whose channel and DID both
     * match.
     */
    private void closeStream(String did, int channel, int openChannel) {
        Log.i(Constants.TAG.TAG_INIT, "【关闭指定通道视频流】  ->  通道DID " + did + "  关闭通道：" + channel);
        // Frames are cached before closing, while the monitors still hold the last picture.
        currentBitmap();
        if (openChannel == -1) {
            closePlay();
        } else {
            for (MonitorInfo info : playList) {
                if (info.channel == openChannel && info.did.equals(did)) {
                    Log.i(Constants.TAG.TAG_INIT, "【开始-->关闭指定通道视频流】  ->  通道DID " + did + "  关闭通道：" + channel);
                    DevicesManage.getInstance().unregAVListener(info.did, info.channel, info.monitor);
                    DevicesManage.getInstance().closeVideoStream(info.did, info.channel + "");
                    canRecord = false;
                }
            }
        }
    }

    /**
     * Same open sequence as startPlay, but with the caller's quality and openOperateInfo. It
     * registers no offline listener and posts no OPENSTREAM message. channel is used only in logs.
     */
    private void openStream(String did, int channel, int openChannel, String quality, String openOperateInfo) {

        if (openChannel == -1) {
            Log.i(Constants.TAG.TAG_INIT, "【MORENATIVEVIDEO】  " + "打开所有通道【参数】=>设备DID: " + did + " 通道数：" + channel + " 开流画质：" + quality + " 其他参数：" + openChannel);
            for (MonitorInfo info : playList) {
                if (info != null) {
                    DevicesManage.getInstance().regAVListener(info.did, info.channel, info.monitor);
                    DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            DevicesManage.getInstance().openVideoStream(info.did, info.channel + "", quality, openOperateInfo);
                            canRecord = true;
                        }
                    });
                }
            }
        } else {
            Log.i(Constants.TAG.TAG_INIT, "【MORENATIVEVIDEO】  " + "打开指定通道【参数】=>设备DID: " + did + " 通道数：" + channel + " 开流画质：" + quality + " 其他参数：" + openChannel);
            // orElse(null) gives null when nothing matches, so the null check that follows skips
            // a missing channel.
            MonitorInfo info = playList.stream().filter(r -> r.channel == openChannel && r.did.equals(did)).findAny().orElse(null);
            if (info != null) {
                DevicesManage.getInstance().regAVListener(info.did, info.channel, info.monitor);
                DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        DevicesManage.getInstance().openVideoStream(info.did, info.channel + "", quality, openOperateInfo);
                        canRecord = true;
                    }
                });
            }
        }
    }


    /**
     * Teardown order: stop talk, toggle an active recording off, cache last frames, close streams,
     * unregister the receiver, then tell the wrapper the view is gone.
     */
    @Override
    public void dispose() {
        Log.i(Constants.TAG.TAG_DESTROY, "----------开始----------销毁方法----------------------------");
        Log.i(Constants.TAG.TAG_DESTROY, "---------当前销毁的视图id:" + viewId);
        if (isSpeak) {
            stopTalk(curDid, "0");
        }
        // liveRecord and liveDualRecord are toggles, so calling one while isRecording is true
        // stops the recorder. An empty currentUser picks the single-channel stop.
        if (isRecording) {
            if (TextUtils.isEmpty(P2PNewDev.getInstance().currentUser)) {
                liveRecord(0);
            } else {
                liveDualRecord();
            }
        }
        // Must run before closePlay so the cached thumbnails hold the final frames.
        currentBitmap();
        closePlay();

        if (receiver != null) {
            try {
                currentContext.unregisterReceiver(receiver);
                // Nulling the receiver makes a second dispose skip the unregister.
                receiver = null;
            } catch (Exception e) {
                Log.i(Constants.TAG.TAG_DESTROY, "多视频流销毁对象结束....3, 注销广播时报错！！");
            }

        }
        Log.i(Constants.TAG.TAG_DESTROY, "多视频流销毁对象结束....4 。。。销毁方法，回收资源完成");
        Log.i(Constants.TAG.TAG_DESTROY, "----------完成----------销毁方法----------------------------");

        // The key is the DID in all-channels mode and "<did>_<channel>" otherwise, e.g. "X_2".
        MonitorxWrapper.getInstance().nativeViewDispose(openChannel == -1 ? this.curDid : this.curDid + "_" + openChannel);
    }

    /**
     * Receives the stream and record-query results broadcast by the device layer.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String result = intent.getStringExtra("result");
            String did = intent.getStringExtra("DID");

            // A broadcast with a non-empty DID for another device is dropped; one with no DID is
            // handled by every instance.
            if (did != null && did.length() > 0 && !did.equals(curDid)) {//表明广播告诉不是发给这个界面的
                return;
            }

            switch (action) {
                case "com.welteren.gcd10000.RET_OPENSTREAM": {

                    if ("ok".equals(intent.getStringExtra("result"))) {
                        Log.e("test_liveview", "  " + did + "channel:" + intent.getStringExtra("channel") + " 回调开视频通道->" + System.currentTimeMillis());
                    }
                    break;
                }
                case "com.welteren.gcd10000.RET_CLOSESTREAM": {
                    Log.e(Constants.TAG.TAG_DEVICE, " ------广播    ----   回调关闭视频通道： close stream success  result->" + result);
                    // Only a successful close clears canRecord and reports CLOSESTREAM with the
                    // DID.
                    if (result.equals("ok")) {
                        canRecord = false;
                        MonitorxWrapper.getInstance().sendMessage(RX.customResponse(ResponseCode.CLOSESTREAM.getCode(), did, ResponseCode.CLOSESTREAM.getDesc()));

                    }
                    break;
                }
                case "com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH":
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        String queryResult = intent.getStringExtra("queryResult");


                    }

                    break;
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, i.e. the
     * constructor's thread. Codes are local to this class: 2022 carries a finished recording path,
     * 2024 an opened "<did>:<channel>".
     */
    public Handler reciveHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String path = "";
            switch (msg.what) {
                // On API 29 and above the recording is moved into the gallery album, and that
                // result decides the success or failure message.
                case 2022:
                    String spath = (String) msg.obj;
                    path = "";
                    // Before API 29 no gallery copy is made; the saved file counts as success.
                    if (Build.VERSION.SDK_INT >= 29) {
                        path = StorageUtils.moveVideoToGallery(currentContext, spath, "监控相册");
                    } else {
                        path = spath;
                    }

                    if (path.length() > 3) {
                        MonitorxWrapper.getInstance().sendMessage(RX.success("录像已保存至相册中。请前往相册查看！"));
                    } else {
                        MonitorxWrapper.getInstance().sendMessage(RX.fail("录像保存至相册失败！"));
                    }
                    break;
                case 2023:
                    path = (String) msg.obj;
                    break;
                case 2024:
                    MonitorxWrapper.getInstance().sendMessage(RX.customResponse(ResponseCode.OPENSTREAM.getCode(), msg.obj, ResponseCode.OPENSTREAM.getDesc()));
                    break;
            }
        }
    };

    /**
     * Unregistering first keeps the receiver from being registered twice. The
     * IllegalArgumentException thrown when it was never registered is logged and ignored.
     */
    private void regFileter() {
        try {
            currentContext.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.e(Constants.TAG.TAG_DEVICE, "【插件】广播过滤器 接收器未注册时忽略异常直接吞掉");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.RET_CLOSESTREAM");
        filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");

        // Android 13+ 可显式指定是否导出
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            currentContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13 the receiver requires a permission named after the package plus a
            // fixed suffix, so only senders holding it can deliver.
            currentContext.registerReceiver(receiver, filter, currentContext.getPackageName() + RegisterBoradcastFilter.NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Toggle: a call while not recording starts recording to a timestamped ".prv" file in the
     * app's external files directory; the next call stops it. When conversion succeeds, the path
     * goes to reciveHander as message 2022. A failure is reported at once.
     */
    public void liveRecord(int channel) {
        if (!isRecording) {
            isRecording = true;
            String path = currentContext.getExternalFilesDir(null) + "/" + System.currentTimeMillis() + ".prv";
            // Before recording, the device is asked for an immediate I-frame. DIDs with this
            // prefix use the protocol call with the zero-based channel; others get a command path
            // with the channel made one-based.
            if (curDid.startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().remoteForceIFrame(curDid, channel);
            } else {
                // Example: channel 0 gives "PUT /System/1/RemoteForceIFrame".
                String strPath = String.format("PUT /System/%d/RemoteForceIFrame", channel + 1);
                DevicesManage.getInstance().cmd902(curDid, strPath, "");
            }
            DevicesManage.getInstance().startRecord(curDid, channel, path, true, new OnMp4ConvertOver() {
                @Override
                public void onFail() {
                    RX fail = RX.fail("开启本地录像失败！");
                    MonitorxWrapper.getInstance().sendMessage(fail);
                }

                @Override
                public void onSuccess(String obj) {
                    Log.i(Constants.TAG.TAG_DESTROY, " 录像指定通道 保存文件位置：" + obj);
                    Message message = Message.obtain();
                    message.obj = obj;
                    message.what = 2022;
                    reciveHander.sendMessage(message);
                }

                @Override
                public void onProgress(int i) {
                    Log.i(Constants.TAG.TAG_DESTROY, " 录像指定通道 onProgress：" + i);
                }
            });
        } else {

            // The flag is cleared before stopRecord; the converted file still arrives later
            // through onSuccess.
            isRecording = false;
            DevicesManage.getInstance().stopRecord(curDid);
        }
    }

    /**
     * Toggle for two-stream recording: the first call starts writing two files, and the next call
     * stops both. A failure is only logged; a success goes through message 2022 like liveRecord.
     */
    public void liveDualRecord() {
        if (!isRecording) {
            isRecording = true;
            String path = getAvailableStorageDir2() + "/" + System.currentTimeMillis() + ".prv";
            // The second name adds 10 to a fresh timestamp, e.g. 1000.prv and 1010.prv, so the two
            // files get different names.
            String path2 = getAvailableStorageDir2() + "/" + (System.currentTimeMillis() + 10) + ".prv";
            DevicesManage.getInstance().startDualRecord(curDid, path, path2, true, new OnMp4ConvertOver() {
                @Override
                public void onFail() {
                    Log.i(Constants.TAG.TAG_DEVICE, "双目摄像机打开本地录像失败!-->onFail");
                }

                @Override
                public void onSuccess(String obj) {
                    Log.i(Constants.TAG.TAG_DEVICE, "双目摄像机打开本地录像成功,路径：-->" + obj);
                    Log.i(Constants.TAG.TAG_DESTROY, " 录像指定通道 保存文件位置：" + obj);
                    Message message = Message.obtain();
                    message.obj = obj;
                    message.what = 2022;
                    reciveHander.sendMessage(message);
                }

                @Override
                public void onProgress(int i) {
                    Log.i(Constants.TAG.TAG_DEVICE, "双目摄像机打开本地录像-->onProgress!  i=" + i);
                }
            });
        } else {
            DevicesManage.getInstance().stopDualRecord();
            isRecording = false;
        }
    }

    /**
     * App-specific external files directory, or the internal files directory when external storage
     * is unavailable and the call returns null.
     */
    private File getAvailableStorageDir2() {
        File externalDir = currentContext.getExternalFilesDir(null);

        // 回退方案：使用内部存储
        return externalDir == null ? currentContext.getFilesDir() : externalDir;
    }


    /**
     * Prefers the app-specific external subdirectory, but only while external storage is mounted;
     * otherwise it uses the same subdirectory under internal files.
     */
    private File getAvailableStorageDir(String subDir) {

        // 首选方案：使用应用专属外部目录
        File externalDir = currentContext.getExternalFilesDir(subDir);

        // 仍然检查外部存储可用性（状态检查）
        if (externalDir != null && isExternalStorageWritable()) {
            return externalDir;
        }

        // 回退方案：使用内部存储
        File internalDir = new File(currentContext.getFilesDir(), subDir);
        // A failed mkdirs is only logged; the directory is returned anyway.
        if (!internalDir.exists() && !internalDir.mkdirs()) {
            Log.e("Storage", "无法创建内部目录");
        }
        return internalDir;
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * Acts on curDid and channel 0 whatever arguments are passed. The flag is set first, then talk
     * starts on the channel, the speak stream opens and "start" is sent. fullDuplex is never set
     * true in this class.
     */
    private void startTalk(String did, String channel) {
        isSpeak = true;
        DevicesManage.getInstance().startTalkByChannel(curDid, 0);
        DevicesManage.getInstance().openRemoteSpeakStream(curDid, 1, fullDuplex);
        DevicesManage.getInstance().speak(curDid, "start");
    }

    /**
     * Undoes startTalk in reverse order: send "stop", end channel talk, close the speak stream.
     */
    private void stopTalk(String did, String channel) {
        isSpeak = false;
        DevicesManage.getInstance().speak(curDid, "stop");
        DevicesManage.getInstance().stopTalkByChannel(curDid, 0);
        DevicesManage.getInstance().closeRemoteSpeakStream(curDid, fullDuplex);
    }

    /**
     * Opens the device audio stream before starting decoding; stopAudio closes them in the
     * opposite order.
     */
    private void startAudio(String did, String channel) {
        isPlayAudio = true;

        DevicesManage.getInstance().openAudioStream(curDid, channel);
        DevicesManage.getInstance().openAudioDecode(curDid);
    }

    /**
     * Unlike startAudio, it acts on the did argument.
     */
    private void stopAudio(String did, String channel) {
        isPlayAudio = false;
        DevicesManage.getInstance().closeAudioDecode(did);
        DevicesManage.getInstance().closeAudioStream(did, channel);
    }

    /**
     * Normalizes the display to portrait, e.g. a 2400x1080 landscape display gives width 1080 and
     * height 2400.
     */
    private void getScreenWidth() {
        DisplayMetrics displayMetrics = currentContext.getResources().getDisplayMetrics();
        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            this.screenWidth = displayMetrics.widthPixels;
            this.screenHeight = displayMetrics.heightPixels;
        } else {
            this.screenWidth = displayMetrics.heightPixels;
            this.screenHeight = displayMetrics.widthPixels;
        }
    }

    /**
     * Dispatches on "eventType". Both "eventType" and "did" must be present, since toString on a
     * missing value throws. Unknown types do nothing.
     */
    @Override
    public void eventProcess(Map<String, Object> map) {
        Log.i(Constants.TAG.TAG_DEVICE, " 当前参数：" + map.toString());

        String mEventType = map.get("eventType").toString(),
                mDid = map.get("did").toString();
        int mChannel = 0;
        switch (mEventType) {
            case "switch_quality_level":
                String mQualityLevel = map.get("qualityLevel").toString();
                mChannel = Integer.parseInt(map.get("channel").toString());
                // 至少处理一次通道0
                int c = 0;
                // Runs for channels 0 to channel-1, e.g. channel 3 sets 0, 1 and 2; a value of 0
                // or 1 still sets channel 0.
                do {
                    Log.i(Constants.TAG.TAG_DEVICE, "  设置视频质量  ，通道：" + c + " stDeviceQuality ：" + mQualityLevel);
                    DevicesManage.getInstance().setDeviceImageQuality(curDid, c, mQualityLevel);
                } while (++c < mChannel);
                break;
            // canRecord acts as the open/closed state. When it is true the streams close, the
            // recording flag is cleared and talk stops; otherwise streams open at the current
            // quality. viewId is parsed only for logging.
            case "isOpen_video_stream":
                int nChannel = Integer.parseInt(map.get("channel").toString()), nOpenChannel = Integer.parseInt(map.get("openChannel").toString()),
                        vId = map.get("viewId") != null ? Integer.parseInt(map.get("viewId").toString()) : 0;

                if (map.get("qualityLevel") != null)
                    qualityLevel = Integer.parseInt(map.get("qualityLevel").toString());

                Log.i(Constants.TAG.TAG_DEVICE, " 操作视频流 画质：" + qualityLevel + "  通道：" + nOpenChannel + " 接收视图ID:" + vId + "  当前对象视图ID:" + viewId);


                if (canRecord) {
                    Log.i(Constants.TAG.TAG_DEVICE, " 操作视频流：这两个值必须同步：   关闭流>画质 " + qualityLevel + "  通道：" + nOpenChannel);
                    closeStream(curDid, nChannel, nOpenChannel);
                    canRecord = false;
                    isRecording = false;
                    stopTalk(curDid, "0");
                } else {
                    Log.i(Constants.TAG.TAG_DEVICE, " 操作视频流：这两个值必须同步：   开流>画质 " + qualityLevel + "  通道：" + nOpenChannel);
                    openStream(curDid, nChannel, nOpenChannel, qualityLevel + "", "");
                    canRecord = true;
                }
                break;

            case "live_speak":
                // A false or missing "isSpeak" starts talk, and true stops it.
                boolean isonSpeak = (map.get("isSpeak") != null && (boolean) map.get("isSpeak"));

                if (!isonSpeak) {
                    Log.i(Constants.TAG.TAG_DEVICE, "--打开对讲，需要权限");
                    startTalk(curDid, "0");
                } else {
                    Log.i(Constants.TAG.TAG_DEVICE, "--关闭对讲，需要权限");
                    stopTalk(curDid, "0");
                }
                break;


            case "live_audio":
                // Audio events are ignored while talk is on. "isPlayAudio" true stops audio and
                // false starts it; a missing value throws when unboxed.
                if (isSpeak) {
                    return;
                }
                boolean isonPlayAudio = (boolean) map.get("isPlayAudio");
                if (isonPlayAudio)
                    stopAudio(curDid, "0");
                else
                    startAudio(curDid, "0");
                break;

            case "screenshot":
                int channel = Integer.parseInt(map.get("channel").toString());
                // Captures channels 0 to channel-1, at least channel 0, and each capture sends its
                // own response; e.g. channel 2 captures 0 and 1.
                c = 0;
                do {
                    Log.i(Constants.TAG.TAG_DEVICE, "  开始拍照  ，通道：" + c);
                    getBitmapToChannel(c);
                } while (++c < channel);
                break;

            case "getPresetBitmap":
                int preset = Integer.parseInt(map.get("preset").toString());
                channel = Integer.parseInt(map.get("channel").toString());
                // An empty path means no matching channel or a failed save; it is still sent as
                // the response payload.
                String path = getPresetBitMap(channel, preset);
                Log.i(Constants.TAG.TAG_DEVICE, " 预置点拍照   ，预置号：" + preset + " 道号 ：" + channel + " 抓图路径：" + path);
                MonitorxWrapper.getInstance().sendMessage(RX.customResponse(ResponseCode.GETPRESETBITMAP.getCode(), path, ResponseCode.GETPRESETBITMAP.getDesc()));
                break;
            case "isOpen_record":
                Integer iChannel = map.get("channel") != null ? Integer.valueOf(Integer.parseInt(map.get("channel").toString())) : null;
                String iOpenChannel = (map.get("openChannel") != null ? map.get("openChannel").toString() : null);

                // An "openChannel" other than -1 toggles single-channel recording on that channel.
                // A missing value or -1 toggles the two-stream recorder.
                if (iOpenChannel != null && !iOpenChannel.equals("-1")) {
                    Log.i(Constants.TAG.TAG_DEVICE, "  开始录像 ： " + isRecording + "  录像通道：" + iOpenChannel + " 录像设备");
                    liveRecord(Integer.parseInt(iOpenChannel));
                } else {
                    Log.i(Constants.TAG.TAG_DEVICE, "  结束录像 ： " + isRecording + "  录像通道：" + iOpenChannel + " 录像设备");
                    liveDualRecord();
                }
                break;
        }

    }

    /**
     * Reports the talk, audio and stream flags plus viewId; isRecording is not included.
     */
    @Override
    public Map<String, Object> getVideoState() {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("isSpeak", isSpeak);
        resultMap.put("isPlayAudio", isPlayAudio);
        resultMap.put("canRecord", canRecord);
        resultMap.put("viewId", viewId);
        return resultMap;
    }
}

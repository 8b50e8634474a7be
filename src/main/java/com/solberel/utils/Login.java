/*
 * Sends a login request through EasyHttp and receives the outcome as Handler messages. Code 1001
 * sets MonitorxWrapper's isLogin to true and sends a success notice; 1002 sets it to false and
 * sends a failure notice.
 */
package com.solberel.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solberel.common.Constants.Constants;
import com.solberel.common.response.ResponseCode;
import com.solberel.http.EasyHttp;
import com.solberel.wrapper.MonitorxWrapper;

public class Login {
    /**
     *  http 接口登录
     */
    private String mUsername = "demo_user";
    private String mPwd = "<PASSWORD>";

    /**
     * A Handler built with no Looper binds to the creating thread's Looper, so Login must be
     * constructed on a thread that has one, such as the main thread; its messages run on that
     * thread.
     */
    private Handler httpHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only codes 1001 and 1002 are acted on; any other message is ignored.
            if (msg.what == 1001) {//登录成功
                Log.i(Constants.TAG.TAG_INIT, "登录成功！");

                MonitorxWrapper.getInstance().isLogin = true;
                MonitorxWrapper.getInstance().sendNotice(ResponseCode.TEST_LOGIN, "登录成功...");


            } else if (msg.what == 1002){ //失败
                Log.i(Constants.TAG.TAG_INIT, "登录失败！");
                MonitorxWrapper.getInstance().isLogin = false;
                MonitorxWrapper.getInstance().sendNotice(ResponseCode.ERROR_PARAM, "登录失败...");

            }
        }
    };

    public void login(String email, String pwd){
        // A null email or password returns without sending a request or notice.
        if (email == null || pwd == null){
            return;
        }
        EasyHttp.getInstance().userLogin(email, pwd, 3, httpHandler);
    }
}

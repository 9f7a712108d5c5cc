/*
 * Runs one HTTP request off the main thread and reports a numeric result back on it. A Parser
 * subclass supplies the URL suffix, the method, the parameters and the JSON handling, and its
 * parserJson return value becomes the task result. On an IO error the task moves through Util's
 * shared server list until one server answers or every server has failed once. onPostExecute hands
 * the result, the stop flag and the parser to the listener, which stop() can detach before the
 * task finishes.
 */
package com.ixmera.taxi.pass.utils;

import android.os.AsyncTask;

import com.ixmera.taxi.pass.obj.Order;

import java.io.IOException;

import net.sf.cyvilin.CyviLin;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskBase extends AsyncTask<String, Void, Integer> {

    private Parser mParser;
    private OnTaskFinishListener mListener;
    private boolean mIsStop;

    public TaskBase(Parser p, OnTaskFinishListener l) {
        mParser = p;
        mListener = l;
    }

    /**
     * Returns the parser's result, -10 when every server threw an IOException, and -1 for a
     * missing parser or URL, a null response or any other exception. For example, with two servers
     * and mSerIndex 0, the first IOException moves to index 1 and retries. A second moves back to
     * 0, which equals the saved start index, so -10 is returned.
     */
    protected Integer doInBackground(String... p) {
        if (mParser == null)
            return -1;
        String u = mParser.getUrl();
        if (u == null || u.length() == 0)
            return -1;// 无效url
        String url;
        String ret = null;
        int serIndex = Util.mSerIndex;
        for (int i = 0; i < Util.SERVERS.length; i++) {
            try {
                url = Util.URL_BASE + u;
                System.out.println("----url=" + url + "  param=" + mParser.getParam());
                if (mParser.isPost()) { // post请求
                    ret = Http.postRequest(url, mParser.getParam());
                } else {
                    String par = mParser.getParam();
                    // For GET the parameter string is appended as it is, so it must carry its own
                    // query separator.
                    if (par != null)
                        url += par;
                    ret = Http.getRequest(url);
                }
                if (ret != null) // 请求成功,解析结果
                    return mParser.parserJson(ret);
            } catch (IOException e) {
                Log.log("----IOException e=" + e.getMessage());
                e.printStackTrace();
                // Http IO错误，切换服务器
                Util.nextSer();
                Log.log("----Util.mSerIndex=" + Util.mSerIndex);
                if (serIndex == Util.mSerIndex) // 全部换了一遍
                    return -10; // 无法连接服务器
                continue;
            } catch (Exception e) {
                Log.log("----Exception e=" + e.getMessage());
                e.printStackTrace();
            }
            // Reached after a null response or a non-IO exception, so neither case is retried on
            // another server.
            break;
        }
        return -1;
    }

    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (mListener != null) {
            mListener.onFinish(result, mIsStop, mParser);
        }
    }

    public interface OnTaskFinishListener {
        public void onFinish(int result, boolean isStop, Parser parser);
    }

    public abstract static class Parser {

        public abstract String getUrl();

        public abstract boolean isPost();

        public abstract String getParam();

        public abstract int parserJson(String json) throws JSONException;

        /**
         * Missing keys fall back to the org.json defaults: 0 for numbers, an empty string for text
         * and NaN for the coordinates.
         */
        public void parserOrder(Order o, JSONObject jsO) throws JSONException {
            o.mId = jsO.optInt("_id");
            o.mAddrStart = jsO.optString("from");
            o.mAddrEnd = jsO.optString("to");
            o.mAddrPass = jsO.optString("pass");
            o.mState = jsO.optInt("state");
            if (o.mState < 0)
                o.mState = 0;
            o.mOther = jsO.optString("remark");
            o.mDate = jsO.optLong("ct");
            o.mTel = jsO.optInt("phonenum");
            o.mGeterID = jsO.optInt("take_id");
            o.mGeterGID = jsO.optInt("take_gid");
            o.mGeterTel = jsO.optString("take_phonenum");
            o.mGeterGName = jsO.optString("take_gname");
            o.mGeter = jsO.optString("take_name");
            o.mGeterNick = jsO.optString("take_gusername");
            o.mGeterGpsLat = jsO.optDouble("take_lat");
            o.mGeterGpsLng = jsO.optDouble("take_lng");
            try {
                // If the conversion throws, mGeterGpsAddr keeps its previous value.
                o.mGeterGpsAddr = CyviLin.simpToTrad(jsO.optString("take_addr"));
            } catch (Exception e) {
                // 屏蔽繁体转换异常
            }
            o.mGeterPlateNo = jsO.optString("take_platenum");
            if (o.mGeterNick != null && o.mGeterNick.length() == 0)
                o.mGeterNick = null;
            int opt = jsO.optInt("option");
            // Unpacks bit fields of option: bits 1-3 give mTunnel, bits 4-5 give mPrice and bit 11
            // gives mArea, so 0x83A gives 5, 3 and 1.
            o.mTunnel = (opt & 0xe) >> 1;
            o.mPrice = (opt & 0x30) >> 4;
            o.mArea = (opt & 0x800) >> 11;
        }

    }

    /**
     * Detaches the listener so that no onFinish is delivered; the background request itself keeps
     * running.
     */
    public void stop() {
        mIsStop = true;
        mListener = null;
    }
}

/*
 * Holds the app's process-wide static state and helpers. Network code reads URL_BASE and the
 * server list, and calls nextSer to move to the next server after a connection failure. Session
 * values such as tokens, the local order list and the ads live in static fields that other screens
 * share. The rest are standalone helpers: localized string lookup, toasts, dp/px conversion,
 * serializing objects to files under the external-storage folder, and intents for installing,
 * browsing, mailing, dialling and texting. mContext and mPkg must be set before the string lookups
 * are used.
 */
package com.ixmera.taxi.pass.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.ixmera.taxi.pass.MyPreference;
import com.ixmera.taxi.pass.obj.AD;
import com.ixmera.taxi.pass.obj.Order;
import com.ixmera.taxi.pass.obj.Recent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;

public class Util {

    public static final String PROT_VER = "v1"; // 通信协议版本
    /**
     * Tried in order by nextSer; TaskBase makes at most one attempt per entry before giving up.
     */
    public static String[] SERVERS = {
            "https://203.0.113.10:443/",
            "https://203.0.113.11:443/"
    };

    /**
     * Each request URL is this base plus one of the suffixes below, for example SERVERS[1] + "v1"
     * + "/orders" after one switch.
     */
    public static String URL_BASE = SERVERS[0] + PROT_VER;// 服务器根url
    public static String mVerUrl; // 下载新版本的url
    // PATH
    public static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/ztaxi/pass";
    public static final String PATH_ADDR_LAST = PATH + "/lastAddr.dat"; // 最后使用过的地址
    public static final String PATH_ERRORS = PATH + "/error";
    public static final String PATH_ADS = PATH + "/ad";

    // url suffix
    public static final String URL_CHECK_VER = "/ver"; // check新版本
    public static final String URL_LOGIN = "/signin";
    public static final String URL_REG = "/signup";
    public static final String URL_ORDERS = "/orders";
    public static final String URL_DEL_ORDER = "/orders/del"; // 删除未使用订单
    public static final String URL_REMOVE_ORDER = "/orders/remove"; // 删除历史订单


    public static final int HD_ID_REFRESH_ORDER = 10000; // 刷新订单
    public static final int HD_ID_SMS_SENT = 10001; // sms sent
    public static final int HD_ID_AD_DOWN_OVER = 10002; // ad down load over
    public static final int HD_ID_HIDE_AD = 10003; // hide ad
    public static final int HD_ID_ERROR = 10004; // 错误提示
    public static final int HD_ID_GET_TEL = 10005; // 获取司机电话
    public static final int HD_ID_GET_GPS = 10020; // 获取司机实时地址

    public static Context mContext; // context
    public static String mPkg; // package name at language setting
    /**
     * Index into SERVERS that nextSer keeps in step with URL_BASE; TaskBase compares it to its
     * starting value to tell when every server has been tried.
     */
    public static int mSerIndex = 0;
    public static BaseOpt mBaseOpt; // BaseFragment 接口

    public static String mSmsNo = "55501234"; // sms号码
    public static String mRegPsw; // 注册时密码
    public static String mRegToken; // 注册时token
    public static String mToken; // 登录后 保存token
    public static LinkedList<Order> mOrders; // 本地订单列表。
    public static ArrayList<AD> mAds; // 广告
    public static int mAdIndex; // 当前显示哪个广告

    /**
     * Advances in a cycle: with two servers, 0 becomes 1 and 1 wraps to 0, and then URL_BASE is
     * rebuilt from the new entry.
     */
    public static void nextSer() {
        mSerIndex++;
        if (mSerIndex >= SERVERS.length)
            mSerIndex = 0;
        URL_BASE = SERVERS[mSerIndex] + PROT_VER;
        System.out.println("----base url=" + URL_BASE);
    }

    /**
     * Linear search that returns the first order with the given id, or null when the list is null,
     * is empty or has no match.
     */
    public static Order findOrder(int id) {
        if (mOrders == null || mOrders.size() == 0)
            return null;
        for (int i = 0; i < mOrders.size(); i++) {
            Order o = mOrders.get(i);
            if (o.mId == id) {
                return o;
            }
        }
        return null;
    }

    public static int getLanguageStringId(String name) {
        // Looks up a string resource named name followed by the current language suffix from
        // MyPreference; getIdentifier returns 0 when no such resource exists.
        return mContext.getResources().getIdentifier(name + MyPreference.getLanguage(), "string", mPkg);
    }

    public static String getLanguageString(String name) {
        // An id of 0 makes getString throw Resources.NotFoundException, so every base name needs a
        // variant for each language.
        int id = getLanguageStringId(name);
        return mContext.getResources().getString(id);
    }

    /**
     * Keeps only the most recent toast; each ShowToast call replaces it without cancelling the
     * previous one.
     */
    private static Toast mToast;

    public static void ShowToast(Context c, String content) {
        mToast = Toast.makeText(c, content, Toast.LENGTH_LONG);
        mToast.show();
    }

    public static int dip2px(Context c, float dpValue) {
        final float scale = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 11dp at density 1.5 is 16.5,
        // and adding 0.5 gives 17.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context c, float pxValue) {
        final float scale = c.getResources().getDisplayMetrics().density;
        // The same rounding in reverse: 100px at density 1.5 is 66.67, and adding 0.5 then
        // truncating gives 67.
        return (int) (pxValue / scale + 0.5f);
    }

    public static void installApk(Context c, String apkFile) {
        if (c == null || apkFile == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the installer; the file path becomes a file
        // URI with the package-archive MIME type.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkFile), "application/vnd.android.package-archive");
        c.startActivity(intent);
    }

    /**
     * Returns the deserialized object, or null when the file is missing or reading fails for any
     * reason, including a rejected class, so callers cannot tell these cases apart.
     */
    public static Object readObjectFile(String path) {
        Object obj = null;
        try {
            File f = new File(path);
            if (!f.exists()) {
                return null;
            }
            FileInputStream is = new FileInputStream(path);
            try {
                // Only the saved recent addresses are read back: a LinkedList of Recent.
                ObjectInputStream ois = new ObjectInputStream(is) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Class names must match exactly, so a subclass or any other type in the
                        // stream raises InvalidClassException, which the outer catch turns into
                        // null.
                        if (!desc.getName().equals(LinkedList.class.getName()) && !desc.getName().equals(Recent.class.getName()))
                            throw new InvalidClassException(desc.getName());
                        return super.resolveClass(desc);
                    }
                };
                obj = ois.readObject();
                ois.close();
            } finally {
                // Closes the file even when readObject throws; after a successful read, ois.close
                // has already closed it, and a second close has no effect.
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns false for a null object or an empty path, when the parent directory cannot be made,
     * or when writing throws, such as NotSerializableException for an object that is not
     * Serializable.
     */
    public static boolean saveFile(Object obj, String path) {
        if (obj == null || path == null || path.length() <= 0)
            return false;
        File f = new File(path);
        String pF = f.getParent();
        if (pF != null && !openOrCreateDir(pF)) { // 保存要新建dir时失败
            return false;
        }
        try {
            FileOutputStream os = new FileOutputStream(path);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(os);
                oos.writeObject(obj);
                oos.close();
            } finally {
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * True when the path already is a directory or mkdirs created it; false when it exists as a
     * regular file or creation fails.
     */
    public static boolean openOrCreateDir(String path) {
        File f = new File(path);
        if (!f.exists()) {
            if (!f.mkdirs()) { // 如果目录不存在则创建全部目录
                return false;
            } else {
                // chmod: DangerousError
                try {
                    Runtime.getRuntime().exec("chmod 777 " + f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!f.isDirectory()) { // 是文件,则不能当成目录
                return false;
            }
        }
        return true;
    }

    /**
     * 网络是否可用
     */
    public static boolean CheckNetwork(Context c) {
        // A null context and the lack of an active network both give false.
        if (c == null)
            return false;
        ConnectivityManager con = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = con.getActiveNetworkInfo();
        return net != null && net.isAvailable();
    }

    /**
     * 获取mac地址
     */
    public static String getMac(Context c) {
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            byte[] bt = null;
            while (enumeration.hasMoreElements()) {
                NetworkInterface nif = enumeration.nextElement();
                byte[] addr = nif.getHardwareAddress();
                if (addr == null || addr.length == 0)
                    continue;
                // Keeps the last interface that has a hardware address, but stops at the first one
                // whose name contains wlan, so a wifi address wins when one is present.
                bt = addr;
                String name = nif.getName();
                if (name.indexOf("wlan") >= 0) { // wifi
                    break;
                }
            }
            // The result is null when no interface has an address or when the enumeration throws;
            // a null enumeration also ends in the catch.
            if (bt != null) {
                return MD5.byte2string(bt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 打开网页
     */
    public static void showWeb(Context c, String url) {
        Uri uri = Uri.parse(url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        try {
            c.startActivity(it);
        } catch (Exception e) {
        }
    }

    /**
     * 发送邮件
     *
     * @param address to address
     * @param subject 主题
     * @param text    内容
     */
    public static void sendMail(Context c, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        Uri uri = Uri.parse("mailto:" + address);
        intent.setData(uri);
        // A null or empty subject or text is left out rather than added as an empty extra; start
        // failures are ignored.
        if (subject != null && subject.length() > 0)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null && text.length() > 0)
            intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            c.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * 拨打电话
     *
     * @param number 电话号码
     */
    public static void call(Context c, String number) {
        Intent intent = new Intent();
        // ACTION_DIAL opens the dialer with the number filled in without placing the call; unlike
        // the other helpers, a start failure propagates to the caller.
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        c.startActivity(intent);
    }

    /**
     * True means only that an activity was started, not that a message was sent; false when
     * startActivity throws.
     */
    public static boolean sendSms(Context c, String tel, String content) {
        Uri uri = Uri.parse("smsto:" + tel);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.putExtra("sms_body", content);
        it.putExtra("exit_on_sent", true); // exit after sent
        try {
            c.startActivity(it);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 打印当前调用栈
     */
    public static void trace() {
        try {
            (new int[2])[5] = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Traditional Chinese registration terms as one constant, with numbered sections separated by
     * blank lines.
     */
    public static final String REG_POLICY_ZH_HK = "1、註冊成為會員\n" + "本系統屬於會員制，先要成功註冊成為會員才能使用。\n\n" + "2、註冊條款的接受\n" + "一旦會員在註冊頁面點擊\"發送信息\"後，這就表示會員已經閱讀並且同意與本台達成協議，並接受所有的註冊條款。\n\n" + "3、會員帳號、密碼及安全\n"
            + "1)本公司會員帳號取用發送短信的方式註冊。" + "會員有義務保證密碼及帳號的安全。" + "會員應對利用該密碼及帳號所進行的一切活動負全部責任，無論系公開還是私下傳送、均由該會員承擔責任。" + "2)由於會員使用不當導致帳號、密碼" + "洩漏，而導致其資料、信息洩漏的，由會員承擔其不利後果，本公司不會承擔責任。" + "3)本公司承諾未經會員授權不會任意公開、編輯或透露會員的任何信息(除了用戶授權或相應的法律及程序要求外)。\n\n"
            + "4、免責條款\n" + "1)本公司不擔保其提供的服務一定能滿足會員的要求和期望，也不擔保服務不會中斷，對服務的及時性、安全性、出錯發生都不作擔保。" + "2)對於本公司提供的各種廣告訊息、鏈接、資訊等，本公司不保證其內容的準確性、合法性或可靠性，相關責任由廣告商承擔。" + "3)對所有會員自發組織的活動、自發成立的組織，本公司一律不會負責。\n\n"
            + "5、最終決策權和修改權\n" +
            "本公司註冊條款的最終決策權和修改權歸本公司所有。";

    /**
     * English terms in four numbered sections, with sub-clauses indented by four spaces.
     */
    public static final String REG_POLICY_EN = "1.Registratio term of acceptance\n" +
            "    Once member clicked \"Send\", indicate member already have read and accepted agreement with our company," +
            "and accepted all registration term.\n\n" +
            "2.member account, password and security\n" +
            "    1)  Because member register account by sending SMS, the member must ensure safety of account and password. " +
            "Whatever sending account and password in public or private, member must be responsible for the risk of all action. \n" +
            "    2)  Due to improper use cause leaking member account and password, including personal information, " +
            "member need to bear disadvantageous result. Our company are not responsible for it. \n" +
            "    3)  our company promise to don't open, edit or leak member's information without legal authorization." +
            "except for member authorization or legal requirement etc.\n\n" +
            "3.Exceptions\n" +
            "    1)  Our company don't guarantee to provide services will meet member requirements and expectations, " +
            "and don't gurantee uninterrupted service, including timeliness, safety, error etc.\n" +
            "    2)  For providing any kinds of advertisement, links and information, " +
            "our company don't guarantee correctness, legality and reliability of the content, " +
            "the advertiser will bear all duty. \n" +
            "    3)  Our company will not be responsible for any event and organization of membership.\n\n" +
            "4.The right of final explanation and modification\n" +
            "    Our company reserves the right to explan and modify the registeration term.";

}

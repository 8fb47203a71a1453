/*
 * Holds user-facing messages as static final strings fetched from app resources when the class is
 * first loaded. Because the fields are set at class load, APP.getResources() must be ready before
 * any field is read, and a missing resource id makes the lookup throw so the class fails to
 * initialise. The values stay fixed for the life of the process, so a later resource or locale
 * change is not reflected.
 */
package app.core;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;

public class ResourceStrings {

    /**
     * Backup and restore messages, each read once by resource id.
     */
    public static final String ADD_BOOKSHELF_SUCC = APP.getResources().
            getString(R.string.add_bookshelf_succ);
    public static final String BACKUP_SUCCESS = APP.getResources().getString(R.string.backup_success);
    public static final String RESTORE_SUCCESS = APP.getResources().getString(R.string.restore_success);
    public static final String BACKUP_ERROR = APP.getResources().getString(R.string.backup_error);
    public static final String RESTORE_ERROR = APP.getResources().getString(R.string.restore_error);
    public static final String WAITING_BACKUP = APP.getResources().getString(R.string.waiting_backup);
    public static final String BACKUP_DATA = APP.getResources().getString(R.string.backup_data);
    public static final String ONLINE_BACKUP = APP.getResources().getString(R.string.online_back_up);
    public static final String WAITING_RESTORE = APP.getResources().getString(R.string.waiting_restore);
    public static final String ONLINE_RESTORE = APP.getResources().getString(R.string.online_back_restore);

    // 支付宝信息
    public final static String ALIPAY_SUBJECT = APP.getResources()
            .getString(R.string.zhifubao_subject);
    public final static String ALIPAY_BODY = APP.getResources().getString(
            R.string.zhifubao_body);

    /**
     * Chapter download messages: progress, network error, fee, purchase failure and general
     * failure.
     */
    public static final String CHAP_DOWNLOADING = APP.getResources().getString(
            R.string.chap_download_ing);

    public static final String TIP_NET_ERROR = APP.getResources().getString(
            R.string.tip_net_error);

    public static final String CHAP_DOWNLOAD_FEE_INFO = APP.getResources().getString(
            R.string.chap_download_fee_infor);

    public static final String CHAP_DOWNLOAD_BUY_FAIL = APP.getResources().getString(
            R.string.chap_download_buy_fail);

    public static final String DOWNLOAD_FAIL = APP.getResources().getString(
            R.string.download_fail);
    /**
     * Tips for opening and processing, and the package-accept success message.
     */
    public final static String OPENING_TIP = APP.getResources().getString(
            R.string.opening_tip);
    public final static String PACK_ACCEPT_SUCCESS = APP.getResources()
            .getString(R.string.pack_accept_success);
    public static final String DEALING_TIP = APP.getResources().getString(
            R.string.dealing_tip);

    /**
     * Messages for the SMS login result and authorization success.
     */
    public static final String SMS_LOGIN_FAIL = APP.getResources().getString(
            R.string.sms_login_fail);
    public static final String SMS_LOGIN_SUCC = APP.getResources().getString(
            R.string.sms_login_succ);
    public static final String AUTHORIZE_SUCCESS = APP.getResources().getString(
            R.string.authorize_sucess);

}

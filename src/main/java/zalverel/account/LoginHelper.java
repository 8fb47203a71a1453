package zalverel.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpChannel;

import app.util2.StringUtils;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.cloudnav.OnlineNavigator;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {
    public final static String KEY_LOGIN_FROM_BIND_PHONE = "loginFromBindPhone";
    public final static String BOOKLIST_TYPE = "booklist";
    public final static String IDEA_TYPE = "idea";
    /**
     * 登录完成后的回调
     */
    public interface LoginResultListener {
        /**
         * 是否成功
         * @param success true 表示登录成功，false表示不成功。
         */
        void onFinish(boolean success);
    }
	/**
	 * 登录成功后待执行的任务
	 */
    public static Runnable pendingTask = null;
    /**
     * 登录成功时的返回值
     */
    public static int pendingResult = 0;
    /**
     * 登录完成后的回调，登录成功与否都会通知
     */
    public static LoginResultListener pendingListener=null;
    /**
     * 任务延时执行，单位毫秒
     */
    public static int pendingDelay = 0;
    
    /**
     * 要求登录，登录成功后执行 runnable
     * @param runnable
     */
    public static void requireLogin(Activity activity, Runnable runnable) {
    	startLoginNoCallback(activity, runnable, 0);
    }
    /**
     * 启动登录，登录成功后执行 runnable，并以 resultCode 作为返回值
     * @param runnable
     * @param resultCode
     */
    public static void startLoginNoCallback(Activity activity, Runnable runnable, int resultCode) {
    	startLogin(activity, runnable, resultCode, 0, null, true);
    }
    
    /**
     * 只启动登录，登录后不执行任务
     * @param activity
     */
    public static void startLoginOnly(Activity activity) {
    	startLoginNoCallback(activity, null, 0);
    }
    
    /**
     * 在登录完成后，执行请求。如果前面未登录，则要求登录，如果已是登录状态，则直接执行请求。
     * @param runnable
     */
    public static void runAfterLogin(Activity activity, Runnable runnable) {
    	// After a login this returns result 500, and the task runs with no extra delay.
    	runOrLogin(activity, runnable, 500, 0, true, null);
    }
    /**
     * 使用who参数表示从哪来的 登录参数
     * @param runnable
     * @param resultCode
     * @param who
     */
    public static void runOrLogin(Activity activity, Runnable runnable, int resultCode, int delay, boolean showErrorTip, LauncherByType who) {
    	// A null activity or runnable does nothing, not even a login.
    	if (activity == null || runnable == null) {
    		return;
    	}
    	// When already logged in, the runnable runs at once on the caller's thread. resultCode and
    	// delay only apply after a login.
    	if (Account.getInstance().isLoggedIn()) {
    		runnable.run();
    	} else {
    		//登录
    		startLogin(activity, runnable, resultCode, delay, who, showErrorTip);
    	}
    }
    /**
     * 带回调的登录启动
     * @param activity
     * @param listener
     */
    public static void startLoginForResult(Activity activity, int requestCode, LoginResultListener listener) {
    	// The listener is set before starting, so finishPendingLogin calls it on success and on
    	// failure. requestCode becomes the pending result, while the login page itself always gets
    	// request code CODE_LOGIN_ACTIVITY.
    	pendingListener = listener;
    	startLoginNoCallback(activity, null, requestCode);
    }
    /**
     * 带Pending的请求启动，表示 登录成功后，再启动pending（Runnable）的的任务
     * @param activity
     * @param runnable
     * @param resultCode 登录成功时的返回值
     * @param showErrorTip true表示以 startActivityForResult 启动登录页
     */
	public static void startLogin(Activity activity, Runnable runnable, int resultCode, int delay, LauncherByType who, boolean showErrorTip) {
		// The pending fields are static and unsynchronized, so callers on any other thread are
		// rejected outright.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new java.lang.IllegalMonitorStateException("must invoke  methods in main thread");
		}
		// A null activity returns before any pending state is replaced.
		if (null == activity) {
			return;
		}
		//等待任务
		pendingTask = runnable;
		//返回值
		pendingResult = resultCode;
		//延时
		pendingDelay = delay;
		//显示出来
        Intent intent = new Intent(activity, LoginActivity.class);
        if (who != null) {
            intent.putExtra("LauncherBy", who);
        }
        // Both launches below use the login request code, so results come back under that code.
        // Without showErrorTip the page opens with no result at all.
        if (showErrorTip) {
        	activity.startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
        } else {
        	activity.startActivity(intent);
        }
        //启动动画
        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
	}
	
	/**
	 * 登录完成
	 * @param success 是否成功
	 */
	public static int finishPendingLogin(boolean success) {
		// Only runs on the main thread, as startLogin does, because the pending fields are static
		// and shared without locking.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new java.lang.IllegalMonitorStateException("must invoke  methods in main thread");
		}
		//成功后才能执行
		int result = 0;
		if (success) {
			result = pendingResult;
		}
		// The task is posted only on success, after pendingDelay milliseconds. The listener below
		// hears both outcomes.
		if (pendingTask != null && success) {
			IreaderApplication.getInstance().getHandler().postDelayed(pendingTask, pendingDelay);
		}
		if (pendingListener != null) {
			pendingListener.onFinish(success);
		}
		// Clearing the pending state means a later login will not rerun this task or notify this
		// listener again.
		pendingTask = null;
		pendingResult = 0;
		pendingListener = null;
		// This is the resultCode given when login started if it succeeded, otherwise 0.
		return result;
	}

	
	/**
	 * 检查登录状态和授权，通过后执行 canRunAction
	 * @param runOrErrorTipView 无网络或请求失败时执行
	 * @param noLoginMessage 未登录时提示的文字
	 */
	public static void checkAndSubmitTopic(String source, Runnable canRunAction, Runnable runOrErrorTipView, String noLoginMessage, String notBindPhoneMessage, String params, Runnable onHopesToReTry) {
		// The user needs both an account and a logged-in state. Otherwise the login prompt is
		// shown.
		if (Account.getInstance().hasAccount() && Account.getInstance().isLoggedIn()) {
			//用户已登录
			if (StringUtils.isNullString(source) ) {
				// A net type of -1 means no network. The error view runs and no request is sent.
				if (Device.getNetType() == -1) {
					if (runOrErrorTipView != null) {
						runOrErrorTipView.run();
					}
				} else {
					postTopicAuth(source, canRunAction, runOrErrorTipView, noLoginMessage, notBindPhoneMessage, params, onHopesToReTry);
				}
			} else {
				// With a source, an authorized account and no params, the action runs locally with
				// no request.
				if (Account.getInstance().isAuthorized() && TextUtils.isEmpty(params)) {
					canRunAction.run();
				} else {
					if (Device.getNetType() == -1) {
						if (runOrErrorTipView != null) {
							runOrErrorTipView.run();
						}
					} else {
						postTopicAuth(source, canRunAction, runOrErrorTipView, noLoginMessage, notBindPhoneMessage, params, onHopesToReTry);
					}
				}
			}
		} else {
			//弹出登录
			showLoginPrompt(noLoginMessage);
		}
	}
	
    /**
     * 打开链接
     * @param url 链接地址
     */
    public static void openLink(String url) {
		openUrl(url);
	}
    
    /**
     * 通过code，判断登录服务器是否可以成功
     * @param
     *            params
     */
    public static void postTopicAuth(String source, final Runnable canRunAction,
            final Runnable errorTipView, final String noLoginMessage, final String notBindPhoneMessage, String params,
            final Runnable onHopesToReTry) {
    	final HttpChannel hc = new HttpChannel();
    	hc.setHttpEventCallback(new HttpEventCallback() {
    		

            @Override
            @SuppressWarnings("synthetic-access")
            public void onHttpEvent(HttpRequest task, int e_id,
                    final Object obj) {
                switch (e_id) {
                // Event 0 is a failed request: the progress dialog is hidden and the error view is
                // shown.
                case 0:
                    APP.hideProgressDialog();
                    if (errorTipView != null) {
                        IreaderApplication.getInstance().runOnUiThread(errorTipView);
                    }
                    break;
                // Event 5 carries the response body. A null body just closes the dialog.
                case 5:
                    APP.hideProgressDialog();
                    if (null == obj) {
                        return;
                    }
                    try {
                        // A body that is not JSON, or has no code, gives no feedback beyond
                        // closing the dialog, since every exception is swallowed.
                        JSONObject jo = new JSONObject(obj.toString());
                        int code = jo.optInt("code", -1);
                        if (code == 0) {
                            if (canRunAction != null) {
                            	// Results go through runOnUiThread so they run on the UI thread,
                            	// whichever thread delivers the event.
                            	IreaderApplication.getInstance().runOnUiThread(canRunAction);
                            }
                        } else if (code == 50000) {
                            //弹窗引导登录
                            promptLoginFromCode(noLoginMessage);
                        } else if (code == 50001) {
                            //弹窗引导绑定手机号
                            promptBindPhone(notBindPhoneMessage);
                        } else if (code == 50007) {
                            //弹窗提示账号信息异常
                            handleLevelAlert(jo);
                        } else if (code == 60002){
                        	if (onHopesToReTry != null) {
                        		//再来一次
                        		IreaderApplication.getInstance().runOnUiThread(onHopesToReTry);
                        	}
                        } else {
                            // 弹出 msg,默认“授权失败”
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                				
								@Override
								public void run() {
				                    // Uses the server's msg, and falls back to the generic auth
				                    // failure text when the field is missing.
				                    APP.showToast(jo.optString("msg", APP.getAppContext().getString(R.string.account_auth_fail)));
								}
							});
                        }
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
                }
            }
        });

        // Without a source, only type=topic is sent. The content is posted as a form field.
        String url = URL.URL_ACCOUNT_AUTH + "&type=topic";
        if (!StringUtils.isNullString(source)) {
            url = url + "&source=" + source;
        }
        ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
        arrayMap.put("content", params);
        hc.postParams(URL.appendURLParam(url), arrayMap);
        // The dialog is shown after the request is posted. Cancelling it cancels the channel, so
        // no callback action follows.
        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.OnProgressCancelListener() {
            @Override
            public void onCancel(Object hashCode) {
                hc.cancel();
            }

        });
    }
    
    /**
     * 弹窗提示账号信息是否异常
     *
     * @param jsonObject
     */
    public static void handleLevelAlert(JSONObject jsonObject) {
        showLevelDialog(jsonObject);
    }
    
    /**
     * 弹窗提示账户信息异常，点击去处理时，打开链接
     *
     * @param jsonObject
     */
    public static void showLevelDialog(final JSONObject jsonObject) {
	    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			    String msg = jsonObject.optString("msg");
			    JSONObject data = jsonObject.optJSONObject("data");
			    // Without a data object the url is empty, and confirming opens an empty link.
			    String url = (data != null) ? data.optString("url") : "";
			    showAlertDialog(APP.getString(R.string.ask_tital), msg, R.array.alert_btn_account_level, new Runnable() {
			        @Override
			        public void run() {
			            openLink(url);
			        }
			    });
			}
		});
    }
    /**
     * 打开链接
     * @param url
     */
    public static void openUrl(String url) {
		OnlineNavigator.openUrl(url);
	}
    /**
     * 强制登录开关，默认开启
     *
     */
    public static boolean isForceLoginEnabled() {
        // Defaults to true when no value has been stored.
        return SPHelper.getInstance().getBoolean("MSG_TASK_ID_THRIDPLATFORM_forceLogin", true);
    }
    
    /**
     * 弹窗提示当前状态为未登录状态
     *
     * @param msg
     */
    public static void promptLoginFromCode(String msg) {
        showLoginPrompt(msg);
    }
    
    /**
     * 弹窗引导登录
     *
     */
    public static void showLoginPrompt(final String msg) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	//为空，直接跳转登录页
                if (StringUtils.isNullString(msg)) {
                    goToPersonLogin();
                } else {
                	//否则弹窗提示
                    showAlertDialog(APP.getString(R.string.login), msg, R.array.alert_btn_login, new Runnable() {
                        @Override
                        public void run() {
                            goToPersonLogin();
                        }
                    });
                }
            }
        });
    }
    /**
     * 通过弹窗的形式(确认按钮取消按钮)引导用户绑定手机号
     *
     * @param msg
     */
    public static void promptBindPhone(String msg) {
        showBindPhonePrompt(msg);
    }
    public static void showBindPhonePrompt(final String msg) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty message falls back to the built-in bind-phone text.
                String text = StringUtils.isNullString(msg) ? APP.getString(R.string.account_bindphone) : msg;
                showAlertDialog(APP.getString(R.string.ask_tital), text, R.array.alert_btn_account_bindphone, new Runnable() {
                    @Override
                    public void run() {
                        goToBindPhone();
                    }
                });
            }
        });
    }
    /**
     * @param title 对话框标题
     * @param msg 对话框内容
     * @param oneOrThree 按钮文字的数组资源id
     * @param onConfirmed 确认按钮回调，可以为空
     */
    public static void showAlertDialog(final String title, final String msg,
			final int oneOrThree, final Runnable onConfirmed) {
		Activity activity = APP.getCurrActivity();
		// The dialog is only shown when the current activity is an ActivityBase. Otherwise the
		// call does nothing and onConfirmed never runs.
		if (activity != null && activity instanceof ActivityBase) {
			ActivityBase activityBase = (ActivityBase) activity;
			// The listener is registered before showDialog so that it catches this dialog's
			// buttons.
			activityBase.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
				@Override
				public void onEvent(int eventCode, Object obj) {
					switch (eventCode) {
					// Only event 11, the confirm button, runs the callback. Other buttons just
					// close.
					case 11:
						if (null != onConfirmed) {
							onConfirmed.run();
						}
						break;
					default:
						break;
					}
				}
			});
			activityBase.getAlertDialogController().showDialog(activity, msg, title, oneOrThree);
		}
	}
    /**
     * 页面跳转到登录页
     * @param who
     */
    public static void startLoginWithType(Activity activity, LauncherByType who, Runnable runnable) {
    	startLogin(activity, runnable, 0, 0, who, true);
    }
    /**
     * 将携带参数跳转到登录页
     *
     */
    public static void startBindPhoneLogin() {
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.JSBindPhone);
        intent.putExtra("LauncherFor", LauncherForType.BIND_PHONE);
        // The data extra is the JSON text {"loginFromBindPhone":true}, which tells the login page
        // this came from a bind-phone prompt.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_LOGIN_FROM_BIND_PHONE, true);
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        intent.putExtra("data", jsonObject.toString());
        // Uses the same request code as the other login launches, so it shares their result
        // handling. It also relies on a current activity being present.
        APP.getCurrActivity().startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }
    /**
     * 跳转到登录页面
     */
    public static void goToPersonLogin() {
    	startPersonLogin();
    }
    /**
     * 跳转到登录页面,参数传递
     * @param type
     */
    public static void startBindPhoneLoginFor(LauncherByType type) {
		Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
		intent.putExtra("LauncherBy", type);
		intent.putExtra("LauncherFor", LauncherForType.BIND_PHONE);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(KEY_LOGIN_FROM_BIND_PHONE, true);
		} catch (JSONException e) {
			LOG.E("log", e.getMessage());
		}
		intent.putExtra("data", jsonObject.toString());
		// Same launch as startBindPhoneLogin, except that the caller picks the LauncherBy type.
		APP.getCurrActivity().startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
		Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
	}
    /**
     * 启动登录页面
     */
    public static void startPersonLogin() {
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.Person);
        APP.getCurrActivity().startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }
    
    /**
     * 页面跳转到绑定手机号页
     */
    public static void goToBindPhone() {
        startBindPhoneLogin();
    }

    /** Opens the login page with nothing to run afterwards. */
    public static void startLogin(Activity activity) {
        startLoginOnly(activity);
    }

    public static void startLoginNoCallback(Activity activity) {
        startLoginOnly(activity);
    }

    /** Opens the login page and runs task after a login, returning resultCode. */
    public static void loginAndRun(Activity activity, Runnable task, int resultCode) {
        startLoginNoCallback(activity, task, resultCode);
    }
}

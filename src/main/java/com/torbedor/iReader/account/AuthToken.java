/*
 * Carries an authorization result across processes, holding a uid, a token, an expiry in seconds
 * and an error number, all flattened to a Parcel. writeToParcel writes the fields in the order
 * uid, token, expire, errorno. Both the Parcel constructor and readFromParcel read them back in
 * that same order, so any new field must go in the same position in all three.
 */
package com.torbedor.iReader.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AuthToken implements Parcelable {
	/**
	 * All error codes are negative constants.
	 */
	public static final int ERR_CODE_NET_IO = -1;
	public static final int ERR_CODE_NO_PACKAGE = -100;
	public static final int ERR_CODE_PACKAGE_OLD = -101;
	public static final int ERR_CODE_AIDL_SECURITY = -102;
	public static final int ERR_CODE_AIDL_FAIL = -103;
	public static final int ERR_CODE_APP_INVAILD = -104;
	public static final int ERR_CODE_LOGIN_FAIL = -12;
	public static final int ERR_CODE_NO_ACCOUNT = -11;
	public static final int ERR_CODE_USER_CANCEL = -10;
	public static final int ERR_CODE_UNKNOW = -500;
	
	public int errorno;
	public String uid;
	public String token;
	public long expire;
	
	public AuthToken() {
	}
	
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public void setExpire(long expire) {
		this.expire = expire;
	}
	
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	/**
	 * Refills this existing instance instead of creating one, reading fields in writeToParcel's
	 * order.
	 */
	public void readFromParcel(Parcel source){
		uid = source.readString();
		token = source.readString();
		expire = source.readLong();
		errorno = source.readInt();
	}

	public int getErrorno() {
		return errorno;
	}
	public void setErrorno(int errorno) {
		this.errorno = errorno;
	}
	public long getExpire() {
		return expire;
	}
	public String getUid() {
		return uid;
	}
	
	
	
	/** 
	 * 负责序列化和反序列化 
	 */  
	public static final Parcelable.Creator<AuthToken> CREATOR = new Parcelable.Creator<AuthToken>(){
		public AuthToken createFromParcel(Parcel source){
			return new AuthToken(source);
		}
		public AuthToken[] newArray(int size){
			return new AuthToken[size];  
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(token);
		dest.writeLong(expire);
		dest.writeInt(errorno);
	}

	/**
	 * Requires both uid and token to be non-empty. expire and errorno are not consulted, so a
	 * token past its expiry still counts as valid here.
	 */
	public boolean isValid() {
		return (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token));
	}
	
	
	/** 
	 * 通过Parcel来构建一个实例对象 
	 * @param source 序列化对象 
	 */  
	public AuthToken(Parcel source){
		uid = source.readString();
		token = source.readString();
		expire = source.readLong();
		errorno = source.readInt();
	}
}

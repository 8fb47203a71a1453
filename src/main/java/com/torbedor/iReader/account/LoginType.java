package com.torbedor.iReader.account;

/**
 * How a login or account request is made. The ordinal is what the last-login record stores.
 */
public enum LoginType {
    Phone,
    TorbedorId,
    AuthCode,
    ThirdPlatformWeixin,
    BundPhone,
    NeedBindPhone,
    NeedVerify,
    ChangePwd,
    ChangePhone,
    Forget;

    /**
     * The type of a stored ordinal; an unknown one gives Phone.
     */
    public static LoginType valueOf(int ordinal) {
        LoginType[] types = values();
        if (ordinal < 0 || ordinal >= types.length) {
            return Phone;
        }
        return types[ordinal];
    }
}

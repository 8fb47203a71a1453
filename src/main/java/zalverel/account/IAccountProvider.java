/*
 * Declares a six-method account interface carried over Android Binder. A stub decodes calls on the
 * serving side and a proxy encodes them on the calling side. asInterface returns the local object
 * when the binder is in the same process and otherwise wraps the binder in AccountProviderProxy.
 * Each proxy method writes DESCRIPTOR and then its arguments in a fixed order, and onTransact
 * reads them back in that order under the matching code, so both sides must change together. When
 * transact returns false and a default has been set, the proxy answers from that default instead.
 */
package zalverel.account;

import com.torbedor.iReader.account.AuthToken;

/**
 * AIDL 接口自动生成，描述 Account AIDL 远程服务。
 */
public interface IAccountProvider extends android.os.IInterface {

    /**
     * Subclasses supply the six account methods; the stub decodes incoming Parcels, calls those
     * methods and encodes their results.
     */
    abstract class AccountProviderStub extends android.os.Binder implements IAccountProvider {

        /**
         * Every proxy call writes this as its interface token and every stub case checks it with
         * enforceInterface, so both sides must use this exact string.
         */
        public static final String DESCRIPTOR = "com.torbedor.iReader.account.IAccountProvider";

        /**
         * Proxy and stub share these codes; renumbering on one side alone would send calls to the
         * wrong method.
         */
        public static final int TRANSACTION_getAccountField = 1;
        public static final int TRANSACTION_getAccountExtra = 2;
        public static final int TRANSACTION_setAutoRegister = 3;
        public static final int TRANSACTION_registerAccount = 4;
        public static final int TRANSACTION_getAccountInfo = 5;
        public static final int TRANSACTION_setAuthToken = 6;

        public AccountProviderStub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * 将 IBinder 转换为远程接口代理。
         */
        public static IAccountProvider asInterface(android.os.IBinder obj) {
            // A null binder gives null rather than a proxy.
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local hit skips Parcel marshalling altogether. The instanceof check rejects an
            // object registered under this descriptor that does not implement the interface.
            if (iin != null && iin instanceof IAccountProvider) {
                return (IAccountProvider) iin;
            }
            return new AccountProviderProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is Binder's own descriptor query; it is answered with
                // DESCRIPTOR and no enforceInterface check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getAccountField: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String result = this.getAccountField(key);
                    // writeNoException comes before the result because the proxy calls
                    // readException before it reads any value.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getAccountExtra: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String result = this.getAccountExtra(key);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setAutoRegister: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints: any non-zero value means true, matching the 1 or 0
                    // the proxy writes.
                    boolean register = data.readInt() != 0;
                    this.setAutoRegister(register);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    boolean weak = data.readInt() != 0;
                    AuthToken token;
                    // A leading int says whether a token follows: 0 means null, anything else
                    // means an AuthToken is read from the Parcel.
                    if (data.readInt() != 0) {
                        token = AuthToken.CREATOR.createFromParcel(data);
                    } else {
                        token = null;
                    }
                    boolean result = this.registerAccount(name, weak, token);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    // The token is written back after the call so that changes made by
                    // registerAccount reach the caller. The order is result int, presence flag,
                    // then token, and the proxy reads them in that order.
                    if (token != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the token it is being written as a
                        // return value.
                        token.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getAccountInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String result = this.getAccountInfo(key);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    AuthToken token;
                    if (data.readInt() != 0) {
                        token = AuthToken.CREATOR.createFromParcel(data);
                    } else {
                        token = null;
                    }
                    boolean result = this.setAuthToken(name, token);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    // Same layout as registerAccount: the result, the flag, then the token as left
                    // by setAuthToken.
                    if (token != null) {
                        reply.writeInt(1);
                        token.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * 远程调用代理
         */
        public static class AccountProviderProxy implements IAccountProvider {

            public android.os.IBinder mRemote;
            /**
             * Shared by every proxy; it is set once through setDefaultImpl and read through
             * getDefaultImpl.
             */
            public static IAccountProvider sDefaultImpl;

            public AccountProviderProxy(android.os.IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the wrapped remote binder rather than this proxy object.
                return mRemote;
            }

            @Override
            public String getAccountField(String str)
                    throws android.os.RemoteException {
                // Both Parcels come from Parcel.obtain and are recycled in finally on every path,
                // including the default-implementation return and a thrown RemoteException.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(str);
                    // If transact returns false and a default is set, the call goes to that
                    // default. If none is set, execution continues to readException on the reply.
                    if (!mRemote.transact(TRANSACTION_getAccountField, data, reply, 0)
                            && AccountProviderStub.getDefaultImpl() != null) {
                        return AccountProviderStub.getDefaultImpl().getAccountField(str);
                    }
                    // readException rethrows an exception reported by the stub before the result
                    // string is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getAccountExtra(String str)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(str);
                    if (!mRemote.transact(TRANSACTION_getAccountExtra, data, reply, 0)
                            && AccountProviderStub.getDefaultImpl() != null) {
                        return AccountProviderStub.getDefaultImpl().getAccountExtra(str);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAutoRegister(boolean z)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as 1 or 0 to match the stub's non-zero test.
                    data.writeInt(z ? 1 : 0);
                    if (!mRemote.transact(TRANSACTION_setAutoRegister, data, reply, 0)
                            && AccountProviderStub.getDefaultImpl() != null) {
                        // The explicit return skips reading the reply after the void call goes to
                        // the default.
                        AccountProviderStub.getDefaultImpl().setAutoRegister(z);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean registerAccount(String str, boolean z,
                                           AuthToken authToken)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(str);
                    data.writeInt(z ? 1 : 0);
                    // The presence flag the stub expects: 1 followed by the token, or 0 for null.
                    if (authToken != null) {
                        data.writeInt(1);
                        authToken.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!mRemote.transact(TRANSACTION_registerAccount, data, reply, 0)
                            && AccountProviderStub.getDefaultImpl() != null) {
                        return AccountProviderStub.getDefaultImpl().registerAccount(str, z, authToken);
                    }
                    reply.readException();
                    result = reply.readInt() != 0;
                    // A non-zero flag means the stub sent the token back, and its fields are read
                    // into the caller's own authToken object. With the stub above the flag is 1
                    // only when a non-null token was sent in.
                    if (reply.readInt() != 0) {
                        authToken.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // result is assigned inside try, so it is returned only after finally has recycled
                // both Parcels.
                return result;
            }

            @Override
            public String getAccountInfo(String str)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(str);
                    if (!mRemote.transact(TRANSACTION_getAccountInfo, data, reply, 0)
                            && AccountProviderStub.getDefaultImpl() != null) {
                        return AccountProviderStub.getDefaultImpl().getAccountInfo(str);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setAuthToken(String str, AuthToken authToken)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(str);
                    if (authToken != null) {
                        data.writeInt(1);
                        authToken.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Falls back to the default implementation on the same terms as the other
                    // proxy methods.
                    if (!mRemote.transact(TRANSACTION_setAuthToken, data, reply, 0)
                            && AccountProviderStub.getDefaultImpl() != null) {
                        return AccountProviderStub.getDefaultImpl().setAuthToken(str, authToken);
                    }
                    reply.readException();
                    result = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        // Copies the token returned by the stub into the caller's object, as
                        // registerAccount does.
                        authToken.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

        /**
         * 获取默认接口实现
         *
         * @return IAccountProvider
         */
        public static IAccountProvider getDefaultImpl() {
            // Returns null until setDefaultImpl succeeds.
            return AccountProviderStub.AccountProviderProxy.sDefaultImpl;
        }

        /**
         * 设置默认接口实现，仅在尚未设置时生效
         *
         * @param iAccountProvider 默认实现
         */
        public static boolean setDefaultImpl(IAccountProvider iAccountProvider) {
            // Only the first non-null implementation is kept. Later calls and null arguments
            // return false and leave it unchanged.
            if (AccountProviderStub.AccountProviderProxy.sDefaultImpl == null && iAccountProvider != null) {
                AccountProviderStub.AccountProviderProxy.sDefaultImpl = iAccountProvider;
                return true;
            }
            return false;
        }
    }

    /**
     * 默认空实现。
     */
    class DefaultAccountProvider implements IAccountProvider {

        /**
         * Returns no binder, and every method below answers null, false or nothing, so a caller
         * using it sees an empty account.
         */
        public android.os.IBinder asBinder() {
            return null;
        }

        public String getAccountField(String str)
                throws android.os.RemoteException {
            return null;
        }

        public String getAccountExtra(String str)
                throws android.os.RemoteException {
            return null;
        }

        public void setAutoRegister(boolean z)
                throws android.os.RemoteException {
        }

        public boolean registerAccount(String str, boolean z,
                                       AuthToken authToken)
                throws android.os.RemoteException {
            return false;
        }

        public String getAccountInfo(String str) throws android.os.RemoteException {
            return null;
        }

        public boolean setAuthToken(String str, AuthToken authToken)
                throws android.os.RemoteException {
            return false;
        }
    }

    /**
     * @param key key
     * @throws android.os.RemoteException
     * @return String
     */
    public String getAccountField(String key)
            throws android.os.RemoteException;

    /**
     * Sent under TRANSACTION_getAccountExtra with the same string-in, string-out layout as
     * getAccountField.
     */
    public String getAccountExtra(String key)
            throws android.os.RemoteException;

    /**
     * 设置自动注册
     *
     * @param autoRegister 是否自动注册
     * @throws android.os.RemoteException android.os.RemoteException
     */
    public void setAutoRegister(boolean autoRegister)
            throws android.os.RemoteException;

    /**
     * authToken is in-out across Binder. The stub writes it back after the call and the proxy
     * copies it into the object passed in, so the caller may read updated fields after a remote
     * call returns.
     */
    public boolean registerAccount(String str, boolean z,
                                   AuthToken authToken)
            throws android.os.RemoteException;

    /**
     * 获取账号信息
     *
     * @param key key
     * @return String
     * @throws android.os.RemoteException android.os.RemoteException
     */
    public String getAccountInfo(String key)
            throws android.os.RemoteException;

    /**
     * 设置用户Token
     *
     * @param key       key
     * @param authToken token
     * @return boolean
     * @throws android.os.RemoteException
     */
    public boolean setAuthToken(String key, AuthToken authToken)
            throws android.os.RemoteException;
}

package zalverel.nativelib;

import android.annotation.SuppressLint;
import android.os.Build;

/**
 * 原生库加载器实现类
 * <p>
 * 负责加载共享库和获取设备支持的CPU架构
 */
public final class NativeLibLoader implements ChapPackFeeTask.NativeLibraryHost {
    @Override
    public void loadLibrary(String libraryName) {
        System.loadLibrary(libraryName);
    }

    /**
     * Expects a three-character prefix and suffix, e.g. "libfoo.so" gives "foo"; a name shorter
     * than six characters makes substring throw.
     */
    @Override
    public String stripLibraryAffixes(String fileName) {
        // 移除文件名前缀 "lib" (3个字符) 和后缀 ".so" (3个字符)
        return fileName.substring(3, fileName.length() - 3);
    }

    @Override
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public void loadLibraryFromPath(String libraryPath) {
        System.load(libraryPath);
    }

    /**
     * Names already wrapped pass through, so the affixes are never doubled.
     */
    @Override
    public String toLibraryFileName(String libraryName) {
        // 如果已经是完整的文件名，直接返回
        if (libraryName.startsWith("lib") && libraryName.endsWith(".so")) {
            return libraryName;
        }
        // 否则调用系统的映射方法
        return System.mapLibraryName(libraryName);
    }

    @Override
    public String[] getSupportedAbis() {
        // API 21 及以上使用 SUPPORTED_ABIS 数组
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final String[] abis = Build.SUPPORTED_ABIS;
            if (abis.length > 0) {
                return abis;
            }
        }

        // 否则使用 CPU_ABI 和 CPU_ABI2
        final String abi2 = Build.CPU_ABI2;
        // Reached when SUPPORTED_ABIS is unavailable or empty; CPU_ABI2 is added only when
        // non-empty.
        if (!LoaderUtils.isEmpty(abi2)) {
            return new String[]{Build.CPU_ABI, abi2};
        }

        return new String[]{Build.CPU_ABI};
    }
}

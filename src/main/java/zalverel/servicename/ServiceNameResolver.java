/*
 * Picks a ServiceInfo display name in the system locale that best fits the service's named-content
 * locales. It returns null below API 28, when the service lists no such locales, or when nothing
 * matches.
 */
package zalverel.servicename;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.mbms.ServiceInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Locale;

/**
 * 服务名称解析器，根据系统语言自动选择对应的服务名称
 */
public final class ServiceNameResolver {
    @SuppressLint("BanTargetApiAnnotation")
    @TargetApi(28)
    @Nullable
    public static CharSequence resolveServiceName(@NonNull Context context, @NonNull ServiceInfo info) {
        // getLocales and the ServiceInfo naming methods need API 28, so older devices get null
        // immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }

        LocaleList systemLocales = context.getResources().getConfiguration().getLocales();
        int localeCount = info.getNamedContentLocales().size();
        if (localeCount == 0) {
            return null;
        }

        // LocaleList.getFirstMatch takes language tags, so each locale is turned into a tag. The
        // array is sized from the same set that is iterated to fill it.
        String[] localeTags = new String[localeCount];
        int index = 0;
        Iterator<Locale> iterator = info.getNamedContentLocales().iterator();
        while (iterator.hasNext()) {
            localeTags[index++] = iterator.next().toLanguageTag();
        }

        // The match is taken from the system list, which is ordered by the user's preference, and
        // that locale is then passed to getNameForLocale.
        Locale matchedLocale = systemLocales.getFirstMatch(localeTags);
        if (matchedLocale != null) {
            return info.getNameForLocale(matchedLocale);
        }

        return null;
    }
}

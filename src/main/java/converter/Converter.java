package converter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Converts one value of F to T. Instances come from a Factory, which picks one per type and
 * returns null when it cannot handle that type.
 */
public interface Converter<F, T> {
  /**
   * 将F转换为T
   *
   * @param value 要被转换的实例
   */
  T convert(F value) throws IOException;

  /**
   * 创建{@linkplain Converter  converters}将数据类型转换为外部表示形式，用于接口的实现发送的请求{@code body}
   * {@link #requestBodyConverter} 每次调用返回{@code null}表示它不处理类型。
   */
  abstract class Factory {
    /**
     * 返回一个{@linkplain Converter} 将对象T{@code type}转换为HTTP请求正文，或{@code null} 如果无法处理{@code type}.
     *
     * @param type 要转换为请求正文的对象的类型
     * @param parameterAnnotations 参数上的 Annotations
     * @param methodAnnotations 方法上的注解
     * @param retrofit retrofit
     */
    public @Nullable Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
      // Default is null, meaning "not handled". Subclasses override only the directions they
      // support, so the other directions keep returning null.
      return null;
    }

    /**
     * 返回一个{@linkplain Converter} 将ResponseBody转换为  {@code type}，或者null 如果 {@code type} 无法处理
     *
     * @param type 要将响应正文转换为的类型
     * @param annotations 方法上的 Annotations
     * @param retrofit retrofit
     */
    public @Nullable Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
      // Same null default as requestBodyConverter: this factory declines the response type unless
      // a subclass overrides it.
      return null;
    }

    /**
     * 返回一个用于转换对象{@code type} to a {@link String}, or {@code null} if {@code type} 无法处理
     *
     * @param type 即将转换为字符串的类型
     * @param annotations 应用到目标的注解
     * @param retrofit retrofit
     */
    public @Nullable Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
      return null;
    }

    /**
     * Extract the upper bound of the generic parameter at {@code index} from {@code type}.
     */
    public static Type getParameterUpperBound(int index, ParameterizedType type) {
      return Utils.getParameterUpperBound(index, type);
    }

    /**
     * 这里提取表示给定类型的原始类的{@code type}
     */
    public static Class<?> getRawType(Type type) {
      return Utils.getRawType(type);
    }
  }
}

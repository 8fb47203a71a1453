/*
 * Reads PEM certificate text from app assets or from a file path and turns it into a short
 * readable summary of subject, validity dates and current validity. The two readers return the
 * text line by line with each line ending in a newline, or an empty string when reading fails, and
 * describeCertificate parses that text with the platform X.509 factory. logCertificateDates ties
 * them together, logging the summary for the certificate bundled in assets and for one stored in
 * the external cache directory, both named after the package.
 */
package app.util2;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

/**
 * 身份证书相关方法实现
 *
 */
public class CertificateUtils {


     /**
     * 读取 Assets 中的证书文件
     *
     * @return 文件内容，失败返回空字符串
     */
    public static String readAssetPem(String fileName) {
        try {
            // The asset name is relative to the assets root; readLine drops each line terminator
            // and '\n' is appended instead.
            InputStream is = APP.getAppContext().getAssets().open(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String readLine = "";
            StringBuilder builder = new StringBuilder();
            while ((readLine = br.readLine()) != null) {
                builder.append(readLine).append('\n');
            }
            return builder.toString();
        } catch (IOException e) {
            LOG.D("OAID", "loadPemFromAssetFile failed");
        }
        return "";
    }

    /**
     * 获取证书文件信息
     *
     * @param pemContent PEM 格式的证书内容
     * @return 证书主题、有效期及有效状态
     */
    public static String describeCertificate(String pemContent) {
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(pemContent.getBytes());
        X509Certificate x509Cert;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Only the first certificate in the text is parsed; input that cannot be parsed
            // returns the format-error marker instead of a summary.
            x509Cert = (X509Certificate) cf.generateCertificate(byteInputStream);
        } catch (CertificateException e) {
            return "[Cert Format Error]";
        }

        // Dates are formatted in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String info = 
               "Cert: " + "\n"
               + "SubjectName: " + x509Cert.getSubjectX500Principal().getName() + "\n"
               + "Not Before: " + dateFormat.format(x509Cert.getNotBefore()) + "\n"
               + "Not After: " + dateFormat.format(x509Cert.getNotAfter());

        try {
            // Validity is checked against the current time, and exactly one tag, [NotYetValid],
            // [Expired] or [Valid], ends the text.
            x509Cert.checkValidity();
        } catch (CertificateNotYetValidException e) {
            info += "\n" + "[NotYetValid]";
            return info;
        } catch (CertificateExpiredException e) {
            e.printStackTrace();
            info += "\n" + "[Expired]";
            return info;
        }
        info += "\n" + "[Valid]";
        return info;
    }

    /**
     * 输出本地与服务器证书的日期信息
     */
    public static void logCertificateDates() {
        String result = "本地证书日期---->" + describeCertificate(readAssetPem(APP.getAppContext().getPackageName() + ".cert.pem"));
        LOG.D("CertDebug", result);
        // The expected path is the external cache directory, then cert, then the package name plus
        // ".cert.pem"; a read failure passes an empty string to describeCertificate.
        result = "服务器证书日期---->" + describeCertificate(readPemFile(APP.getAppContext().getExternalCacheDir() + File.separator+"cert"+File.separator+APP.getAppContext().getPackageName() + ".cert.pem"));
        LOG.D("CertDebug", result);
    }

    /**
     * 读取 pem 文件内容
     *
     * @param path 文件路径
     * @return 文件内容，失败返回空字符串
     */
    public static String readPemFile(String path) {
        try {
            File file = new File(path);
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String readLine = "";
            StringBuilder builder = new StringBuilder();
            while ((readLine = br.readLine()) != null) {
                builder.append(readLine).append('\n');
            }
            return builder.toString();
        } catch (IOException e) {
            LOG.D("OAID", "loadPemFromAssetFile failed");
        }
        return "";
    }
}

/*
 * Defines the column names of the appdownload table and builds its create statement.
 * getCreateTableSql lists each column as a name and SQL type in table order, then joins them into
 * one "create table if not exists" statement. Column is a plain name and type pair used only for
 * that build.
 */
package app.localstore;

import java.util.ArrayList;

public final class DownloadTable {

    public static final String tableName = "appdownload";

    /**
     * The only column with constraints; it is filled automatically on insert.
     */
    public static final String idColumn = "_id";

    public static final String appIdColumn = "app_id";

    public static final String fileNameColumn = "file_name";// 文件名称

    public static final String filePathNameColumn = "file_path_name";// 下载完成以后的路径

    public static final String filePathNameTempColumn = "file_path_name_temp";// 临时存储路径

    public static final String fileDownloadUrlColumn = "file_download_url";// 文件下载路径

    /**
     * Stored as integer, while fileSizeColumn below is text.
     */
    public static final String fileTotalSizeColumn = "file_total_size";// 总大小

    public static final String fileDownloadStateColumn = "file_download_state";// 文件下载状态

    public static final String fileVersionNameColumn = "file_version_name";// 版本名称

    public static final String fileVersionCodeColumn = "file_version_code";// 版本编码

    public static final String filePackageNameColumn = "file_package_name";// 包名

    public static final String filePackageTypeColumn = "file_package_type";// 包类型

    public static final String fileDescColumn = "file_des";// 描述信息

    public static final String fileSizeColumn = "file_size";// 文件大小

    public static final String fileImageIconColumn = "file_image_icon";// 图片地址

    public static final String callbackUrlColumn = "callback_url";// 回调地址

    public static final String softNameColumn = "soft_name";// app名称

    public static final String classifyIdColumn = "classify_id";// 类别id

    public static final String isGiveColumn = "is_give";// 是否赠送

    /**
     * The stored name is spelled "virturl_count", and queries must use this exact string.
     */
    public static final String virtualUrlCountColumn = "virturl_count";

    public static final String spare2Column = "p2";// 备用2
    public static final String spare3Column = "p3";// 备用3

    /**
     * The order of the adds is the column order of the created table.
     */
    public static String getCreateTableSql() {
        ArrayList<Column> columns = new ArrayList<Column>();
        columns.add(new Column(idColumn, "integer primary key autoincrement"));
        columns.add(new Column(appIdColumn, "text"));
        columns.add(new Column(fileNameColumn, "text"));
        columns.add(new Column(filePathNameColumn, "text"));
        columns.add(new Column(filePathNameTempColumn, "text"));
        columns.add(new Column(fileDownloadUrlColumn, "text"));
        columns.add(new Column(fileTotalSizeColumn, "integer"));
        columns.add(new Column(fileDownloadStateColumn, "integer"));
        columns.add(new Column(fileVersionNameColumn, "text"));
        columns.add(new Column(fileVersionCodeColumn, "integer"));
        columns.add(new Column(filePackageNameColumn, "text"));
        columns.add(new Column(filePackageTypeColumn, "text"));
        columns.add(new Column(fileDescColumn, "text"));
        columns.add(new Column(fileSizeColumn, "text"));
        columns.add(new Column(fileImageIconColumn, "text"));
        columns.add(new Column(callbackUrlColumn, "text"));
        columns.add(new Column(softNameColumn, "text"));
        columns.add(new Column(classifyIdColumn, "text"));
        columns.add(new Column(isGiveColumn, "text"));
        columns.add(new Column(virtualUrlCountColumn, "text"));
        columns.add(new Column(spare2Column, "text"));
        columns.add(new Column(spare3Column, "text"));

        StringBuffer sql = new StringBuffer();
        // With "if not exists", running this on a database that already has the table changes
        // nothing, so a column added to the list does not reach an existing table.
        sql.append("create table if not exists ").append(tableName).append(" ").append("(");
        int len = columns.size();
        for (int i = 0; i < len; i++) {
            Column hadreadColumn= columns.get(i);
            if (hadreadColumn != null) {
                sql.append(hadreadColumn.name).append(" ").append(hadreadColumn.type);
                // The comma is left out only after the last entry, giving "(_id integer primary
                // key autoincrement,app_id text,...,p3 text);".
                if (i != len - 1) {
                    sql.append(",");
                }
            }
        }
        sql.append(");");
        return sql.toString();
    }

    /**
     * Mutable name and SQL type pair; type may carry constraints, as it does for the id column.
     */
    public static class Column {

        public String name;

        public String type;

        public Column(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }
}

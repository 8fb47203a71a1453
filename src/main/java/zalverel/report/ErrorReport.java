/*
 * Sets the severity to error on top of the report building shared from ReportBase, and adds no
 * extra files or parameters.
 */
package zalverel.report;

import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;

import java.util.Map;

/**
 *<pre>
 *
 *
 * 错误类型的上传
 */
public class ErrorReport extends ReportBase
{

	public ErrorReport(ReportField field,Map<String,String> params)
	{
		super(field, params);
		
	}

	@Override
	public void prepareExtra()
	{
		
	}

	@Override
	public Severity getSeverity()
	{
		return Severity.ERROR;
	}

}

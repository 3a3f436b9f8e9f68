/*
 * Base class for reports: a subclass supplies a type name, an enabled check and a JSON body.
 * report asks isEnabled first and sends only when it is true. sendReport builds the body with the
 * time field added, passes it through JCoreInterface.fillBaseReport, records it with DataReporter,
 * and then hands it to JCoreInterface.report.
 */
package cn.jiguang.verifysdk.request.base;

import android.content.Context;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.test.DataReporter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportEntity {

    protected long timestamp;

    public ReportEntity(long ts) {
        timestamp = ts;
    }

    public abstract String getType();

    public long getTimestamp() {
        return timestamp;
    }

    protected abstract boolean isEnabled(Context context);

    protected abstract JSONObject toJson();

    /**
     * Adds the constructor timestamp as time. A null body from toJson is returned as null, without
     * the time field.
     */
    public JSONObject buildReport() {
        JSONObject data =  toJson();

        try {
            if (null != data) {
                data.put("time", timestamp);
            }
        } catch (JSONException e) {
            // nothing.
        }
        return data;
    }

    public void report(Context context) {
        if (isEnabled(context)) {
            sendReport(context);
        } else {
            // A disabled report is only traced, with nothing sent or recorded.
            Logger.trace("ReportEntity", "report disabled . type = " + getType());
        }
    }

    /**
     * Any Throwable thrown while building or sending is caught and logged as fatal, so report
     * never throws to its caller.
     */
    protected void sendReport(Context context) {
        try {
            String type = getType();
            JSONObject report = buildReport();
            report = JCoreInterface.fillBaseReport(report, type);
            DataReporter.report(10001, "数据上报", type, report);
            JCoreInterface.report(context, report, true);
            Logger.trace("ReportEntity", "report=" + report.toString() + " hash = " + hashCode());
        } catch (Throwable t) {
            Logger.fatal("ReportEntity", "reportErrorInfo error:" + t);
        }
    }
}

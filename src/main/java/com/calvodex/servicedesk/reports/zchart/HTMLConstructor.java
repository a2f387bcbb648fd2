package com.calvodex.servicedesk.reports.zchart;

import java.io.File;

/**
 * Builds the HTML page a chart is drawn on for export: a container element per selector and, at the end of the
 * body, the chart scripts (files) followed by the script that draws the chart.
 */
public class HTMLConstructor {

    private final StringBuilder body = new StringBuilder();

    private final StringBuilder scripts = new StringBuilder();

    /**
     * Adds an element with that id for the chart to be drawn in.
     */
    public void addSelector(String id) {
        body.append("<div id=\"").append(id).append("\"></div>\n");
    }

    /**
     * Adds the script files (paths) and the script to run once they are loaded.
     */
    public void addJSExecution(String[] scriptFiles, String function) {
        for (String scriptFile : scriptFiles) {
            scripts.append("<script type=\"text/javascript\" src=\"").append(new File(scriptFile).toURI()).append("\"></script>\n");
        }
        scripts.append("<script type=\"text/javascript\">").append(function).append("</script>\n");
    }

    public String getStringHTML() {
        return "<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"></head>\n<body>\n" + body + scripts + "</body>\n</html>\n";
    }
}

package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Renders HTML into an image or PDF file with a headless browser (chromium or google-chrome found on the
 * PATH). updatePdfprop prepares a job - the HTML content of the options is written to a temporary file whose
 * path is put into the given builder so that the caller can delete it - and excutePdf runs it, giving an error
 * text, or "" when the output file was written.
 */
public class PDFExport {

    private static final Logger LOGGER = Logger.getLogger(PDFExport.class.getName());

    private static final String[] BROWSERS = {"chromium", "chromium-browser", "google-chrome", "google-chrome-stable"};

    private static final long TIMEOUT_SECONDS = 120;

    /**
     * The job: output file, input HTML file, width and height ("options.content" is the HTML; "width" and
     * "height" the page size in pixels). The extra settings are not used.
     */
    public JSONObject updatePdfprop(String outputFilePath, StringBuilder htmlFilePath, JSONObject options, JSONObject extraSettings) throws Exception {
        File htmlFile = File.createTempFile("sdp_export_", ".html");
        String content = options.getJSONObject("options").optString("content", "");
        Files.write(htmlFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
        htmlFilePath.setLength(0);
        htmlFilePath.append(htmlFile.getAbsolutePath());
        JSONObject job = new JSONObject();
        job.put("output", outputFilePath);
        job.put("input", htmlFile.getAbsolutePath());
        job.put("width", options.optString("width", "800"));
        job.put("height", options.optString("height", "600"));
        return job;
    }

    /**
     * Runs the job: a PNG output is a screenshot of the page, any other a printed PDF. "" on success, otherwise
     * the error text (which names puppeteer, the renderer, as the callers expect).
     */
    public String excutePdf(JSONObject job) {
        String browser = findBrowser();
        if (browser == null) {
            return "puppeteer: no headless browser (chromium or google-chrome) is installed";
        }
        String output = job.getString("output");
        new File(output).getAbsoluteFile().getParentFile().mkdirs();
        List<String> command = new ArrayList<>();
        command.add(browser);
        command.add("--headless");
        command.add("--disable-gpu");
        command.add("--no-sandbox");
        command.add("--allow-file-access-from-files");
        if (output.toLowerCase().endsWith(".png")) {
            command.add("--window-size=" + job.getString("width") + "," + job.getString("height"));
            command.add("--screenshot=" + output);
        } else {
            command.add("--print-to-pdf=" + output);
        }
        command.add(new File(job.getString("input")).toURI().toString());
        File logFile = null;
        try {
            logFile = File.createTempFile("sdp_export_", ".log");
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(logFile).start();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "puppeteer: rendering timed out";
            }
            byte[] log = Files.readAllBytes(logFile.toPath());
            if (!new File(output).exists()) {
                return "puppeteer: rendering failed : " + new String(log, StandardCharsets.UTF_8);
            }
            return "";
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to run " + browser, e);
            return "puppeteer: " + e.getMessage();
        } finally {
            if (logFile != null) {
                logFile.delete();
            }
        }
    }

    private static String findBrowser() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String browser : BROWSERS) {
            for (String folder : path.split(File.pathSeparator)) {
                File candidate = new File(folder, browser);
                if (candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return null;
    }
}

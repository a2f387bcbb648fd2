package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.XMLExporter;
import com.calvodex.servicedesk.reports.zchart.HTMLConstructor;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.PDFExport;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.ParserConfigurationException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.ReportExportConfiguration;
import net.sf.jasperreports.export.SimpleCsvReportConfiguration;
import net.sf.jasperreports.export.SimpleDocxReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.export.SimpleReportExportConfiguration;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.export.SimpleXmlExporterOutput;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ReportUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

    /**
     * type selects the format: PDF, DOC/DOCX, XLS, XLSX, CSV, HTML/INLINEHTML or XML. A null type
     * produces HTML. The comparisons are case-sensitive. Input and output are attached to the
     * exporter after the format is chosen.
     */
    public Exporter getReportExporter( String type, ByteArrayOutputStream os, JasperPrint jasperPrint, boolean isWidget) throws ParserConfigurationException {

        Exporter exporter = null;
        SimpleExporterInput input = new SimpleExporterInput(jasperPrint);
        ExporterOutput output = new SimpleOutputStreamExporterOutput(os);
        boolean isCustomizeExcel = false;

        try{
                isCustomizeExcel = isRemoveExcelDatePersonalization();
            }catch(Exception e){
                e.printStackTrace();
                LOGGER.log(Level.INFO,"Report Custom Settings : Exception while fetching custom settings. (get exporter)");
            }

            if ("PDF".equals(type)) {
                exporter = new JRPdfExporter();
            } else if ("DOC".equals(type) || "DOCX".equals(type)) {
                exporter = new JRDocxExporter();
                SimpleDocxReportConfiguration configuration = new SimpleDocxReportConfiguration();	
                configuration.setFlexibleRowHeight(true);
                exporter.setConfiguration(configuration);
            }else if ("XLS".equals(type)) {
                exporter = new JRXlsExporter();
                SimpleXlsReportConfiguration configuration = new SimpleXlsReportConfiguration();
                configuration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
                // 65535 rows stays within the 65536-row limit of the XLS format. Rows beyond that
                // go on to a further sheet.
                configuration.setMaxRowsPerSheet(65535);
                // isCustomizeExcel stays false when the setting could not be read, so cell types
                // are then not detected.
                if(isCustomizeExcel){
                    configuration.setDetectCellType(Boolean.TRUE);
                }
                exporter.setConfiguration(configuration);
            }else if ("XLSX".equals(type)) {
                exporter = new JRXlsxExporter();
                SimpleXlsxReportConfiguration configuration = new SimpleXlsxReportConfiguration();
                configuration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
                configuration.setMaxRowsPerSheet(65535);
                if(isCustomizeExcel){
                    configuration.setDetectCellType(Boolean.TRUE);
                }
                exporter.setConfiguration(configuration);
            }else if ("CSV".equals(type)) {
                exporter = new JRCsvExporter();
                // JRCsvExporter writes characters rather than bytes, so the byte-stream output
                // created above is replaced with a writer output over the same stream, encoded as
                // UTF-8.
                output = new SimpleWriterExporterOutput(os, StandardCharsets.UTF_8.name());
            } else if ("INLINEHTML".equals(type) || "HTML".equals(type) || type == null) {
            exporter = new HtmlExporter();

            SimpleHtmlExporterConfiguration configuration =
                    new SimpleHtmlExporterConfiguration();
            // With an empty separator, pages are concatenated with nothing between them.
            configuration.setBetweenPagesHtml("");
            // A widget gets the report wrapped in a complete document and centred in a full-width
            // table. Otherwise no header or footer is set here.
            if (isWidget) {
                StringBuilder headContent = new StringBuilder();
                headContent.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
                headContent.append("<html>\n");
                headContent.append("<head>\n");
                headContent.append("  <title></title>\n");
                headContent.append("  <style type=\"text/css\">\n");
                headContent.append("    a {text-decoration: none}\n");
                headContent.append("  </style>\n");
                headContent.append("</head>\n");
                headContent.append("<body text=\"#000000\" link=\"#000000\" alink=\"#000000\" vlink=\"#000000\">\n");
                headContent.append("<table role=\"none\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n");
                headContent.append("<tr><td align=\"center\">\n");
                headContent.append("\n");
                configuration.setHtmlHeader(headContent.toString());
                StringBuilder cont = new StringBuilder();
                cont.append("</td></tr>\n");
                cont.append("</table>\n");
                cont.append("</body>\n");
                cont.append("</html>\n");
                configuration.setHtmlFooter(cont.toString());
            }
            // The exporter-level configuration (page separator, header, footer) and the
            // report-level configuration set below are separate types. Setting both keeps both.
            exporter.setConfiguration(configuration);

            SimpleHtmlReportConfiguration cnfg = new SimpleHtmlReportConfiguration();
            cnfg.setRemoveEmptySpaceBetweenRows(true);
            cnfg.setWhitePageBackground(false);
            cnfg.setEmbedImage(true);
            exporter.setConfiguration(cnfg);

            SimpleHtmlExporterOutput htmlOutput =
                    new SimpleHtmlExporterOutput(os);
            output = htmlOutput;
        }else if ("XML".equals(type)) {
            exporter = new XMLExporter();
            output = new SimpleXmlExporterOutput(os);
        }
        exporter.setExporterInput(input);
        exporter.setExporterOutput(output);
        return exporter;
    }

    public ReportExportConfiguration getHeaderRemovedExportConfiguration( String type){
        JROriginExporterFilter filter = new JROriginExporterFilter();
        // Elements that come from the TITLE band are excluded from the export, which drops the
        // report header.
        JROrigin jroigin=new JROrigin(BandTypeEnum.TITLE);
        filter.addOrigin(jroigin);
        ReportExportConfiguration configuration = new SimpleReportExportConfiguration();
      if ("PDF".equals(type)) {
        configuration = new SimplePdfReportConfiguration();
    } else if ("DOC".equals(type) || "DOCX".equals(type)) {
        configuration = new SimpleDocxReportConfiguration();
    }else if ("XLS".equals(type)) {
        SimpleXlsReportConfiguration cnfg = new SimpleXlsReportConfiguration();
        cnfg.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
        cnfg.setMaxRowsPerSheet(65535);
        configuration = cnfg;
    }else if ("XLSX".equals(type)) {
        SimpleXlsxReportConfiguration cnfg = new SimpleXlsxReportConfiguration();
        cnfg.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
        cnfg.setMaxRowsPerSheet(65535);
        configuration = cnfg;
    } else if ("CSV".equals(type)) {
        configuration = new SimpleCsvReportConfiguration();
    } else if ("INLINEHTML".equals(type) || "HTML".equals(type) || type == null) {
        SimpleHtmlReportConfiguration cnfg = new SimpleHtmlReportConfiguration();
        cnfg.setRemoveEmptySpaceBetweenRows(true);
        cnfg.setEmbedImage(true);
        configuration = cnfg;
    } 
        ((SimpleReportExportConfiguration)configuration).setExporterFilter(filter);
        return configuration;
    }

    public ReportExportConfiguration getHtmlPageReportConfiguration(int page) {
        SimpleHtmlReportConfiguration reportConfiguration =
                new SimpleHtmlReportConfiguration();
        // Jasper page indexes start at 0.
        reportConfiguration.setPageIndex(page);
        reportConfiguration.setRemoveEmptySpaceBetweenRows(true);
        reportConfiguration.setEmbedImage(true);
        return reportConfiguration;
    }

    /**
     * Failures are printed and not thrown. The stream is closed in every case.
     */
    public void writeStreamToFile( ByteArrayOutputStream content, String filePath) {
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(filePath));
            content.writeTo(output);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Matching ignores case. Any other value, including null and INLINEHTML, throws.
     */
    public String getAttachmentType( String fileType) throws Exception {
        String attachmentType = null;
        if ("zip".equalsIgnoreCase(fileType)) {
            attachmentType = "application/zip";
        } else if ("DOC".equalsIgnoreCase(fileType)) {
            attachmentType = "application/msword";
        } else if("DOCX".equalsIgnoreCase(fileType)){
            attachmentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }else if ("XML".equalsIgnoreCase(fileType)) {
            attachmentType = "application/xml";
        } else if ("PDF".equalsIgnoreCase(fileType)) {
            attachmentType = "application/pdf";
        } else if ("XLS".equalsIgnoreCase(fileType)) {
            attachmentType = "application/excel";
        } else if ("XLSX".equalsIgnoreCase(fileType)) {
            attachmentType = "application/openxmlformats";
        } else if ("CSV".equalsIgnoreCase(fileType)) {
            attachmentType = "text/csv";
        } else if ("HTML".equalsIgnoreCase(fileType)) {
            attachmentType = "text/html";
        } else {
            throw new Exception("Content Type for given file type is not handled");
        }
        return attachmentType;
    }

    public int getColumnDisplayNameSize() throws Exception {
        int bytesize = (int)getReportSettingVariables().get("columnAliasLength");
        // A stored length of 0 means no setting. The default is 63 on PostgreSQL, which is its
        // identifier length limit, and 128 on other databases.
        if(bytesize == 0) {
            bytesize = "postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()) ? 63 : 128;
        }
        return bytesize;
    }
    
    public String sendMailNotification( String toAddress, 
    		String title, String description,
            String contentType, ArrayList<String> reportTitles,
            ArrayList<ByteArrayOutputStream> generatedReports,
            String attachmentType) throws Exception
    {
    	// The cc and bcc addresses are passed as null.
    	return sendMailNotification(toAddress, null, null, title, description,contentType, reportTitles, generatedReports, attachmentType);
    }

    public int getMaxSingleSelectableColumnsCount() throws Exception {
        int maxSingleSelectableColumnsCount = (int)getReportSettingVariables().get("maxSingleSelectableColumns");
        return maxSingleSelectableColumnsCount;
    }

    public int getMaxMultiSelectableColumnsCount() throws Exception {
        int maxMultiSelectableColumnsCount = (int)getReportSettingVariables().get("maxMultiSelectableColumns");
        return maxMultiSelectableColumnsCount;
    }

    public String sendMailNotification( String toAddress, String ccAddress,
            String bccAddress, String title, String description,
            String contentType, ArrayList<String> reportTitles,
            ArrayList<ByteArrayOutputStream> generatedReports,
            String attachmentType) throws Exception {
        OutgoingMailBuilder omb = new OutgoingMailBuilder();
        OutgoingMail outgoingMail = omb.setToAddress(toAddress).setCcAddress(ccAddress).setBccAddress(bccAddress)
                .setTitle(title).setDescription(description).setContentType(contentType)
                .setAttachmentDataSourceType(attachmentType).setReportTitles(reportTitles)
                .setGeneratedReports(generatedReports).build();
        return NotificationFactory.getInstance().sendMail(outgoingMail);
    }

    public ByteArrayOutputStream zipMultipleReports( ArrayList<String> reportTitles,
            ArrayList<ByteArrayOutputStream> generatedReports,
            String password, String fileType){
        ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
        ZipOutputStream zipOS = null;
        try {
            // password must not be null. Every entry is AES-encrypted with it and compressed with
            // DEFLATE.
            zipOS = new ZipOutputStream(zippedData, password.toCharArray());
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            // reportTitles and generatedReports are matched by index, so generatedReports must
            // hold at least as many streams as there are titles.
            for (int i = 0; i < reportTitles.size(); i++){
                // One ZipParameters object is reused, so only the file name changes per entry.
                parameters.setFileNameInZip(reportTitles.get(i) + "." + fileType.toLowerCase());
                ByteArrayOutputStream byteArrayOutputStream = generatedReports.get(i);
                long length = byteArrayOutputStream.size();
                int offset = 0;
                // Reports are written in chunks of at most 1 MiB. For example, a 2.5 MiB report is
                // written as 1 MiB, 1 MiB, then 0.5 MiB, because the last chunk shrinks to the
                // remainder. An empty report gives a zero chunk size, so the loop is skipped and
                // the entry is empty.
                int chunkSize = length > 1024 * 1024 ? 1024 * 1024 : byteArrayOutputStream.size();
                File file = new File(reportTitles.get(i) + "." + fileType.toLowerCase());
                // A title whose canonical path falls outside ResourcesUtil.getUserDir() is left
                // out of the archive with no error. The remaining reports are still zipped.
                if(file.getCanonicalPath().startsWith(ResourcesUtil.getUserDir())) {
                    zipOS.putNextEntry(parameters);
                    while (offset < length)  {
                        zipOS.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                        offset += chunkSize;
                        chunkSize = ((length - offset) > chunkSize) ? chunkSize : (byteArrayOutputStream.size() - offset);
                    }
                    zipOS.closeEntry();
                }
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller receives whatever was
            // written to the archive before the failure.
            LOGGER.log(Level.INFO, "Report :: Exception while trying to zip Multiple report file", e);
        } finally {
            // The zip stream must be closed before zippedData is returned, so the archive is
            // completed in the buffer. Closing a ByteArrayOutputStream has no effect, so its bytes
            // stay readable.
            IOUtils.closeQuietly(zipOS);
            IOUtils.closeQuietly(zippedData);
        }
        return zippedData;
    }

    public String exportChart(JSONObject chartData) throws Exception{
    	String base64 = "";
        String outputFilePath = "";
        String[] jsFiles = new String[]{"zc_d3.min.js", "zc.min.js", "exportSVGPlot.js"};
    	// An empty result set returns an empty string and nothing is rendered. Only a row_count of
    	// exactly zero takes this path.
    	if(chartData != null && chartData.get("row_count") != null && chartData.getLong("row_count") == 0) {
    		return "";
    	}
        // A random UUID in a per-user folder keeps concurrent chart exports from writing to the
        // same PNG.
        outputFilePath = getReportDirectory()+File.separator+ServiceDeskUtil.getInstance().getUserId()+File.separator+UUID.randomUUID()+".png";
    	StringBuilder dummyHTMLFile = new StringBuilder();
        for (int i = 0; i < jsFiles.length; i++) {
            // Script names are rewritten in place to absolute paths under webapps/ROOT/scripts of
            // the root directory.
            jsFiles[i] = SDDataManager.getInstance().getRootDir()+"webapps"+File.separator+"ROOT"+File.separator+"scripts"+File.separator+jsFiles[i];
        }
        try {
            Hashtable hashtable = ReportUtil.getInstance().getReportSettingVariables();
            // chartData is embedded as a JSON literal in the script, and the size comes from the
            // report settings.
            String function = " var data ="+chartData+"; drawChart(data, "+hashtable.get("chartWidth")+","+hashtable.get("chartHeight")+", false, 1)";
            HTMLConstructor hc = new HTMLConstructor();
            hc.addSelector("container");
            hc.addJSExecution(jsFiles, function);
            String content = hc.getStringHTML();
            JSONObject pngOption = new JSONObject();

            // Embed HTML string 
            pngOption.put("options", new JSONObject());
            pngOption.getJSONObject("options").put("content", content);

            pngOption.put("screenshot", new JSONObject());
            pngOption.put("height", String.valueOf((int)getReportSettingVariables().get("chartHeight")));
            pngOption.put("width", String.valueOf((int)getReportSettingVariables().get("chartWidth")));

            JSONObject page_settings = new JSONObject();
            page_settings.put("selector_enabled", true);
            page_settings.put("waitfor_selector", ".zcnotes");

            pngOption.put("page_settings", page_settings);

            PDFExport pdfExport = new PDFExport();
            String result = pdfExport.excutePdf(pdfExport.updatePdfprop(outputFilePath, dummyHTMLFile, pngOption, null));

            // A non-blank result from the export is treated as an error message.
            if(result != null && !result.trim().isEmpty()) {
                throw new Exception(result);
            }
            File file = new File(outputFilePath);
    	    try (FileInputStream fileInputStreamReader = new FileInputStream(file)) {
                byte[] bytes = new byte[(int) file.length()];
                fileInputStreamReader.read(bytes);
                base64 =  Base64.getEncoder().encodeToString(bytes);
    	    } finally {
                if(!dummyHTMLFile.toString().isEmpty()) CommonUtil.getInstance().deleteFile(dummyHTMLFile.toString());
                CommonUtil.getInstance().deleteFile(outputFilePath);
    	    }
        } catch (Exception e) {
            // The failure is recorded in the system log and then rethrown to the caller.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Chart Export", e.getMessage(), e.getStackTrace().toString(), 1, 4, ServiceDeskUtil.getInstance().getUserId());
            throw e;
        }finally {
            // Cleanup is repeated here so the temporary files are also removed when a failure
            // happens before the inner try is reached. dummyHTMLFile is only deleted if it was
            // filled with a path.
            if(!dummyHTMLFile.toString().isEmpty()) CommonUtil.getInstance().deleteFile(dummyHTMLFile.toString());
            CommonUtil.getInstance().deleteFile(outputFilePath);
        }
        return base64;
    }

    /**
     * chartId is unboxed for each comparison, so a null id throws NullPointerException. The same
     * applies to the chart checks below.
     */
    public boolean isSingleSeriesChart(Long chartId){
        return ((chartId == 1) || ((chartId >= 14) && (chartId <= 17)));
    }

    public boolean isBarChartFamily(Long chartId){
        return ((chartId == 4) || (chartId == 6) || (chartId == 18));
    }

    public boolean isMultiSeriesChart(Long chartId){
    	return ((chartId == 10) || (chartId == 19) || (chartId == 20) || (chartId == 13));
    }

    public boolean isTimeSeriesChart(Long chartId){
        return (chartId == 11);
    }

    public boolean isAreaChart(Long chartId){
        return (chartId == 12);
    }

    public String getCriteriaType(int criteriaId) throws Exception{
        ReportDataUtil repdata = ReportDataUtil.getInstance();
        DataObject dObj = repdata.getReportCriterias();
        Row rcri = dObj.getRow("ReportCriteria",new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), criteriaId,0));

        dObj = repdata.getReportCriteriaTypes();
        // This is a two-step lookup: the criteria row supplies CRITERIA_TYPEID, which then selects
        // the type row whose CRITERIA_TYPE is returned.
        rcri = dObj.getRow("ReportCriteriaType",new Criteria(Column.getColumn("ReportCriteriaType", "CRITERIA_TYPEID"), rcri.get("CRITERIA_TYPEID"),0));
        return (String) rcri.get("CRITERIA_TYPE");
    }
    
}
